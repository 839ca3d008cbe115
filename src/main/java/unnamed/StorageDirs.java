/*
 * Builds a list of candidate storage root directories. It collects paths from the
 * EXTERNAL_STORAGE, EMULATED_STORAGE_TARGET and SECONDARY_STORAGE environment variables into a set
 * and keeps those that are directories or readable. On API 23 and later it also adds the volume
 * roots of the app's external files directories and collapses entries named sdcard or 0. The
 * returned array always holds at least one entry, falling back to the external storage directory
 * or the filesystem root.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public final class StorageDirs {

    private static final Pattern SLASH = Pattern.compile("/");

    public static File[] getStorageDirectories(Context context) {
        // Final set of paths
        final Set<String> rv = new HashSet<>();
        // Primary physical SD-CARD (not emulated)
        final String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
        // All Secondary SD-CARDs (all exclude primary) separated by ":"
        final String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
        // Primary emulated SD-CARD
        final String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
        if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
            // Device has physical external storage; use plain paths.
            if (TextUtils.isEmpty(rawExternalStorage)) {
                // EXTERNAL_STORAGE undefined; falling back to default.
                rv.add("/storage/sdcard0");
            } else {
                rv.add(rawExternalStorage);
            }
        } else {
            // Device has emulated storage; external storage paths should have
            // userId burned into them.
            final String rawUserId;
            if (Build.VERSION.SDK_INT < 17) {
                rawUserId = "";
            } else {
                // When the last path segment is numeric it is taken as the user id, so
                // /storage/emulated/0 gives "0" and the target becomes EMULATED_STORAGE_TARGET
                // plus "/0"; a non-numeric segment leaves the target unchanged.
                final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                final String[] folders = SLASH.split(path);
                final String lastFolder = folders[folders.length - 1];
                boolean isDigit = false;
                try {
                    Integer.valueOf(lastFolder);
                    isDigit = true;
                } catch (NumberFormatException ignored) {
                }
                rawUserId = isDigit ? lastFolder : "";
            }
            // /storage/emulated/0[1,2,...]
            if (TextUtils.isEmpty(rawUserId)) {
                rv.add(rawEmulatedStorageTarget);
            } else {
                rv.add(rawEmulatedStorageTarget + File.separator + rawUserId);
            }
        }
        // Add all secondary storages
        if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
            // All Secondary SD-CARDs split into array
            final String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
            Collections.addAll(rv, rawSecondaryStorages);
        }
        // Drop paths that are neither directories nor readable.
        List<File> possibleRoots = new ArrayList<>();
        // The set collapses duplicate environment paths, but its iteration order, and therefore
        // the list order, is not the order in which paths were added.
        for (String s : rv) {
            File dir = new File(s);
            if (dir.isDirectory() || dir.canRead()) {
                possibleRoots.add(dir);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null) {
            // An exception keeps whatever roots were added before it and skips the rest of this
            // step.
            try {
                File[] externalFilesDirs = context.getExternalFilesDirs(null);
                for (File externalFilesDir : externalFilesDirs) {
                    // An unmounted volume is listed as null.
                    if (externalFilesDir == null) continue;
                    // Cutting at the first "/Android" turns a path such as
                    // <root>/Android/data/<package>/files into its volume root, which is then kept
                    // only if it can be listed.
                    File mountRoot = new File(externalFilesDir.getAbsolutePath().split("/Android")[0]);
                    if (mountRoot.isDirectory() && mountRoot.canRead() && mountRoot.canExecute()) {
                        possibleRoots.add(mountRoot);
                    }
                }
                // remove duplicates
                boolean sdcard_exists = false;
                // Only the first entry in list order that is named sdcard or 0 survives, even if
                // later ones point elsewhere; other repeated paths stay in the list.
                for (Iterator<File> it = possibleRoots.iterator(); it.hasNext();) {
                    File possibleRoot = it.next();
                    if (possibleRoot.getName().equals("sdcard") || possibleRoot.getName().equals("0")) {
                        if (sdcard_exists) {
                            it.remove();
                        } else {
                            sdcard_exists = true;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
        // Reached when no path passed the filters; "/" is the last resort if the external storage
        // directory is missing or unreadable.
        if (possibleRoots.isEmpty()) {
            File root = Environment.getExternalStorageDirectory();
            if (root == null || !root.isDirectory() || !root.canRead())
                root = new File(File.separator);
            possibleRoots.add(root);
        }

        return possibleRoots.toArray(new File[possibleRoots.size()]);
    }
}
