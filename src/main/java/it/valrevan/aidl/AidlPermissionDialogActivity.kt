package it.valrevan.aidl

import android.os.Bundle

import unnamed.BaseActivity
import unnamed.DialogListener
import unnamed.PermissionsFragment
import unnamed.VpnSettings

/**
 * The consent screen another app gets from the API (IVpnService code 3) and starts for a result:
 * the permission dialog for the calling package. OK stores the chosen grant and returns RESULT_OK;
 * anything else returns RESULT_CANCELED and stores nothing.
 */
class AidlPermissionDialogActivity : BaseActivity() {

    class ResultCallback(private val activity: AidlPermissionDialogActivity) : DialogListener {
        override fun onResult(o: Any) {
            val dlg = o as PermissionsFragment
            if (dlg.isPositiveClicked()) {
                VpnSettings.setExternalAppInt(activity, dlg.permissionName, dlg.permissionInfo.grantState)
                activity.setResult(RESULT_OK)
            }
            activity.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        VpnSettings.applyLocale(this)
        VpnSettings.applyTheme(this)

        val caller = callingPackage
        if (caller == null) {
            finish()
            return
        }
        if (savedInstanceState == null) {
            val dlg = PermissionsFragment()
            dlg.permissionName = caller
            dlg.setListener(ResultCallback(this))
            dlg.show(supportFragmentManager, "EAPDF")
        }
    }
}
