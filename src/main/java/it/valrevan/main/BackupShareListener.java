/*
 * Writes a backup with the password given at construction once the target chooser closes; a
 * cancelled chooser does nothing. If the user chose the system picker and
 * VpnSettings.useAndroidFileBrowser allows it, the password is parked in the retained
 * ActivityState and a create-document request with code 3 goes out from that fragment, which
 * writes the file when the result arrives. Otherwise the backup is written into the app cache and
 * sent by a SEND intent to the chosen package and class.
 */
package it.valrevan.main;

import android.content.Intent;
import android.net.Uri;

import it.valrevan.common.saveto.SaveToDeviceStorageActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import it.valrevan.vpnclient.R;
import unnamed.BackupHelper;
import unnamed.DialogListener;
import unnamed.DialogUtils;
import kotlin.jvm.internal.Intrinsics;
import unnamed.TargetChooserDialog;
import unnamed.VpnSettings;
import androidx.fragment.app.FragmentActivity;

final class BackupShareListener implements DialogListener {
    final MainActivity.ActivityState state;
    final FragmentActivity host;
    final String password;

    BackupShareListener(MainActivity.ActivityState activityState, FragmentActivity hostActivity, String password) {
        this.state = activityState;
        this.host = hostActivity;
        this.password = password;
    }

    @Override
    public final void onResult(Object o) {
        TargetChooserDialog chooser = (TargetChooserDialog) o;
        if (!chooser.isCancelled()) {
            String fileName = "VPNClientPro_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault()).format(new Date()) + ".bak";
            if (chooser.useSystemPicker()) {
                FragmentActivity hostActivity = this.host;
                if (hostActivity == null) {
                    Intrinsics.throwNpe();
                }
                // If this check is false, or the launch below throws, control falls through to the
                // cache-and-share path even though the system picker was chosen.
                if (VpnSettings.useAndroidFileBrowser(hostActivity)) {
                    try {
                        // The password is stored before the request starts because the fragment's
                        // onActivityResult reads it later; launching from the fragment routes the
                        // result there.
                        MainActivity.ActivityState.setPendingPassword(this.state, this.password);
                        Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                        intent.putExtra("android.intent.extra.TITLE", fileName);
                        intent.addCategory("android.intent.category.OPENABLE");
                        intent.setType("application/octet-stream");
                        this.state.startActivityForResult(intent, 3);
                        return;
                    } catch (Exception e) {
                    }
                }
            }
            try {
                FragmentActivity hostActivity2 = this.host;
                if (hostActivity2 == null) {
                    Intrinsics.throwNpe();
                }
                // Write the backup into the cache folder shared through the file provider
                File outputFolder = new File(hostActivity2.getCacheDir(), "backups");
                // clearDirectory runs first, then mkdirs makes sure the folder exists before the
                // backup is written into it.
                VpnSettings.clearDirectory(outputFolder);
                outputFolder.mkdirs();
                // The content URI names backups/fileName under the package's file provider
                // authority, matching the folder prepared above; writeBackup writes through this
                // URI, not the File.
                Uri uri = new Uri.Builder().scheme("content").authority(this.host.getPackageName() + ".fileprovider").appendPath("backups").appendPath(fileName).build();
                BackupHelper.writeBackup(this.host, uri, this.password);
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setClassName(chooser.getTargetPackage(), chooser.getTargetClass());
                shareIntent.setType("application/octet-stream");
                shareIntent.putExtra("android.intent.extra.STREAM", uri);
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The save-to-storage target gets the last backup path (P01) and theme (P02) and
                // starts from the host with code 2, so MainActivity.onActivityResult reads its P03
                // error or P01 saved path.
                if (Intrinsics.areEqual(SaveToDeviceStorageActivity.class.getName(), chooser.getTargetClass())) {
                    shareIntent.putExtra("P01", VpnSettings.getLastBackupPath(this.host, ""));
                    shareIntent.putExtra("P02", VpnSettings.getThemeResource(this.host));
                    this.host.startActivityForResult(shareIntent, 2);
                    return;
                }
                this.state.startActivity(shareIntent);
            } catch (Exception e2) {
                DialogUtils.showHostMessage(this.state, this.state.getString(R.string.error), e2.toString());
            }
        }
    }
}
