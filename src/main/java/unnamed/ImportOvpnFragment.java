/*
 * Opens on the folder kept from the last view, or on the external storage root the first time, and
 * lists it with FileListAdapter filtered to ".ovpn". Every tap goes to open. A folder or ".."
 * moves the listing and updates the path line. A file is read into a new ChoiceResources through
 * importConfig. A profile that parses is handed to ImportOvpnActivity.finishWithResult. A parse
 * refusal or an IOException shows an error dialog.
 */
package unnamed;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.valrevan.main.ImportOvpnActivity;
import it.valrevan.vpnclient.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

/**
 * The folders of the device storage and their .ovpn files, to pick one from. A file that reads as an OpenVPN
 * configuration goes back to ImportOvpnActivity as a new profile named after the file; any other
 * file is refused with the reason.
 */
public final class ImportOvpnFragment extends BaseFragment {
    /**
     * Kept across view re-creation because the fragment is retained, so a rebuilt view reopens the
     * last folder.
     */
    private File directory;
    private TextView pathView;
    private FileListAdapter adapter;

    public ImportOvpnFragment() {
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_import_ovpn, container, false);
        pathView = view.findViewById(R.id.current_path);
        RecyclerView list = view.findViewById(R.id.recycler_view);
        // Only when no folder is kept yet.
        if (directory == null) directory = Environment.getExternalStorageDirectory();
        adapter = new FileListAdapter(requireContext(), directory, Collections.singletonList(".ovpn"));
        adapter.itemClickListener = (file, position) -> open(file);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));
        list.setAdapter(adapter);
        pathView.setText(directory.getPath());
        return view;
    }

    private void open(File file) {
        if (file.getName().equals("..") || file.isDirectory()) {
            // ".." means the parent of the current folder, not the tapped File, whose path ends in
            // "/..". For example, /sdcard/Download followed by ".." gives /sdcard.
            directory = file.getName().equals("..") ? directory.getParentFile() : file;
            adapter.setDirectory(directory);
            pathView.setText(directory != null ? directory.getPath() : "");
            return;
        }
        ChoiceResources profile = new ChoiceResources();
        String message;
        try (InputStream stream = new FileInputStream(file)) {
            // Passes the file's own folder along with the stream.
            if (profile.importConfig(requireContext(), stream, file.getParentFile())) {
                // The profile is named after the file, with its suffix removed by removeDotSuffix.
                profile.name = VpnSettings.removeDotSuffix(file.getName());
                ((ImportOvpnActivity) requireActivity()).finishWithResult(profile);
                // Skips the error dialog. The stream is still closed by try-with-resources.
                return;
            }
            message = getString(R.string.not_openvpn);
        } catch (IOException e) {
            message = e.getMessage();
        }
        // Reached both when the file is not an OpenVPN configuration and when it cannot be read.
        DialogUtils.showMessage(requireActivity(), getString(R.string.error), message);
    }
}
