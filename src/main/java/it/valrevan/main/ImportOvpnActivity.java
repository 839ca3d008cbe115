/*
 * Hosts the .ovpn import fragment in its container and hands a chosen result back to whoever
 * started this activity. Locale and theme are applied before the layout is set.
 */
package it.valrevan.main;

import android.content.Intent;
import android.os.Bundle;

import it.valrevan.vpnclient.R;
import unnamed.BaseActivity;
import unnamed.ChoiceResources;
import unnamed.ImportOvpnFragment;
import unnamed.VpnSettings;

public final class ImportOvpnActivity extends BaseActivity {
  public static final Companion Companion;

  static {
    Companion companion = new Companion((byte) 0);
    Companion = companion;
  }

  /**
   * With resources, returns them under extra "P01" with RESULT_OK; with null it finishes without
   * setting any result.
   */
  public final void finishWithResult(ChoiceResources resources) {
    if (resources != null) {
      Intent intent = new Intent();
      intent.putExtra("P01", resources);
      setResult(RESULT_OK, intent);
    }
    finish();
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    VpnSettings.applyLocale(this);
    VpnSettings.applyTheme(this);
    setContentView(R.layout.activity_import_ovpn);
    // A restored instance already has the fragment, so it is added only on first creation.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction().add(R.id.import_container, new ImportOvpnFragment()).commit();
    }
  }

  public static final class Companion {
    private Companion() {  }

    public Companion(byte b) {
      this();
    }
  }
}
