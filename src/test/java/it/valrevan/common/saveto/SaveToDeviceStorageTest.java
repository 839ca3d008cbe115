package it.valrevan.common.saveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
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

/** Files another app shares with SaveToDeviceStorageActivity are saved into the folder the user picks. */
@RunWith(RobolectricTestRunner.class)
public class SaveToDeviceStorageTest {
    private Application app;
    private File storage;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        storage = new File(app.getFilesDir(), "storage");
        new File(storage, "Download").mkdirs();
    }

    private Uri shared(String name, String text) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }

    private Activity start(Intent intent) {
        intent.setClass(app, SaveToDeviceStorageActivity.class).putExtra("P01", storage.getPath());
        Activity activity = Robolectric.buildActivity(SaveToDeviceStorageActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void twoSharedFilesLandInTheChosenFolder() throws Exception {
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(shared("one.ovpn", "remote a"));
        uris.add(shared("two.bak", "backup"));
        Activity activity = start(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));

        RecyclerView folders = activity.findViewById(R.id.recycler_view);
        View download = null;
        for (int i = 0; i < folders.getChildCount(); i++) {
            if (((TextView) folders.getChildAt(i)).getText().toString().equals("Download/")) download = folders.getChildAt(i);
        }
        assertNotNull(download);
        download.performClick();
        activity.findViewById(R.id.save).performClick();

        File chosen = new File(storage, "Download");
        assertEquals("remote a", new String(Files.readAllBytes(new File(chosen, "one.ovpn").toPath()), StandardCharsets.UTF_8));
        assertEquals("backup", new String(Files.readAllBytes(new File(chosen, "two.bak").toPath()), StandardCharsets.UTF_8));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(chosen.getPath(), shadowOf(activity).getResultIntent().getStringExtra("P01"));
    }

    @Test
    public void aNameLeavingTheFolderIsRefused() throws Exception {
        Activity activity = start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, shared("one.ovpn", "remote a")));
        ((TextView) activity.findViewById(R.id.save_as)).setText("../one.ovpn");
        activity.findViewById(R.id.save).performClick();

        assertFalse(new File(app.getFilesDir(), "one.ovpn").exists());
        assertNotNull(shadowOf(activity).getResultIntent().getStringExtra("P03"));
    }
}
