/*
 * Covers SaveToDeviceStorageActivity from a share intent to the files written on disk. Each test
 * writes its payload into the app's cache and starts the activity through the manifest's
 * resolution of a share intent. It then taps the first storage listed, whose shown path becomes
 * the folder the files must appear in. A shadow of the context can replace the device's external
 * storage list, to check how an unmounted volume is handled.
 */
package it.valrevan.common.saveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import it.valrevan.vpnclient.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowView;

/** Files another app shares with SaveToDeviceStorageActivity are saved into the folder the user picks. */
@RunWith(RobolectricTestRunner.class)
public class SaveToDeviceStorageTest {
    private Application app;
    /**
     * The folder of the storage tapped in start(); the assertions compare files against it.
     */
    private File chosen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Grants external storage read and write before any activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private Uri shared(String name, String text) throws Exception {
        // Written to the app's cache directory and shared as a file Uri, as a sending app's stream
        // would be.
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }

    /** Started as another app's share starts it (the screen the manifest names), then the first storage tapped. */
    private Activity start(Intent intent) {
        // The type and package narrow resolution to this app's own handler; with no matching
        // manifest entry, resolveActivity returns null and the test fails here.
        intent.setType("application/octet-stream").setPackage(app.getPackageName());
        ActivityInfo target = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        Activity activity = Robolectric.buildActivity(SaveToDeviceStorageActivity.class,
                intent.setClassName(target.packageName, target.name)).setup().get();
        // Runs queued main-thread work so the storage list is filled before its first row is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView storage = (TextView) ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(0);
        // The row's text is the storage path, so it is recorded as the expected destination before
        // tapping.
        chosen = new File(storage.getText().toString());
        storage.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void twoSharedFilesLandInTheChosenStorage() throws Exception {
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(shared("one.ovpn", "remote a"));
        uris.add(shared("two.bak", "backup"));
        Activity activity = start(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));

        ShadowView.clickOn(activity.findViewById(R.id.save));

        // Each file keeps its shared name and exact contents in the chosen folder.
        assertEquals("remote a", new String(Files.readAllBytes(new File(chosen, "one.ovpn").toPath()), StandardCharsets.UTF_8));
        assertEquals("backup", new String(Files.readAllBytes(new File(chosen, "two.bak").toPath()), StandardCharsets.UTF_8));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result names the folder saved to in P01.
        assertEquals(chosen.getPath(), shadowOf(activity).getResultIntent().getStringExtra("P01"));
    }

    @Test
    public void aNameLeavingTheFolderIsRefused() throws Exception {
        Activity activity = start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, shared("one.ovpn", "remote a")));
        ((TextView) activity.findViewById(R.id.save_as)).setText("../one.ovpn");
        ShadowView.clickOn(activity.findViewById(R.id.save));

        assertFalse(new File(chosen.getParentFile(), "one.ovpn").exists());
        assertNotNull(shadowOf(activity).getResultIntent().getStringExtra("P03"));
    }

    /** A device whose first storage volume is unmounted (Android lists it as null) and whose second is an SD card. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ShadowUnmountedVolume extends ShadowContextImpl {
        /**
         * Static because Robolectric creates the shadow itself; the test sets it before starting
         * the activity.
         */
        static File card;

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // The second volume's app-specific path lies under card/Android/data/..., yet the
            // assertion below expects card itself to be listed first, with the null entry skipped.
            return new File[]{null, new File(card, "Android/data/it.valrevan.vpnclient/files")};
        }
    }

    @Test
    @Config(shadows = ShadowUnmountedVolume.class)
    public void theSdCardIsListedWhenTheVolumeBeforeItIsUnmounted() throws Exception {
        ShadowUnmountedVolume.card = Files.createDirectories(app.getCacheDir().toPath().resolve("card")).toFile();
        start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, shared("one.ovpn", "remote a")));

        assertEquals(ShadowUnmountedVolume.card, chosen);
    }
}
