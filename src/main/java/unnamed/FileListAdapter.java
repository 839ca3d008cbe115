/*
 * setDirectory builds the whole list. The constructor calls it, and so does ImportOvpnFragment
 * each time the user moves to another folder. Each call sets showingStorages and hands the new
 * list to setItems. bind reads showingStorages to choose between a full path and a bare name.
 * matches is the only filter, and it applies to files, not to folders.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.valrevan.vpnclient.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The folders and files of one folder, for picking where to save: ".." first (when there is a
 * parent), then the folders, then the files whose name ends with one of the extensions (all files
 * when there are none), each sorted by name. Without a folder it lists the device's storages.
 */
public class FileListAdapter extends RecyclerAdapter<File> {
    private final Context context;
    private final List<String> extensions;
    /**
     * Set by setDirectory: true while the list holds storage roots instead of a folder's contents.
     */
    private boolean showingStorages;

    public FileListAdapter(Context context, File directory, List<String> extensions) {
        this.context = context;
        this.extensions = extensions;
        setDirectory(directory);
    }

    public void setDirectory(File directory) {
        ArrayList<File> entries = new ArrayList<File>();
        this.showingStorages = directory == null;
        if (directory == null) {
            // Storage roots get no ".." row and keep the order StorageDirs returns.
            entries.addAll(Arrays.asList(StorageDirs.getStorageDirectories(this.context)));
            setItems(entries);
            return;
        }
        // The row is a File named ".." inside the folder. The caller must treat it as the current
        // folder's parent. A folder without a parent, such as "/", gets no such row.
        if (directory.getParentFile() != null) {
            entries.add(new File(directory, ".."));
        }
        ArrayList<File> folders = new ArrayList<File>();
        ArrayList<File> files = new ArrayList<File>();
        // listFiles gives null for a folder that cannot be read. The list then holds only "..", if
        // there is one.
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                // Folders are never filtered by extension, so every folder stays reachable.
                if (child.isDirectory()) {
                    folders.add(child);
                } else if (matches(child.getName())) {
                    files.add(child);
                }
            }
        }
        Comparator<File> byName = new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Ignores case, so "alpha" sorts before "Beta".
                return a.getName().compareToIgnoreCase(b.getName());
            }
        };
        Collections.sort(folders, byName);
        Collections.sort(files, byName);
        entries.addAll(folders);
        entries.addAll(files);
        setItems(entries);
    }

    private boolean matches(String name) {
        if (this.extensions == null || this.extensions.isEmpty()) {
            return true;
        }
        for (String extension : this.extensions) {
            // Compares suffixes in lower case, so ".ovpn" matches "WORK.OVPN". There is no
            // separate dot check: the extension itself must contain the dot.
            if (name.toLowerCase().endsWith(extension.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return new FileViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.file_list_item, parent, false));
    }

    final class FileViewHolder extends ItemViewHolder {
        private final TextView nameView;

        FileViewHolder(View itemView) {
            super(itemView);
            this.nameView = (TextView) itemView.findViewById(R.id.file_name);
        }

        /** Folders end with "/"; a storage root shows its whole path. */
        @Override
        public void bind() {
            File file = getItem();
            String name = showingStorages ? file.getPath() : file.getName();
            // The ".." row gets no trailing "/". A storage root shows its full path followed by
            // "/".
            this.nameView.setText(file.isDirectory() && !name.equals("..") ? name + "/" : name);
        }
    }
}
