package it.valrevan.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import it.valrevan.vpnclient.R;

import unnamed.BaseActivity;
import unnamed.VpnSettings;

/**
 * Global options: the defaults an SSTP profile uses wherever its own setting is left undecided
 * (GlobalDefaultsFragment shows them while a box is indeterminate). The screen, opened from the
 * drawer, edits them and keeps them when it is left; Defaults reads them from the app's default
 * preferences.
 */
public class GlobalOptionsActivity extends BaseActivity {
    private CheckBox passwordCheck;
    private EditText nameText;
    private EditText altNameText;
    private CheckBox rangeCheck;
    private EditText rangeMinText;
    private EditText rangeMaxText;
    private CheckBox limitCheck;
    private CheckBox limitMinCheck;
    private CheckBox limitMaxCheck;
    private EditText limitText;
    private CheckBox retryCheck;
    private CheckBox timeoutCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VpnSettings.applyLocale(this);
        VpnSettings.applyTheme(this);
        setTitle(R.string.global_options);
        setContentView(R.layout.global_options);

        passwordCheck = findViewById(R.id.global_password);
        nameText = findViewById(R.id.global_name);
        altNameText = findViewById(R.id.global_alt_name);
        rangeCheck = findViewById(R.id.global_range);
        rangeMinText = findViewById(R.id.global_range_min);
        rangeMaxText = findViewById(R.id.global_range_max);
        limitCheck = findViewById(R.id.global_limit);
        limitMinCheck = findViewById(R.id.global_limit_min);
        limitMaxCheck = findViewById(R.id.global_limit_max);
        limitText = findViewById(R.id.global_limit_value);
        retryCheck = findViewById(R.id.global_retry);
        timeoutCheck = findViewById(R.id.global_timeout);

        if (savedInstanceState == null) {
            passwordCheck.setChecked(Defaults.getPasswordEnabled(this));
            nameText.setText(Defaults.getCustomNameDefault(this));
            altNameText.setText(Defaults.getAltNameDefault(this));
            rangeCheck.setChecked(Defaults.isRangeEnabled(this));
            rangeMinText.setText(String.valueOf(Defaults.getRangeMinDefault(this)));
            rangeMaxText.setText(String.valueOf(Defaults.getRangeMaxDefault(this)));
            limitCheck.setChecked(Defaults.isLimitEnabled(this));
            limitMinCheck.setChecked(Defaults.isLimitMinEnabled(this));
            limitMaxCheck.setChecked(Defaults.isLimitMaxEnabled(this));
            limitText.setText(String.valueOf(Defaults.getLimitDefault(this)));
            retryCheck.setChecked(Defaults.isRetryEnabled(this));
            timeoutCheck.setChecked(Defaults.isTimeoutEnabled(this));
        }
    }

    /** The numbers keep their last value while their text is not a number. */
    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit()
                .putBoolean("GO_PASSWORD", passwordCheck.isChecked())
                .putString("GO_CUSTOM_NAME", nameText.getText().toString().trim())
                .putString("GO_ALT_NAME", altNameText.getText().toString().trim())
                .putBoolean("GO_RANGE", rangeCheck.isChecked())
                .putInt("GO_RANGE_MIN", number(rangeMinText, Defaults.getRangeMinDefault(this)))
                .putInt("GO_RANGE_MAX", number(rangeMaxText, Defaults.getRangeMaxDefault(this)))
                .putBoolean("GO_LIMIT", limitCheck.isChecked())
                .putBoolean("GO_LIMIT_MIN", limitMinCheck.isChecked())
                .putBoolean("GO_LIMIT_MAX", limitMaxCheck.isChecked())
                .putInt("GO_LIMIT_VALUE", number(limitText, Defaults.getLimitDefault(this)))
                .putBoolean("GO_RETRY", retryCheck.isChecked())
                .putBoolean("GO_TIMEOUT", timeoutCheck.isChecked())
                .apply();
    }

    private static int number(EditText text, int previous) {
        try {
            return Integer.parseInt(text.getText().toString().trim());
        } catch (NumberFormatException e) {
            return previous;
        }
    }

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
