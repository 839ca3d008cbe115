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

import java.util.HashMap;

/**
 * Dialog for choosing the mode of one app entry; both the positive and neutral buttons save and
 * close.
 */
public final class PermissionsFragment
  extends BaseDialogFragment<PermissionsFragment>
{
  public static final PermissionsCompanion Companion = new PermissionsCompanion((byte)0);
  public String permissionName = "";
  public AidlPermissionsActivity.AppEntry permissionInfo;
  private HashMap viewCache;

  public static final void access$saveResult(PermissionsFragment paramPermissionsFragment)
  {
    paramPermissionsFragment.notifyResult();
  }
  
  @Override
  public final View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    View localView = paramLayoutInflater.inflate(2131492896, paramViewGroup);
    setTitle(getString(2131689523));
    TextView localTextView = (TextView)localView.findViewById(2131296831);
    RadioGroup localRadioGroup = (RadioGroup)localView.findViewById(2131296650);
    final ImageView localImageView = (ImageView)localView.findViewById(2131296619);
    final TextView localTextView1 = (TextView)localView.findViewById(2131296620);
    final TextView localTextView2 = (TextView)localView.findViewById(2131296623);
    // With no entry supplied, one is built from permissionName with mode 1, and the extra text
    // view is shown.
    if (permissionInfo == null)
    {
        Context localContext = getContext();
        if (localContext == null) {
          Intrinsics.throwNpe();
        }
        permissionInfo = new AidlPermissionsActivity.AppEntry(localContext, permissionName, 1);
        localTextView.setText(getString(2131689524));
        localTextView.setVisibility(0);
    }
    localImageView.setImageDrawable(permissionInfo.getIcon());
    localTextView1.setText((CharSequence)permissionInfo.getLabel());
    localTextView2.setText((CharSequence)permissionInfo.getPackageName());
    localRadioGroup.setOnCheckedChangeListener((RadioGroup.OnCheckedChangeListener)new RadioGroup.OnCheckedChangeListener()
    {
      @Override
      public final void onCheckedChanged(RadioGroup paramAnonymousRadioGroup, int paramAnonymousInt)
      {
        // Maps radio ids to modes: one id gives 2, another gives -1, and any other id gives 1.
        switch (paramAnonymousInt)
        {
        case 2131296290: 
          PermissionsFragment.this.permissionInfo.setGrantState(2);
          return;
        case 2131296404: 
          PermissionsFragment.this.permissionInfo.setGrantState(-1);
          return;
        default: 
          PermissionsFragment.this.permissionInfo.setGrantState(1);
        }
      }
    });
    // The reverse mapping must match the listener: -1 and 2 select their own ids, and every other
    // mode selects the third.
    int i = this.permissionInfo.getGrantState();
    // The listener is already set, so if check changes the selection it writes the mode back. For
    // example, mode 5 selects the third id and becomes 1.
    localRadioGroup.check(i != -1 ? i != 2 ? 2131296637 : 2131296290 : 2131296404);
    setPositiveButton(2131689849, (View.OnClickListener)new View.OnClickListener()
    {
      @Override
      public final void onClick(View paramAnonymousView)
      {
        PermissionsFragment.access$saveResult(PermissionsFragment.this);
        PermissionsFragment.this.dismiss();
      }
    });
    // Same action as the positive button: save, then dismiss.
    setNeutralButton(2131689577, (View.OnClickListener)new View.OnClickListener()
    {
      @Override
      public final void onClick(View paramAnonymousView)
      {
        PermissionsFragment.access$saveResult(PermissionsFragment.this);
        PermissionsFragment.this.dismiss();
      }
    });
    return localView;
  }

  @Override
  public final void onDestroyView()
  {
    super.onDestroyView();
    // Null until something fills it; clearing drops views of the destroyed layout.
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
