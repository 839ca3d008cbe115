/*
 * Reads and writes the app's settings through one preferences file named after the package plus
 * "_preferences", using small boolean and string helpers so most public getters and setters are
 * one line; separate files hold tile, widget and external-app data. Boolean settings default to
 * false unless a getter passes its own default, as primary mode does with true. Writes go through
 * apply, except the install id, which is committed. Beyond storage it resolves themes and locales
 * for activities, handles the configs and logs folders, builds file picker intents, derives a
 * per-install device hash and adjusts views and the keyboard.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;

import it.valrevan.vpnclient.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The app's settings, kept in its default SharedPreferences, plus the small helpers every screen
 * shares: theme and locale, the files and logs folders, the file picker intent, the keyboard.
 */
public final class VpnSettings {
    /** Value updateDynamicShortcutsVersion stores; MainActivity rebuilds the shortcuts below it. */
    public static final int DYNAMIC_SHORTCUTS_VERSION = 1;

    /**
     * Private because the class holds only static members and is never instantiated.
     */
    private VpnSettings() {
    }

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    private static boolean getBoolean(Context context, String key) {
        // A missing key reads as false, so every flag stored through this helper starts off until
        // set.
        return prefs(context).getBoolean(key, false);
    }

    private static void setBoolean(Context context, String key, boolean value) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a
        // later read in the same process already sees the value.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    private static void setString(Context context, String key, String value) {
        // A null value makes the editor remove the key, which is how setLocale(null) goes back to
        // the system locale.
        prefs(context).edit().putString(key, value).apply();
    }

    // ---- preference files of the tiles and widgets ----

    public static Preferences getTilePrefs(Context context) {
        // A new wrapper each call, over a "tiles" file kept apart from the main settings.
        return new Preferences(context.getSharedPreferences("tiles", Context.MODE_PRIVATE));
    }

    public static Preferences getWidgetPrefs(Context context) {
        return new Preferences(context.getSharedPreferences("widgets", Context.MODE_PRIVATE));
    }

    // ---- services and tiles ----

    public static boolean isAutoConnectDisabled(Context context) {
        return getBoolean(context, "auto_connect_disabled");
    }

    public static void setDisableAutoConnect(Context context, boolean disabled) {
        setBoolean(context, "auto_connect_disabled", disabled);
    }

    public static boolean isConnectOnDemandDisabled(Context context) {
        return getBoolean(context, "connect_on_demand_disabled");
    }

    public static void setDisableConnectOnDemand(Context context, boolean disabled) {
        setBoolean(context, "connect_on_demand_disabled", disabled);
    }

    /** SSIDs of the trusted networks on which connect-on-demand starts nothing. */
    public static List<String> getConnectOnDemandSsidList(Context context) {
        // Copies the stored set into a new list, so callers may change the list without touching
        // the stored set; the order follows the set and is not fixed, and a missing key gives an
        // empty list.
        return new ArrayList<String>(prefs(context).getStringSet("connect_on_demand_ssids", new java.util.HashSet<String>()));
    }

    public static boolean isConnectOnDemandIconHidden(Context context) {
        return getBoolean(context, "connect_on_demand_icon_hidden");
    }

    public static boolean isCloseTunBeforeOpen(Context context) {
        return getBoolean(context, "close_tun_before_open");
    }

    /** The auto-connect monitor's notification at minimum priority. */
    public static boolean isLowPriorityNotification(Context context) {
        return getBoolean(context, "low_priority_notification");
    }

    // ---- drawer settings (MainSettingsFragment) ----

    /** The first drawer check box: add buttons instead of floating buttons; the screens rebuild on change. */
    public static boolean isPrefCheck(Context context) {
        // isPrefCheck and isFloatingButtonsHidden both read this one key.
        return getBoolean(context, "floating_buttons_hidden");
    }

    public static void setPrefCheck(Context context, boolean value) {
        setBoolean(context, "floating_buttons_hidden", value);
    }

    public static boolean isFloatingButtonsHidden(Context context) {
        // Same key as isPrefCheck, read under another name.
        return isPrefCheck(context);
    }

    public static boolean isPrefCheckSecond(Context context) {
        return getBoolean(context, "pref_check_second");
    }

    public static void setPrefCheckSecond(Context context, boolean value) {
        setBoolean(context, "pref_check_second", value);
    }

    /** The check box shown from API 19 on, where the system document picker exists. */
    public static boolean isPrefCheckThird(Context context) {
        return getBoolean(context, "android_file_browser");
    }

    public static void setPrefCheckThird(Context context, boolean value) {
        setBoolean(context, "android_file_browser", value);
    }

    public static boolean useAndroidFileBrowser(Context context) {
        // Below KITKAT (API 19) the saved choice is ignored, since ACTION_OPEN_DOCUMENT does not
        // exist there; a true setting on API 18 still yields false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isPrefCheckThird(context);
    }

    public static boolean isPrimaryMode(Context context) {
        // Unlike the other flags this defaults to true when never set.
        return prefs(context).getBoolean("primary_mode", true);
    }

    public static void setPrimaryMode(Context context, boolean value) {
        setBoolean(context, "primary_mode", value);
    }

    // ---- theme and locale ----

    public static String getThemeName(Context context, String defaultName) {
        return prefs(context).getString("theme", defaultName);
    }

    public static void setThemeName(Context context, String name) {
        setString(context, "theme", name);
    }

    /** The style of the saved theme; the names without a colour are the green ones. */
    public static int getThemeResource(Context context) {
        // Nothing saved means green_small, and any unknown name also lands in the default branch,
        // so a style is always returned; "medium" and "large" map to the green styles.
        switch (getThemeName(context, "green_small")) {
            case "green_medium":
            case "medium":
                return R.style.Theme_Green_Medium;
            case "green_large":
            case "large":
                return R.style.Theme_Green_Large;
            case "light_small":
                return R.style.Theme_Light_Small;
            case "light_medium":
                return R.style.Theme_Light_Medium;
            case "light_large":
                return R.style.Theme_Light_Large;
            case "dark_small":
                return R.style.Theme_Dark_Small;
            case "dark_medium":
                return R.style.Theme_Dark_Medium;
            case "dark_large":
                return R.style.Theme_Dark_Large;
            default:
                return R.style.Theme_Green_Small;
        }
    }

    public static void applyTheme(Activity activity) {
        // setTheme affects only views inflated after it, so this must run before the activity sets
        // its content.
        activity.setTheme(getThemeResource(activity));
    }

    /** null: the system's locale. */
    public static Locale getLocale(Context context) {
        String tag = prefs(context).getString("locale", null);
        // forLanguageTag turns a tag such as "pt-BR" back into the locale that setLocale stored
        // with toLanguageTag.
        return tag != null ? Locale.forLanguageTag(tag) : null;
    }

    public static void setLocale(Context context, Locale locale) {
        // Null removes the key, so getLocale then returns null.
        setString(context, "locale", locale != null ? locale.toLanguageTag() : null);
    }

    /** Puts the saved locale into the context's resources; without one the system's stays. */
    public static void applyLocale(Context context) {
        Locale locale = getLocale(context);
        if (locale == null) {
            return;
        }
        // Also sets the JVM default so formatting through Locale.getDefault matches the UI
        // language.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        // Copies the current configuration so density, orientation and the rest stay as they are
        // and only the locale changes.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    // ---- files ----

    public static File getConfigsDir(Context context) {
        // Only builds the path; the folder is not created here.
        return new File(context.getFilesDir(), "configs");
    }

    public static File getLogsDir(Context context) {
        return new File(context.getFilesDir(), "logs");
    }

    /** Moves file into dir under its own name; a missing file is skipped. */
    public static void moveFile(File file, File dir) {
        if (!file.exists()) {
            return;
        }
        File target = new File(dir, file.getName());
        // renameTo fails in some cases, such as across filesystems; then the bytes are copied and
        // the source deleted.
        if (file.renameTo(target)) {
            return;
        }
        try {
            InputStream in = new FileInputStream(file);
            OutputStream out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            out.close();
            // Reached only when the copy and both closes succeeded; any exception is swallowed and
            // leaves the source in place.
            file.delete();
        } catch (Exception ignored) {
        }
    }

    /** Deletes what dir holds, folders included; dir itself stays. */
    public static void clearDirectory(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null when dir is not a folder or cannot be read; then nothing happens.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Subfolders are emptied first because File.delete removes only empty folders.
                clearDirectory(file);
            }
            file.delete();
        }
    }

    /** "name.ovpn" -> "name": drops the last extension. */
    public static String removeDotSuffix(String name) {
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name with only a leading dot whole: ".ovpn" stays ".ovpn", while
        // "a.b.ovpn" becomes "a.b".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** "uuid.1.log" -> "uuid". */
    public static String beforeFirstDot(String name) {
        int dot = name.indexOf('.');
        // Cuts at the first dot, so "a.b.c" gives "a"; a name without a dot comes back whole.
        return dot >= 0 ? name.substring(0, dot) : name;
    }

    public static String getLastBackupPath(Context context, String defaultPath) {
        return prefs(context).getString("last_backup_path", defaultPath);
    }

    public static void setLastBackupPath(Context context, String path) {
        setString(context, "last_backup_path", path);
    }

    public static String getLastAnyConnectPath(Context context, String defaultPath) {
        return prefs(context).getString("last_anyconnect_path", defaultPath);
    }

    public static void setLastAnyConnectPath(Context context, String path) {
        setString(context, "last_anyconnect_path", path);
    }

    /**
     * Picks a file to open through the system: the document picker when the setting asks for it,
     * otherwise any app that offers content. System pickers filter by type only, so startPath and
     * extensions do not narrow them.
     */
    public static Intent createFilePickerIntent(Context context, String title, String startPath, ArrayList<String> extensions, boolean openable, boolean multiple) {
        // Which action is used depends on useAndroidFileBrowser, so the document picker is never
        // requested below API 19.
        Intent intent = new Intent(useAndroidFileBrowser(context) ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        if (openable) {
            // CATEGORY_OPENABLE limits results to items that can be opened as a stream.
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }
        // EXTRA_ALLOW_MULTIPLE is read by pickers from API 18 on; older ones return a single item.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        // The chooser shows the title and lets the user pick an app when several can answer.
        return Intent.createChooser(intent, title);
    }

    // ---- main screen ----

    public static boolean isInitialized(Context context) {
        return getBoolean(context, "initialized");
    }

    public static void markInitialized(Context context) {
        setBoolean(context, "initialized", true);
    }

    public static int getDynamicShortcutsVersion(Context context) {
        // Reads 0 when never stored, which is below DYNAMIC_SHORTCUTS_VERSION, so a fresh install
        // counts as out of date.
        return prefs(context).getInt("dynamic_shortcuts_version", 0);
    }

    public static void updateDynamicShortcutsVersion(Context context) {
        prefs(context).edit().putInt("dynamic_shortcuts_version", DYNAMIC_SHORTCUTS_VERSION).apply();
    }

    // ---- apps allowed to use the AIDL API: 0 unknown (ask), -1 denied, 1 own profiles, 2 all ----

    private static SharedPreferences externalApps(Context context) {
        // One int per package name, using the values listed above.
        return context.getSharedPreferences("external_apps", Context.MODE_PRIVATE);
    }

    public static Map<String, Integer> getExternalAppPermissions(Context context) {
        Map<String, Integer> result = new HashMap<String, Integer>();
        for (Map.Entry<String, ?> entry : externalApps(context).getAll().entrySet()) {
            // Only int entries are returned; a value of any other type under a key is left out.
            if (entry.getValue() instanceof Integer) {
                result.put(entry.getKey(), (Integer) entry.getValue());
            }
        }
        return result;
    }

    public static int getExternalAppInt(Context context, String packageName) {
        // An app never stored reads as 0, the unknown state that asks the user.
        return externalApps(context).getInt(packageName, 0);
    }

    public static void setExternalAppInt(Context context, String packageName, int value) {
        externalApps(context).edit().putInt(packageName, value).apply();
    }

    public static void removeExternalAppPermission(Context context, String packageName) {
        // After removal getExternalAppInt reads 0 again for this package.
        externalApps(context).edit().remove(packageName).apply();
    }

    // ---- profile storage ----

    public static ProfileManager.SortMode getSortMode(Context context) {
        // Defaults to SORT_BY_NAME; valueOf throws IllegalArgumentException if the stored name
        // matches no SortMode constant.
        return ProfileManager.SortMode.valueOf(prefs(context).getString("sort_mode", ProfileManager.SortMode.SORT_BY_NAME.name()));
    }

    public static void setSortMode(Context context, ProfileManager.SortMode mode) {
        prefs(context).edit().putString("sort_mode", mode.name()).apply();
    }

    public static boolean isDoNotUseKeyStore(Context context) {
        return getBoolean(context, "do_not_use_keystore");
    }

    public static void setDoNotUseKeyStore(Context context, boolean value) {
        setBoolean(context, "do_not_use_keystore", value);
    }

    /**
     * SHA-256 over the device's ANDROID_ID and a random id made on first use, so it stays the same
     * for this install and differs between installs.
     */
    public static byte[] getDeviceIdHashPrimary(Context context) {
        SharedPreferences prefs = prefs(context);
        String installId = prefs.getString("install_id", null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            // commit writes to disk before returning, unlike the apply used elsewhere; clearing
            // the app's data makes a new id and so a new hash.
            prefs.edit().putString("install_id", installId).commit();
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // String.valueOf turns a null ANDROID_ID into the text "null", so hashing still
            // proceeds.
            digest.update(String.valueOf(androidId).getBytes(StandardCharsets.UTF_8));
            // digest(bytes) feeds the install id after the ANDROID_ID and returns the 32-byte
            // result; nothing separates the two inputs.
            return digest.digest(installId.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // SHA-256 is a required algorithm on Java platforms, so this only wraps the checked
            // exception as unchecked.
            throw new RuntimeException(e);
        }
    }

    // ---- views ----

    /** Asks the parent (a scroll view) to bring the just shown view into sight. */
    public static void requestParentFocus(View view) {
        ViewParent parent = view.getParent();
        if (parent != null) {
            // Passing the view as both child and focused view lets a scrolling parent bring it
            // into view.
            parent.requestChildFocus(view, view);
        }
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            // With no focused view, the decor view still carries the window token that
            // hideSoftInputFromWindow needs.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** An indeterminate check box (the global default applies) says so after its text. */
    public static void updateCheckBoxSuffix(CompoundButton checkBox, boolean indeterminate) {
        String suffix = checkBox.getContext().getString(R.string.global_default_suffix);
        String text = checkBox.getText().toString();
        // The suffix is stripped before it is added, so repeated calls with true never stack it:
        // "Text" plus suffix stays that way, and false restores "Text".
        if (text.endsWith(suffix)) {
            text = text.substring(0, text.length() - suffix.length());
        }
        checkBox.setText(indeterminate ? text + suffix : text);
    }
}
