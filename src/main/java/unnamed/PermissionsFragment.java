/*
 * Dialog that shows one app's icon, label and package and lets the user pick its access mode with
 * three radio buttons. Each choice is written straight into the AppEntry held in permissionInfo,
 * and either button then reports it through the inherited notifyResult and closes the dialog. When
 * no entry was supplied, one is built from permissionName and a "new app" note is made visible.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

import it.valrevan.aidl.AidlPermissionsActivity;
import it.valrevan.vpnclient.R;

import java.util.HashMap;

public final class PermissionsFragment
  extends BaseDialogFragment<PermissionsFragment>
{
  public static final PermissionsCompanion Companion = new PermissionsCompanion((byte)0);
  /**
   * Package name used to build a fresh entry when permissionInfo is still null at view creation.
   */
  public String permissionName = "";
  public AidlPermissionsActivity.AppEntry permissionInfo;
  private HashMap viewCache;

  public static final void saveResult(PermissionsFragment fragment)
  {
    fragment.notifyResult();
  }
  
  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.app_permission_dialog, container);
    setTitle(getString(R.string.app_permission_title));
    TextView textView = view.findViewById(R.id.app_permission_text);
    RadioGroup modeGroup = view.findViewById(R.id.app_permission_mode);
    final ImageView iconView = view.findViewById(R.id.app_permission_icon);
    final TextView labelView = view.findViewById(R.id.app_permission_label);
    final TextView packageView = view.findViewById(R.id.app_permission_package);
    // A caller that set permissionInfo before the view is created gets that entry shown and
    // edited; otherwise the fragment must be attached to a context, or a null-pointer exception is
    // thrown.
    if (permissionInfo == null)
    {
        Context context = getContext();
        if (context == null) {
          Intrinsics.throwNpe();
        }
        permissionInfo = new AidlPermissionsActivity.AppEntry(context, permissionName, 1);
        textView.setText(getString(R.string.app_permission_new_app));
        textView.setVisibility(View.VISIBLE);
    }
    iconView.setImageDrawable(permissionInfo.getIcon());
    labelView.setText(permissionInfo.getLabel());
    packageView.setText(permissionInfo.getPackageName());
    modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
    {
      @Override
      public final void onCheckedChanged(RadioGroup group, int checkedId)
      {
        // Grant states written here: the all button gives 2, deny gives -1, and any other id,
        // including the own button, gives 1.
        switch (checkedId)
        {
        case R.id.app_permission_all: 
          PermissionsFragment.this.permissionInfo.setGrantState(2);
          return;
        case R.id.app_permission_deny: 
          PermissionsFragment.this.permissionInfo.setGrantState(-1);
          return;
        default: 
          PermissionsFragment.this.permissionInfo.setGrantState(1);
        }
      }
    });
    int grantState = this.permissionInfo.getGrantState();
    // The listener is attached before this call, so the initial check also writes back through it;
    // for example a stored state of 0 selects the own button and is then set to 1.
    modeGroup.check(grantState != -1 ? grantState != 2 ? R.id.app_permission_own : R.id.app_permission_all : R.id.app_permission_deny);
    setPositiveButton(R.string.ok, new View.OnClickListener()
    {
      @Override
      public final void onClick(View button)
      {
        PermissionsFragment.saveResult(PermissionsFragment.this);
        PermissionsFragment.this.dismiss();
      }
    });
    setNeutralButton(R.string.cancel, new View.OnClickListener()
    {
      @Override
      public final void onClick(View button)
      {
        PermissionsFragment.saveResult(PermissionsFragment.this);
        PermissionsFragment.this.dismiss();
      }
    });
    return view;
  }

  @Override
  public final void onDestroyView()
  {
    super.onDestroyView();
    // Clears any cached views so they are not held past the destroyed view.
    if (this.viewCache != null) {
      this.viewCache.clear();
    }
  }

  public static final class PermissionsCompanion
  {
    private PermissionsCompanion() {}

    public PermissionsCompanion(byte paramByte)
    {
      this();
    }
  }
}
