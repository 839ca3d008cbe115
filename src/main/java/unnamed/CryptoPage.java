package unnamed;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import it.valrevan.vpnclient.R;

/**
 * Editor page of the notifications from API 26 on, where the system keeps the sounds, vibration
 * and lights of each notification channel: it opens the app's notification settings. Before API
 * 26 the editors show NotificationSettingsFragment instead.
 */
public final class CryptoPage extends PageFragment {

    public CryptoPage() {
        super(R.layout.page_notifications);
    }

    @Override
    protected void bindViews(View view) {
        view.findViewById(R.id.open_notification_settings).setOnClickListener(button -> startActivity(
                new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, button.getContext().getPackageName())));
    }

    @Override
    public void loadSettings() {
    }

    @Override
    public void saveSettings() {
    }

    @Override
    public boolean validate() {
        return true;
    }
}
