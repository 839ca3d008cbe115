package unnamed;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One SharedPreferences file (see VpnSettings.getTilePrefs/getWidgetPrefs): reads go straight to
 * the file, writes collect in one editor until apply (in the background) or commit (now).
 */
public final class Preferences {
    private final SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public Preferences(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    private SharedPreferences.Editor editor() {
        if (this.editor == null) {
            this.editor = this.prefs.edit();
        }
        return this.editor;
    }

    public String getString(String key, String defaultValue) {
        try {
            return this.prefs.getString(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    /** The list saved by putList; a key holding a plain string gives defaultValue. */
    public List<String> getList(String key, List<String> defaultValue) {
        try {
            Set<String> values = this.prefs.getStringSet(key, null);
            return values != null ? new ArrayList<String>(values) : defaultValue;
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public Preferences putString(String key, String value) {
        editor().putString(key, value);
        return this;
    }

    /** Kept as a set: the order of the values is not kept. */
    public Preferences putList(String key, List<String> values) {
        editor().putStringSet(key, new LinkedHashSet<String>(values));
        return this;
    }

    public Preferences remove(String key) {
        editor().remove(key);
        return this;
    }

    public void apply() {
        editor().apply();
        this.editor = null;
    }

    public boolean commit() {
        boolean result = editor().commit();
        this.editor = null;
        return result;
    }
}
