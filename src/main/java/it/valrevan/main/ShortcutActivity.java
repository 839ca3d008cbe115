/*
 * Handles launcher shortcuts for VPN profiles, both creating them and acting on them when tapped.
 * A CREATE_SHORTCUT launch shows a dialog for choosing a profile and an action, then returns a
 * shortcut result whose intent relaunches this activity with action A01 or A02 and extras P01
 * (profile uuid) and P02 (action name). A launch from such a shortcut looks up the profile and
 * either opens the main screen or changes the connection, depending on its state. The Companion
 * helpers refresh pinned shortcuts' labels and icons and disable them for deleted profiles,
 * matching them by the "uuid-ACTION" ids that shortcutId builds.
 */
package it.valrevan.main;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import it.valrevan.vpnservice.VpnClientService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import it.valrevan.vpnclient.R;
import unnamed.BaseActivity;
import unnamed.BaseDialogFragment;
import unnamed.ConnectionState;
import unnamed.DialogListener;
import kotlin.jvm.internal.Intrinsics;
import unnamed.MessageDialog;
import unnamed.ProfileManager;
import unnamed.TargetAdapter;
import unnamed.ThemeUtils;
import unnamed.VpnProfile2;
import unnamed.VpnSettings;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class ShortcutActivity extends BaseActivity {
  public static final Companion Companion;

  static {
    Companion companion = new Companion((byte) 0);
    Companion = companion;
  }

  /**
   * Static accessor so the anonymous confirmation listener in onCreate can reach the private
   * connectShortcut.
   */
  public static final void connectProfile(ShortcutActivity shortcutActivity, VpnProfile2 vpnProfile2) {
    shortcutActivity.connectShortcut(vpnProfile2);
  }

  /**
   * Connects through the profile's UI-aware call with a log reason, then closes this activity; a
   * null profile throws a NullPointerException.
   */
  private final void connectShortcut(VpnProfile2 vpnProfile2) {
    if (vpnProfile2 == null) {
      Intrinsics.throwNpe();
    }
    vpnProfile2.connectWithUi(this, "Connecting request by user (shortcut)", false);
    finish();
  }

  /**
   * A null target is passed to MainActivity as an empty string; this activity then finishes.
   */
  private final void openMainActivity(VpnProfile2 vpnProfile2, String target) {
    Context context = this;
    if (target == null) {
      target = "";
    }
    startActivity(MainActivity.IntentFactory.createIntentWithName(context, vpnProfile2, target));
    finish();
  }

  @Override
  public final void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    Context context = this;
    VpnSettings.applyLocale(context);
    VpnSettings.applyTheme(this);
    // The dialog theme replaces the regular one only when a non-zero resource id comes back.
    int themeResId = ThemeUtils.getDialogThemeResId(context);
    if (themeResId != 0) {
      setTheme(themeResId);
    }
    String intentAction = getIntent().getAction();
    // Lookup may give null: the create branch then shows the dialog with no preselected profile,
    // while the launch branch finishes.
    String profileId = getIntent().getStringExtra("P01");
    VpnProfile2 vpnProfile2 = ProfileManager.ProfileQueries.findByUuid(profileId);
    if (Intrinsics.areEqual("android.intent.action.CREATE_SHORTCUT", intentAction)) {
      DialogListener dialogListener = new DialogListener() {
        @Override
        public final void onResult(Object object) {
          ConnectDialogFragment connectDialogFragment = (ConnectDialogFragment) object;
          // Only a positive click sets a result; otherwise the activity finishes with the default
          // cancelled result.
          if (connectDialogFragment.isPositiveClicked()) {
            // Failures while creating the shortcut are ignored; the result is reported anyway
            Intent shortcutResult = null;
            createShortcut: {
              Context context;
              ShortcutInfoCompat.Builder shortcutBuilder;
              Exception exception;
              // Both branches build the same launch intent and differ only in the P02 value, the
              // id suffix and the icon: OPEN gets the fixed default icon, the other branch an icon
              // for the profile's current status.
              if (connectDialogFragment.action == Action.OPEN) {
                context = ShortcutActivity.this;
                VpnProfile2 vpnProfile2 = connectDialogFragment.profile;
                try {
                  Intent intent = new Intent();
                  intent.setComponent(Companion.getShortcutComponent(context));
                  String launchAction;
                  // onCreate accepts either action, but A01 makes an active CONNECT shortcut open
                  // the main screen instead of changing the connection.
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    launchAction = "A02";
                  } else {
                    launchAction = "A01";
                  }
                  intent.setAction(launchAction);
                  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  if (vpnProfile2 == null) {
                    Intrinsics.throwNpe();
                  }
                  intent.putExtra("P01", vpnProfile2.uuid);
                  intent.putExtra("P02", Action.OPEN.name());
                  // For a profile with uuid u the id is "u-OPEN"; rebuildShortcut and
                  // disableShortcuts later find it by that prefix and suffix.
                  shortcutBuilder = new ShortcutInfoCompat.Builder(context, Companion.shortcutId(vpnProfile2, Action.OPEN)).setShortLabel(vpnProfile2.name).setIcon(Companion.getDefaultIcon(context)).setIntent(intent);
                } catch (Exception caught) {
                  exception = caught;
                  break createShortcut;
                }
              } else {
                context = ShortcutActivity.this;
                VpnProfile2 vpnProfile2 = connectDialogFragment.profile;
                try {
                  Intent intent = new Intent();
                  intent.setComponent(Companion.getShortcutComponent(context));
                  String launchAction;
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    launchAction = "A02";
                  } else {
                    launchAction = "A01";
                  }
                  intent.setAction(launchAction);
                  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  if (vpnProfile2 == null) {
                    Intrinsics.throwNpe();
                  }
                  intent.putExtra("P01", vpnProfile2.uuid);
                  intent.putExtra("P02", Action.CONNECT.name());
                  shortcutBuilder = new ShortcutInfoCompat.Builder(context, Companion.shortcutId(vpnProfile2, Action.CONNECT)).setShortLabel(vpnProfile2.name).setIcon(Companion.getStatusIcon(context, vpnProfile2)).setIntent(intent);
                } catch (Exception caught) {
                  exception = caught;
                  break createShortcut;
                }
              }
              // Only reached once shortcutBuilder is set; if build or createShortcutResultIntent
              // throws, shortcutResult stays null.
              try {
                shortcutResult = ShortcutManagerCompat.createShortcutResultIntent(context, shortcutBuilder.build());
              } catch (Exception caught) {
                exception = caught;
              }
            }
            // The launcher makes the shortcut from the intent in the result.
            setResult(RESULT_OK, shortcutResult);
          }
          finish();
        }
      };
      // The profile found from P01, possibly null, becomes the dialog's preselection.
      ConnectDialogFragment connectDialogFragment = new ConnectDialogFragment();
      connectDialogFragment.profile = vpnProfile2;
      connectDialogFragment.setListener(dialogListener);
      connectDialogFragment.show(getSupportFragmentManager(), "CDF");
      return;
    }
    // Finishes when the action is neither A01 nor A02, or when no profile matches the uuid; for
    // example A02 with an unknown uuid ends here.
    if (!Intrinsics.areEqual("A01", intentAction) && !Intrinsics.areEqual("A02", intentAction) || vpnProfile2 == null) {
      finish();
      return;
    }
    Action action;
    try {
      // A missing P02 extra or an unknown name makes valueOf throw, so such intents fall back to
      // OPEN.
      action = Action.valueOf(getIntent().getStringExtra("P02"));
    } catch (Exception exception) {
      action = Action.OPEN;
    }
    if (action == Action.OPEN) {
      openMainActivity(vpnProfile2, null);
      return;
    } else {
      // A CONNECT tap on an active profile acts on its present state, and every branch below ends
      // by finishing.
      boolean active = vpnProfile2.stateListener.isActive();
      if (active) {
        if (Intrinsics.areEqual("A01", getIntent().getAction())) {
          openMainActivity(vpnProfile2, null);
          return;
        } else if (vpnProfile2.stateListener.isPaused()) {
          // While paused, a pending user action opens the main screen with target "T03"; otherwise
          // the connection is resumed.
          if (vpnProfile2.stateListener.isUserActionRequired())
            openMainActivity(vpnProfile2, "T03");
          else
            vpnProfile2.resume(context, "Resuming request by user (shortcut)");
        } else {
          // Not paused: a pending password request is cancelled, a pending server-certificate save
          // request is answered by trusting the server, and any other active state is
          // disconnected.
          if (vpnProfile2.stateListener.getStatus() == ConnectionState.ConnectionStatus.PWD_REQUEST)
            vpnProfile2.cancelRequest(context);
          else {
            if (vpnProfile2.stateListener.getStatus() == ConnectionState.ConnectionStatus.SAVE_SERVER_CERT_REQUEST)
              vpnProfile2.trustServer(context);
            else
              vpnProfile2.disconnect(context, "Disconnecting request by user (shortcut)");
          }
        }
        finish();
      } else {
        // Inactive profile: if the service reports a current profile, the user must confirm
        // disconnecting it first; a positive answer connects, anything else only finishes.
        VpnProfile2 activeVpnProfile2 = VpnClientService.VpnControl.getCurrentProfile();
        if (activeVpnProfile2 != null) {
          MessageDialog.newCancelableMessage(getString(R.string.confirm), getString(R.string.confirm_disconnect_vpn, activeVpnProfile2.name), new DialogListener() {
            @Override
            public final void onResult(Object object) {
              MessageDialog messageDialog = (MessageDialog) object;
              if (messageDialog.isPositiveClicked()) {
                ShortcutActivity.connectProfile(ShortcutActivity.this, vpnProfile2);
              } else {
                ShortcutActivity.this.finish();
              }
            }
          }).show(getSupportFragmentManager(), "MDF");
        } else {
          connectShortcut(vpnProfile2);
        }
        return;
      }
    }
  }

  /**
   * Names are stored in extra P02 and appended to shortcut ids, so renaming a constant changes how
   * existing shortcuts are parsed and matched.
   */
  public static enum Action {
    OPEN,
    CONNECT
  }

  /**
   * Dialog for choosing the profile and action; the create-shortcut listener reads the profile and
   * action fields after a positive click.
   */
  public static final class ConnectDialogFragment extends BaseDialogFragment<ConnectDialogFragment> {
    public static final Companion Companion;

    static {
      Companion companion = new Companion((byte) 0);
      Companion = companion;
    }

    /**
     * Reset to CONNECT whenever the view is built, and switched to OPEN only when OK is pressed
     * with the second action entry selected.
     */
    Action action;
    private Spinner actionSpinner;
    private TargetAdapter adapter;
    private HashMap findViewCache;
    private Spinner profileSpinner;
    /**
     * Set before showing to preselect a profile; on OK it is replaced by the selected item, or
     * null if that item is not a VpnProfile2.
     */
    VpnProfile2 profile;

    /**
     * This accessor and the three below let the anonymous click listener reach fields and methods
     * through static calls.
     */
    public static final Spinner getProfileSpinner(ConnectDialogFragment connectDialogFragment) {
      return connectDialogFragment.profileSpinner;
    }

    public static final void setAction(ConnectDialogFragment connectDialogFragment, Action action) {
      connectDialogFragment.action = action;
    }

    public static final Spinner getActionSpinner(ConnectDialogFragment connectDialogFragment) {
      return connectDialogFragment.actionSpinner;
    }

    public static final void notifyResult(ConnectDialogFragment connectDialogFragment) {
      connectDialogFragment.notifyResult();
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
      View view = layoutInflater.inflate(R.layout.dialog_create_shortcut, viewGroup);
      setTitle(getString(R.string.create_shortcut));
      this.action = Action.CONNECT;
      this.profileSpinner = (Spinner) view.findViewById(R.id.shortcut_profile);
      this.actionSpinner = (Spinner) view.findViewById(R.id.shortcut_action);
      Context context = getContext();
      if (context == null) {
        Intrinsics.throwNpe();
      }
      this.adapter = new TargetAdapter(context);
      this.profileSpinner.setAdapter(this.adapter);
      if (this.profile != null) {
        // Preselects the given profile at the position the adapter reports for it.
        this.profileSpinner.setSelection(this.adapter.getPosition(this.profile));
      }
      // The first action entry keeps the CONNECT default set above.
      this.actionSpinner.setSelection(0);
      setPositiveButton(R.string.ok, new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
          // A selection at position 0 is refused: the click returns without notifying or
          // dismissing, so the dialog stays open.
          if (getProfileSpinner(ConnectDialogFragment.this).getSelectedItemPosition() == 0) {
            return;
          }

          ConnectDialogFragment connectDialogFragment = ConnectDialogFragment.this;
          Object object = ConnectDialogFragment.getProfileSpinner(ConnectDialogFragment.this).getSelectedItem();
          if (!(object instanceof VpnProfile2)) {
            object = null;
          }
          connectDialogFragment.profile = (VpnProfile2) object;
          // Position 1 selects OPEN; any other position keeps CONNECT.
          if (getActionSpinner(ConnectDialogFragment.this).getSelectedItemPosition() == 1) {
            ConnectDialogFragment.setAction(ConnectDialogFragment.this, Action.OPEN);
          }
          // The listener runs before dismissal, so it sees the final profile and action.
          notifyResult(ConnectDialogFragment.this);
          dismiss();

        }
      });
      setNegativeButton(R.string.cancel);
      return view;
    }

    public static final class Companion {
      private Companion() {      }

      public Companion(byte b) {
        this();
      }
    }

    @Override
    public final void onDestroyView() {
      super.onDestroyView();
      HashMap hashMap = this.findViewCache;
      if (hashMap != null) {
        hashMap.clear();
      }
    }
  }

  public static final class Companion {
    private Companion() {    }

    public Companion(byte b) {
      this();
    }

    @TargetApi(25)
    public static ShortcutInfo rebuildShortcut(Context context, VpnProfile2 vpnProfile2, ShortcutInfo shortcutInfo, boolean connectShortcutsOnly) {
      ShortcutInfo.Builder builder;
      Intent intent;
      IconCompat iconCompat;
      ShortcutInfo.Builder iconBuilder;
      if (shortcutInfo == null) {
        Intrinsics.throwNpe();
      }
      // Ids start with the profile uuid, so shortcuts of other profiles give null.
      if (shortcutInfo.getId().startsWith(vpnProfile2.uuid)) {
        // CONNECT shortcuts are always rebuilt, because their icon tracks the connection status.
        if (shortcutInfo.getId().endsWith(Action.CONNECT.name())) {
          builder = new ShortcutInfo.Builder(context, shortcutInfo.getId()).setShortLabel(vpnProfile2.name);
          iconCompat = getStatusIcon(context, vpnProfile2);
          if (iconCompat == null) {
            Intrinsics.throwNpe();
          }
          iconBuilder = builder.setIcon(iconCompat.toIcon());
          intent = shortcutInfo.getIntent();
          if (intent == null) {
            Intrinsics.throwNpe();
          }
          return iconBuilder.setIntent(intent).build();
        }
        // The two XORs with true cancel out, so this holds when connectShortcutsOnly is set or the
        // label already equals the profile name; a non-CONNECT shortcut is rebuilt only to carry a
        // changed name.
        if (connectShortcutsOnly || (true ^ Intrinsics.areEqual(shortcutInfo.getShortLabel(), vpnProfile2.name) ^ true)) {
          return null;
        }
        builder = new ShortcutInfo.Builder(context, shortcutInfo.getId()).setShortLabel(vpnProfile2.name);
        iconCompat = getDefaultIcon(context);
        if (iconCompat == null) {
          Intrinsics.throwNpe();
        }
        iconBuilder = builder.setIcon(iconCompat.toIcon());
        intent = shortcutInfo.getIntent();
        if (intent == null) {
          Intrinsics.throwNpe();
        }
        return iconBuilder.setIntent(intent).build();
      }
      return null;
    }

    static IconCompat getDefaultIcon(Context context) {
      // The legacy resource is used below API 26.
      return IconCompat.createWithResource(context, Build.VERSION.SDK_INT < 26 ? R.mipmap.ic_shortcut_open_legacy : R.mipmap.ic_shortcut_open);
    }

    /**
     * Below API 26 one generic state icon is used; from 26 the icon follows the status, e.g.
     * PAUSED gives the alert icon when user action is required and the paused icon otherwise, and
     * any status not listed gives the busy icon.
     */
    static IconCompat getStatusIcon(Context context, VpnProfile2 vpnProfile2) {
      int i;
      if (Build.VERSION.SDK_INT < 26) {
        i = R.mipmap.ic_shortcut_state;
      } else {
        switch (vpnProfile2.stateListener.getStatus()) {
          case DISCONNECTED:
            i = R.mipmap.ic_shortcut_disconnected;
            break;
          case CONNECTED:
            i = R.mipmap.ic_shortcut_connected;
            break;
          case PWD_REQUEST:
            return IconCompat.createWithResource(context, R.mipmap.ic_shortcut_alert);
          case PAUSED:
            if (vpnProfile2.stateListener.isUserActionRequired()) {
              return IconCompat.createWithResource(context, R.mipmap.ic_shortcut_alert);
            } else {
              i = R.mipmap.ic_shortcut_paused;
              break;
            }
          default:
            i = R.mipmap.ic_shortcut_busy;
        }
      }
      return IconCompat.createWithResource(context, i);
    }

    static String shortcutId(VpnProfile2 vpnProfile2, Action action) {
      // Example: uuid u with CONNECT gives "u-CONNECT"; Arrays.copyOf only copies the two-element
      // argument array.
      return String.format("%s-%s", Arrays.copyOf(new Object[]{vpnProfile2.uuid, action.name()}, 2));
    }

    /**
     * Needs API 25 for ShortcutManager; earlier versions return at once. Each pinned shortcut goes
     * through rebuildShortcut, and any exception is swallowed so callers never see a failure.
     */
    public static void updatePinnedShortcuts(Context context, VpnProfile2 vpnProfile2, boolean connectShortcutsOnly) {
      if (Build.VERSION.SDK_INT < 25) {
        return;
      }
      try {
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        ArrayList<ShortcutInfo> arrayList = new ArrayList<>();
        if (shortcutManager == null) {
          Intrinsics.throwNpe();
        }
        for (ShortcutInfo shortcutInfo : shortcutManager.getPinnedShortcuts()) {
          ShortcutInfo rebuiltShortcut = rebuildShortcut(context, vpnProfile2, shortcutInfo, connectShortcutsOnly);
          if (rebuiltShortcut != null) {
            arrayList.add(rebuiltShortcut);
          }
        }
        // updateShortcuts runs only when at least one shortcut was rebuilt.
        if (arrayList.isEmpty() ^ true) {
          shortcutManager.updateShortcuts(arrayList);
        }
      } catch (Exception e) {
        //ignore exception
      }
    }

    // Component name made of the application package and this activity's simple class name
    static ComponentName getShortcutComponent(Context context) {
      StringBuilder stringBuilder = new StringBuilder("it.valrevan.vpnclient.");
      String canonicalName = ShortcutActivity.class.getCanonicalName();
      if (canonicalName == null) {
        Intrinsics.throwNpe();
      }
      // E.g. canonical name "it.valrevan.main.ShortcutActivity" gives
      // "it.valrevan.vpnclient.ShortcutActivity".
      return new ComponentName(context, stringBuilder.append(CollectionsKt.last(StringsKt.split(canonicalName, new String[]{"."}, false, 0))).toString());
    }

    /**
     * Disables both possible ids of the profile, OPEN and CONNECT, with the profile-deleted
     * message; it needs API 25 and swallows any exception.
     */
    public static void disableShortcuts(Context context, VpnProfile2 vpnProfile2) {
      if (Build.VERSION.SDK_INT < 25) {
        return;
      }
      try {
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add(shortcutId(vpnProfile2, Action.OPEN));
        arrayList.add(shortcutId(vpnProfile2, Action.CONNECT));
        if (shortcutManager == null) {
          Intrinsics.throwNpe();
        }
        shortcutManager.disableShortcuts(arrayList, context.getString(R.string.shortcut_profile_deleted));
      } catch (Exception e) {
        //ignore exception
      }
    }
  }
}
