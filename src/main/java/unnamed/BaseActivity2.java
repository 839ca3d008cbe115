/*
 * Base screen that applies the stored locale and theme on creation, then labels itself after the
 * calling package or after a breadcrumb built from the intent. Before Honeycomb the breadcrumb
 * becomes the window title and onCreate returns early. From Honeycomb on, the title becomes the
 * caller's application label when the lookup succeeds, and the breadcrumb moves to the action bar
 * subtitle. The options menu adds an up arrow and the caller's icon from Ice Cream Sandwich on.
 * Home, exit and help all finish the screen.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import it.valrevan.vpnclient.R;

public abstract class BaseActivity2 extends BaseActivity {
    protected boolean isCancelled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locale and theme are applied right after super.onCreate, before any title is chosen, on
        // both the old and the new platform path.
        VpnSettings.applyLocale(this);
        VpnSettings.applyTheme(this);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            setTitle(BreadcrumbHelper.getBreadcrumb(getApplicationContext(), getIntent(), BaseActivity2.this.getString(R.string.app_name)));
            return;
        }
        CharSequence appName = null;
        try {
            // The label comes from the caller's ApplicationInfo, so it names the package that
            // started this screen and not this app.
            appName = getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(getCallingPackage(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            // calling package unknown, title stays unchanged
        }
        if (appName != null) {
            setTitle(appName);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.getMenuInflater().inflate(R.menu.base, menu);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The subtitle holds the breadcrumb here because, on these versions, onCreate may have
            // replaced the title with the caller's label.
            getSupportActionBar().setSubtitle(BreadcrumbHelper.getBreadcrumb(getApplicationContext(), getIntent(), BaseActivity2.this.getString(R.string.app_name)));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            try {
                // Shows the caller's app icon in the action bar; a failed lookup keeps the default
                // icon.
                getSupportActionBar().setIcon(getPackageManager().getApplicationIcon(getCallingPackage()));
            } catch (PackageManager.NameNotFoundException e) {
                // ignore
            }
        }
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // Home, exit and help all close the activity; only exit also sets isCancelled for
        // subclasses to read.
        if (android.R.id.home == itemId) {
            finish();
            return true;
        } else if (R.id.item_exit == itemId) {
            isCancelled = true;
            finish();
            return true;
        } else if (R.id.item_help == itemId) {
            finish();
            return true;
        }
        // Items not handled above go to the superclass handler, which decides the result.
        return super.onOptionsItemSelected(item);
    }
}
