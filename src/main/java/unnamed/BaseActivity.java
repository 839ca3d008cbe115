package unnamed;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Base of the app's activities. Each subclass applies the saved locale and theme itself
 * (VpnSettings.applyLocale/applyTheme) in onCreate.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /** The manager the activity's dialogs and fragments are shown with. */
    public final FragmentManager fragmentManager() {
        return getSupportFragmentManager();
    }
}
