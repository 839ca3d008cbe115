package it.valrevan.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Global options: the defaults an SSTP profile uses wherever its own setting is left undecided
 * (GlobalDefaultsFragment shows them while a box is indeterminate). The screen that edits them is
 * still to come; Defaults reads them from the app's default preferences.
 */
public class GlobalOptionsActivity {

    public static final class Defaults {
        private Defaults() {
        }

        private static SharedPreferences prefs(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context);
        }

        public static boolean getPasswordEnabled(Context context) {
            return prefs(context).getBoolean("GO_PASSWORD", false);
        }

        public static String getCustomNameDefault(Context context) {
            return prefs(context).getString("GO_CUSTOM_NAME", "");
        }

        public static String getAltNameDefault(Context context) {
            return prefs(context).getString("GO_ALT_NAME", "");
        }

        public static boolean isRangeEnabled(Context context) {
            return prefs(context).getBoolean("GO_RANGE", false);
        }

        public static int getRangeMinDefault(Context context) {
            return prefs(context).getInt("GO_RANGE_MIN", 0);
        }

        public static int getRangeMaxDefault(Context context) {
            return prefs(context).getInt("GO_RANGE_MAX", 0);
        }

        public static boolean isLimitEnabled(Context context) {
            return prefs(context).getBoolean("GO_LIMIT", false);
        }

        public static boolean isLimitMinEnabled(Context context) {
            return prefs(context).getBoolean("GO_LIMIT_MIN", false);
        }

        public static boolean isLimitMaxEnabled(Context context) {
            return prefs(context).getBoolean("GO_LIMIT_MAX", false);
        }

        public static int getLimitDefault(Context context) {
            return prefs(context).getInt("GO_LIMIT_VALUE", 0);
        }

        public static boolean isRetryEnabled(Context context) {
            return prefs(context).getBoolean("GO_RETRY", false);
        }

        public static boolean isTimeoutEnabled(Context context) {
            return prefs(context).getBoolean("GO_TIMEOUT", false);
        }
    }
}
