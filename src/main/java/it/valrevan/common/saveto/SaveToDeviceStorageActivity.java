/*
 * Lets the user browse local folders and copy one or more shared content URIs into the chosen
 * folder. onCreate reads the request (ACTION_SEND with one EXTRA_STREAM, otherwise a list of
 * them). It takes the start folder from the "P01" extra or, after recreation, from the "S01" saved
 * state, and wires up the buttons, file list and menu. currentDir holds the navigation state: item
 * clicks, the home item and new-folder creation change it, and each menu refresh derives from it
 * whether saving is allowed. On save the caller gets RESULT_OK, with "P01" holding the target
 * folder on success or "P03" holding an error message.
 */
package it.valrevan.common.saveto;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import unnamed.BaseActivity;
import unnamed.DialogListener;
import unnamed.FileListAdapter;
import unnamed.InputDialog;
import it.valrevan.vpnclient.R;
import unnamed.RecyclerAdapter;

public class SaveToDeviceStorageActivity extends BaseActivity {
    /**
     * Folder that files are written into and that the list shows; null means no folder is chosen,
     * which keeps saving disabled.
     */
    File currentDir;
    FileListAdapter adapter;
    TextView currentPathView;
    View saveAsGroup;
    TextView saveAsView;
    private RecyclerView recyclerView;
    /**
     * URIs to copy; stays null when the request carried none, and then Save only closes the
     * screen.
     */
    private ArrayList<Uri> selectedUris;
    private Button saveButton;
    private Button cancelButton;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Request code 1 is the one onRequestPermissionsResult checks; a refusal closes the
        // screen.
        if (ContextCompat.checkSelfPermission(SaveToDeviceStorageActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(SaveToDeviceStorageActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }

        // The theme has to be set before setContentView to take effect. A missing "P02" extra
        // gives 0, which keeps the manifest's theme.
        try {
            //Apply the theme passed in the "P02" extra, if any
            int themeId = getIntent().getIntExtra("P02", 0);
            if (0 != themeId) {
                setTheme(themeId);
            }
        } catch (Exception ignored) {
        }

        setContentView(R.layout.send_to_sdcard);
        currentPathView = (TextView) findViewById(R.id.current_path);
        saveAsGroup = findViewById(R.id.save_as_grp);
        saveAsView = (TextView) findViewById(R.id.save_as);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        saveButton = (Button) findViewById(R.id.save);
        cancelButton = (Button) findViewById(R.id.cancel);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (selectedUris != null) {
                    byte buffer[] = new byte[1024];
                    for (Uri selectedUri : selectedUris) {
                        try {
                            String fileName;
                            // A single URI is saved under the name typed in the save-as field;
                            // with several URIs each keeps its own last path segment and the field
                            // is hidden.
                            if (selectedUris.size() == 1) {
                                fileName = saveAsView.getText().toString();
                                // An empty name marks the field and returns without finishing, so
                                // the user can correct it.
                                if (fileName.isEmpty()) {
                                    saveAsView.setError(getString(R.string.error_field_required));
                                    return;
                                }
                            } else {
                                // A URI with no path segment gives null here, so new File throws
                                // NullPointerException and the catch below reports it as P03.
                                fileName = selectedUri.getLastPathSegment();
                            }

                            File file = new File(currentDir, fileName);
                            // Rejects names that resolve outside the folder: with currentDir
                            // /sdcard/Download, the name ../a.txt resolves to /sdcard/a.txt, which
                            // does not start with /sdcard/Download/, so the copy fails with P03.
                            if (!isInsideDirectory(currentDir, file)) {
                                throw new IOException("Invalid file name: " + fileName);
                            }
                            // Both streams close whether the copy ends or fails; an existing file
                            // of the same name is overwritten.
                            try (InputStream in = getContentResolver().openInputStream(selectedUri);
                                 FileOutputStream out = new FileOutputStream(file)) {
                                int len;
                                while ((len = in.read(buffer)) != -1) {
                                    out.write(buffer, 0, len);
                                }
                            }
                            // The result is set again for each URI, so with several URIs only the
                            // last one's outcome reaches the caller.
                            Intent result = new Intent();
                            result.putExtra("P01", currentDir.getAbsolutePath());
                            setResult(RESULT_OK, result);
                        } catch (Exception e) {
                            Intent result = new Intent();
                            result.putExtra("P03", e.getMessage());
                            setResult(RESULT_OK, result);
                        }
                    }
                }
                finish();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                finish();
            }
        });

        setTitle(R.string.save_to_device_storage);
        Intent requestIntent = getIntent();
        String action = requestIntent.getAction();
        if (Intent.ACTION_SEND.equals(action)) {
            Uri requestUri = requestIntent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (requestUri != null) {
                selectedUris = new ArrayList();
                selectedUris.add(requestUri);
            }
        } else {
            selectedUris = requestIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        }
        // The save-as field is shown only for a single URI and starts out with that URI's last
        // path segment.
        if (selectedUris != null && selectedUris.size() == 1) {
            saveAsGroup.setVisibility(View.VISIBLE);
            saveAsView.setText(selectedUris.get(0).getLastPathSegment());
        } else {
            saveAsGroup.setVisibility(View.GONE);
            saveAsView.setText("");
        }
        String startFolder;
        // A fresh launch takes the start folder from the caller; a recreated activity takes the
        // folder it was browsing, which is absent when no folder was chosen.
        if (savedInstanceState == null) {
            currentDir = null;
            startFolder = requestIntent.getStringExtra("P01");
        } else {
            startFolder = savedInstanceState.getString("S01");
        }
        if (startFolder != null) {
            currentDir = new File(startFolder);
        }
        if (currentDir != null && !currentDir.isDirectory()) {
            currentDir = currentDir.getParentFile();
        }
        // A folder that does not exist or cannot be read leaves no folder chosen.
        if (currentDir != null && (!currentDir.isDirectory() || !currentDir.canRead())) {
            currentDir = null;
        }
        if (currentDir != null) {
            // Saving needs a writable folder; onCreateOptionsMenu applies this rule again on every
            // menu refresh.
            saveButton.setEnabled(currentDir.canWrite());
            currentPathView.setText(currentDir.getPath());
        } else {
            saveButton.setEnabled(false);
            currentPathView.setText("");
        }
        adapter = new FileListAdapter(SaveToDeviceStorageActivity.this, currentDir, null);
        RecyclerView.LayoutManager mLayoutManager;
        // Large screens use a one-column grid; other screens use a vertical list with dividers.
        if (getResources().getBoolean(R.bool.large_layout)) {
            mLayoutManager = new GridLayoutManager(SaveToDeviceStorageActivity.this, 1);
        } else {
            mLayoutManager = new LinearLayoutManager(SaveToDeviceStorageActivity.this);
            recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        }
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
        adapter.itemClickListener = new RecyclerAdapter.OnItemClickListener() {
            @Override
            public final void onItemClick(Object itemClicked, int position) {
                File selectedFile = (File) itemClicked;
                // Only the parent entry and folders navigate; clicking a file copies its name into
                // the save-as field when that field is shown.
                if (selectedFile.getName().equals("..") || selectedFile.isDirectory()) {
                    if (selectedFile.getName().equals("..")) {
                        currentDir = new File(currentDir.getParent());
                    } else {
                        // Entering a folder needs both execute and read permission; otherwise the
                        // current folder stays and a toast reports the refusal.
                        if (!selectedFile.canExecute() || !selectedFile.canRead()) {
                            Toast.makeText(SaveToDeviceStorageActivity.this, R.string.error_access_denied, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        currentDir = selectedFile;
                    }
                    adapter.setDirectory(currentDir);
                    if (currentDir != null) {
                        currentPathView.setText(currentDir.getPath());
                    } else {
                        currentPathView.setText("");
                    }
                } else if (saveAsGroup.getVisibility() == View.VISIBLE) {
                    saveAsView.setText(selectedFile.getName());
                }
                // The refresh re-runs onCreateOptionsMenu, which updates the Save button and the
                // new-folder item for the folder now shown.
                invalidateOptionsMenu();
            }
        };

        // Keeps the keyboard closed on entry even though the save-as field can take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. The trailing
     * separator stops a sibling such as /data/files2 from passing as inside /data/files. A null
     * folder counts as the process working directory.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = (dir != null ? dir : new File("")).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.save_to, menu);
        // The Save button and the new-folder item follow the same rule: a folder must be chosen
        // and writable.
        boolean canWrite = (currentDir != null) && currentDir.canWrite();
        saveButton.setEnabled(canWrite);
        menu.findItem(R.id.new_folder).setVisible(canWrite);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Home clears the chosen folder, so after the menu refresh saving and new-folder stay
            // unavailable until the user picks a folder again.
            currentDir = null;
            currentPathView.setText("");
            adapter.setDirectory(currentDir);
            SaveToDeviceStorageActivity.this.invalidateOptionsMenu();
        } else if (itemId == R.id.new_folder) {
            InputDialog.newInput(getString(R.string.new_folder), getString(R.string.folder_name), new DialogListener() {
                @Override
                public final void onResult(Object sender) {
                    InputDialog dlg = (InputDialog) sender;
                    // A cancelled dialog or an empty name does nothing.
                    if (dlg.isPositiveClicked() && !dlg.getInput().isEmpty()) {
                        File newFolder = new File(currentDir, dlg.getInput());
                        // mkdir creates one level only; if it fails, for example because the name
                        // already exists, the view stays on the current folder.
                        if (newFolder.mkdir()) {
                            currentDir = newFolder;
                            currentPathView.setText(currentDir.getPath());
                            adapter.setDirectory(currentDir);
                        }
                    }
                }
            }).show(getSupportFragmentManager(), "IDF");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Empty grantResults means the request was cancelled; only a grant of the first
            // permission, write access, keeps the screen open.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                finish();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (currentDir != null) {
            // onCreate reads this back as the start folder; with no folder chosen nothing is
            // stored and the recreated screen starts with none.
            savedInstanceState.putString("S01", currentDir.getAbsolutePath());
        }
    }
}
