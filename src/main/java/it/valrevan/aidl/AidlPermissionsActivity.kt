/*
 * Lists the external apps that have a stored permission entry in VpnSettings, sorted by label, and
 * lets the user add, edit and delete them. onCreate reads the stored package-to-state pairs,
 * builds AppEntry rows and hands them to AppAdapter, whose hooks for added, changed and removed
 * items write to VpnSettings. Adding goes through the app picker, whose result opens the same
 * permission dialog used for editing. The dialog callback adds a row when its position is -1 and
 * replaces the row at that position otherwise. The add control is either a floating button or a
 * plain button, and scrolling, selection mode and removals hide or show whichever one was set up.
 */
package it.valrevan.aidl

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.util.Locale

import unnamed.BaseActivity
import unnamed.DialogListener
import unnamed.MessageDialog
import unnamed.PermissionsFragment
import unnamed.RecyclerAdapter
import unnamed.AppPickerDialog
import unnamed.VpnSettings

import it.valrevan.vpnclient.R

class AidlPermissionsActivity : BaseActivity() {

    /**
     * One row: package name and grant state, plus a label and icon looked up through
     * PackageManager at construction. If the lookup throws, for example for a package that is no
     * longer installed, the label stays the package name and the icon stays null, so the
     * constructor itself does not fail.
     */
    class AppEntry(context: Context, val packageName: String, var grantState: Int) : Comparable<AppEntry> {

        var label: String = packageName
        var icon: Drawable? = null

        init {
            try {
                val pm = context.packageManager
                val appinfo = pm.getApplicationInfo(packageName, 0)
                label = pm.getApplicationLabel(appinfo).toString()
                icon = pm.getApplicationIcon(appinfo)
            } catch (e: Exception) {
                label = packageName
            }
        }

        /**
         * Compares labels lowercased in the default locale, so "alpha" sorts before "Beta" even
         * though 'B' precedes 'a' in plain ordering; labels differing only in case compare as 0.
         */
        override fun compareTo(other: AppEntry): Int {
            return label.lowercase(Locale.getDefault()).compareTo(other.label.lowercase(Locale.getDefault()))
        }
    }

    /**
     * Row adapter whose edit hooks keep VpnSettings in step with the list.
     */
    inner class AppAdapter : RecyclerAdapter<AppEntry>() {
        private fun inflateViewHolder(parent: ViewGroup): AppViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.app_item, parent, false)
            return AppViewHolder(v)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return inflateViewHolder(parent)
        }

        /**
         * Stores the grant state under the package name; onItemChanged does the same, so adding
         * and editing both overwrite any stored value for that package.
         */
        override fun onItemAdded(item: AppEntry): Boolean {
            VpnSettings.setExternalAppInt(applicationContext, item.packageName, item.grantState)
            return true
        }

        override fun onItemChanged(item: AppEntry): Boolean {
            VpnSettings.setExternalAppInt(applicationContext, item.packageName, item.grantState)
            return true
        }

        /**
         * Both view holder factories use inflateViewHolder, so every row uses the app_item layout.
         */
        override fun createItemViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            return inflateViewHolder(parent)
        }

        /**
         * Removal deletes the stored entry instead of writing a state value.
         */
        override fun onItemRemoved(item: AppEntry): Boolean {
            VpnSettings.removeExternalAppPermission(applicationContext, item.packageName)
            return true
        }

        inner class AppViewHolder(itemView: View) : ItemViewHolder(itemView) {

            private val iconView: ImageView = itemView.findViewById(R.id.icon)
            private val labelView: TextView = itemView.findViewById(R.id.label)
            private val packageNameView: TextView = itemView.findViewById(R.id.package_name)
            private val stateView: TextView = itemView.findViewById(R.id.grant_state)

            override fun bind() {
                iconView.setImageDrawable(item.icon)
                labelView.text = item.label
                packageNameView.text = item.packageName
                // -1, 1 and 2 have their own labels, those of the permission dialog. Any other
                // stored value, 0 included, is shown as ask.
                val resId = when(item.grantState) {
                    -1 -> R.string.app_permission_deny
                    1 -> R.string.app_permission_own
                    2 -> R.string.app_permission_all
                    else -> R.string.aidl_grant_ask
                }
                stateView.setText(resId)
            }
        }

    }

    /**
     * Opens the edit dialog with the tapped entry and its real position, so a confirmed result
     * replaces that row.
     */
    class EntryClickListener(private val activity: AidlPermissionsActivity) : RecyclerAdapter.OnItemClickListener<AppEntry> {
        override fun onItemClick(value: AppEntry, position: Int) {
            showEditPermissionDialog(activity, value, position)
        }
    }

    /**
     * Position -1 marks an entry that is not in the list yet; any other value is the row to
     * replace. A result that was not confirmed with the positive button changes nothing.
     */
    class EditPermissionCallback(private val activity: AidlPermissionsActivity, private val position: Int) : DialogListener {

        override fun onResult(o: Any) {
            val dlg = o as PermissionsFragment
            if (dlg.isPositiveClicked() && position == -1) {
                activity.adapter.addItem(dlg.permissionInfo)
            }
            else if (dlg.isPositiveClicked()) {
                activity.adapter.setItem(position, dlg.permissionInfo)
            }
        }
    }

    /**
     * A cancelled picker does nothing; nothing is added until the permission dialog is also
     * confirmed.
     */
    class AddPackagesCallback(private val activity: AidlPermissionsActivity) : DialogListener {
        override fun onResult(o: Any) {
            val dlg = o as AppPickerDialog
            if (!dlg.isCancelled()) {
                // A newly picked package starts with grant state 1, so the edit dialog opens
                // showing the own-profiles option. It is passed position -1 so that a confirmed result is
                // added rather than replacing an entry.
                showEditPermissionDialog(activity, AppEntry(activity, dlg.selectedPackage, 1), -1)
            }
        }
    }

    /**
     * Selection mode with a delete action. The add control is hidden while the mode is open and
     * shown again when it ends, whether it ends through a confirmed delete or a dismissal.
     */
    class ActionModeCallback(private val activity: AidlPermissionsActivity) : ActionMode.Callback {

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.action_delete, menu)
            hideActionButtons(activity)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            // Returning false tells the framework that the menu was not updated here.
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            return when (item.itemId) {
                R.id.action_delete -> {
                    // Deletion waits for confirmation; the action mode stays open while the dialog
                    // is shown, and the click is reported as handled.
                    MessageDialog.newCancelableMessage(
                            activity.getString(R.string.delete_rule_title),
                            activity.getString(R.string.delete_rule_message),
                            DeleteConfirmCallback(mode)).show(activity.supportFragmentManager, "MDF")
                    true
                }
                else -> false
            }
        }

        override fun onDestroyActionMode(mode: ActionMode?) {
            showActionButtons(activity)
        }

        /**
         * On confirmation, removes the selected rows and finishes the mode, which leads to
         * onDestroyActionMode and brings the add control back.
         */
        inner class DeleteConfirmCallback(private val mode: ActionMode) : DialogListener {
            override fun onResult(o: Any) {
                val dlg = o as MessageDialog
                if (dlg.isPositiveClicked()) {
                    activity.adapter.deleteSelectedItems()
                    mode.finish()
                }
            }
        }
    }

    /**
     * Hides the add control when the list scrolls down and shows it when it scrolls up. Moves of 2
     * pixels or less either way are ignored, so dy = 3 hides, dy = -3 shows and dy = 2 changes
     * nothing.
     */
    class ScrollHideListener(private val activity: AidlPermissionsActivity) : RecyclerView.OnScrollListener() {

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val adapter = activity.adapter
            if (adapter.isActionModeActive()) {
                return // no auto-hide while in select mode
            }

            if (dy > 2) {
                hideActionButtons(activity)
            }
            else if (dy < -2) {
                showActionButtons(activity)
            }
        }
    }

    /**
     * Only one of fab and addButton is set in onCreate, depending on the settings; both are
     * nullable so the show and hide helpers can act on whichever exists.
     */
    private lateinit var adapter: AppAdapter
    private lateinit var recyclerView: RecyclerView
    private var fab: FloatingActionButton? = null
    private var addButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Locale and theme are applied before setContentView so that the layout is inflated with
        // them.
        VpnSettings.applyLocale(this)
        VpnSettings.applyTheme(this)

        val ab = supportActionBar
        ab?.setDisplayHomeAsUpEnabled(true)

        setContentView(R.layout.activity_permissions)

        recyclerView = findViewById(R.id.recycler_view)

        // The plain button is made visible only in this branch; otherwise the floating button is
        // shown instead.
        if (VpnSettings.isFloatingButtonsHidden(this)) {
            addButton = findViewById(R.id.add_button)
            addButton?.let {
                it.visibility = View.VISIBLE
                it.setOnClickListener { showAddPackagesDialog(this) }
            }
        }
        else {
            fab = findViewById(R.id.fab)
            fab?.let {
                it.show()
                it.setOnClickListener { showAddPackagesDialog(this) }
            }
        }

        adapter = AppAdapter()

        val llm = object : LinearLayoutManager(this) {
            override fun onItemsRemoved(recyclerView: RecyclerView, start: Int, count: Int) {
                super.onItemsRemoved(recyclerView, start, count)
                // When the first visible row is row 0 after a removal, the buttons are shown again.
                if (findFirstVisibleItemPosition() == 0) {
                    showActionButtons(this@AidlPermissionsActivity)
                }
            }
        }

        recyclerView.adapter = adapter
        recyclerView.layoutManager = llm
        recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL))
        recyclerView.addOnScrollListener(ScrollHideListener(this))

        adapter.setOnItemClickListener(EntryClickListener(this))
        adapter.attachToRecyclerView(recyclerView)
        adapter.enableActionMode(recyclerView, ActionModeCallback(this))

        // Each stored package becomes a row even if it is no longer installed, since AppEntry
        // falls back to the package name as its label.
        val packages = VpnSettings.getExternalAppPermissions(this)
        val fromPackages = ArrayList<AppEntry>()

        for ((packageName, value) in packages) {
            try {
                fromPackages.add(AppEntry(this, packageName, value))
            } catch (_: Exception) { }
        }

        // Sorted by AppEntry.compareTo, that is by lowercased label, before the list is handed to
        // the adapter.
        fromPackages.sort()

        adapter.setItems(fromPackages)
    }

    /**
     * The Up arrow in the action bar behaves like the back button; every other item goes to the
     * base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId != android.R.id.home) {
            super.onOptionsItemSelected(item)
        }
        else {
            onBackPressed()
            true
        }
    }

    companion object {

        /**
         * The picker is given the package names already listed in the adapter.
         */
        fun showAddPackagesDialog(activity: AidlPermissionsActivity) {
            val packages = activity.adapter.items.map { it.packageName }
            AppPickerDialog.newInstance(packages, AddPackagesCallback(activity)).show(activity.supportFragmentManager, "ALDF")
        }

        /**
         * The dialog receives the entry object itself, and the callback receives the position that
         * decides whether a confirmed result is added or replaces a row.
         */
        fun showEditPermissionDialog(activity: AidlPermissionsActivity, entry: AppEntry, position: Int) {
            val dlg = PermissionsFragment()
            dlg.permissionInfo = entry
            dlg.setListener(EditPermissionCallback(activity, position))
            dlg.show(activity.supportFragmentManager, "EAPDF")
        }

        /**
         * The null-safe calls mean only the control set up in onCreate is affected; the other one
         * stays untouched.
         */
        fun hideActionButtons(activity: AidlPermissionsActivity) {
            activity.fab?.hide()
            activity.addButton?.visibility = View.GONE
        }

        fun showActionButtons(activity: AidlPermissionsActivity) {
            activity.fab?.show()
            activity.addButton?.visibility = View.VISIBLE
        }
    }
}
