/*
 * Edits one VPN profile through a set of page fragments. On a single-pane screen the pages sit in
 * a ViewFlipper whose child 0 is the page list; on a two-pane screen the list and the selected
 * page are shown side by side. onCreate either finds the fragments that survived recreation or
 * builds them, then loads the profile from intent extras into a retained State fragment. State
 * carries the profile, the page to show and the credential hash across recreation. If the profile
 * has an encrypted key and fingerprint is available, the editor stays hidden until a fingerprint
 * dialog decrypts the credentials. Saving runs connect, then validateInput, an optional
 * fingerprint encryption, a name-clash prompt, and finally saveProfile, which writes every page
 * into the profile before applying it.
 */
package it.valrevan.openconnect

import android.app.Activity
import android.os.Build
import android.os.Bundle
import androidx.fragment.app.Fragment
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ViewFlipper
import it.valrevan.autoconnect.AutoConnectService
import it.valrevan.ondemand.OnDemandService
import it.valrevan.vpnclient.R
import javax.crypto.Cipher
import unnamed.AdvancedPage
import unnamed.CertSettings
import unnamed.CertificateFormFragment
import unnamed.CertificateFormPage
import unnamed.CertificatePage
import unnamed.ConnectionPage
import unnamed.CryptoPage
import unnamed.DeviceFeatures
import unnamed.DialogListener
import unnamed.DnsPage
import unnamed.Envelope
import unnamed.FingerprintDialogFragment
import unnamed.GeneralPage
import unnamed.MessageDialog
import unnamed.NotificationSettingsFragment
import unnamed.PagesFragment
import unnamed.ProfileManager.ProfileQueries
import unnamed.ProxyPage
import unnamed.RoutingPage
import unnamed.ShortcutSettingsFragment
import unnamed.VpnProfile2
import unnamed.DialogUtils.showMessage
import unnamed.VpnSettings.applyLocale
import unnamed.VpnSettings.applyTheme
import unnamed.VpnSettings.hideKeyboard

/**
 * Overrides getBody from Envelope to hand out the profile held in State. It also implements
 * PageSelectionListener, so taps in the page list arrive through onPageSelected.
 */
class EditActivity : Envelope(), PagesFragment.PageSelectionListener {
    /**
     * Read from R.bool.screen_embeds_pager. When true, back and home never move the flipper, and
     * validateInput jumps to a failing page through pagesFragment.selectPage instead of showPage.
     */
    private var twoPane: Boolean = false
    /**
     * Retained fragment that holds every value that must outlive recreation. onCreate creates it
     * or finds it again by TAG.
     */
    private lateinit var state: State
    private lateinit var pagesFragment: PagesFragment
    private lateinit var flipper: ViewFlipper
    private lateinit var nameEdit: EditText
    /**
     * Page whose edits are being tracked. It is null until showPage runs and again after
     * onBackPressed returns to the list; validateInput skips its own check while it is null.
     */
    private var currentPage: CertificateFormPage? = null
    /**
     * Each page is added to its own container once and found again by container id after
     * recreation. validateInput asks every page to validate, and syncFields asks every page to
     * saveSettings. Two pages are typed concretely so their enable field can be set.
     */
    private lateinit var connectionPage: CertificateFormPage
    private lateinit var authPage: CertificateFormPage
    private lateinit var certificatePage: CertificateFormPage
    private lateinit var advancedPage: AdvancedPage
    private lateinit var routingPage: RoutingPage
    private lateinit var dnsPage: CertificateFormPage
    private lateinit var proxyPage: CertificateFormPage
    private lateinit var keyPage: CertificateFormPage
    private lateinit var generalPage: CertificateFormPage
    private lateinit var cryptoPage: CertificateFormPage

    /**
     * Requires state to be set, which happens in onCreate on both paths.
     */
    override fun getBody(): VpnProfile2 =
        state.profile

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyLocale(this)
        applyTheme(this)
        twoPane = resources.getBoolean((R.bool.screen_embeds_pager))
        setContentView((R.layout.activity_edit))
        flipper = findViewById((R.id.flipper))
        nameEdit = findViewById((R.id.persistentName))

        // After recreation the fragment manager has already re-created every fragment added in the
        // else branch, so each one is looked up by id rather than built again. The !! makes a
        // missing fragment, or one of the wrong type, throw at once.
        if (savedInstanceState != null) {
            state = (supportFragmentManager.findFragmentByTag(TAG) as? State)!!
            pagesFragment = (supportFragmentManager.findFragmentById(R.id.pages) as? PagesFragment)!!
            connectionPage =
                    (supportFragmentManager.findFragmentById(R.id.connection) as? CertificateFormPage)!!
            authPage = (supportFragmentManager.findFragmentById(R.id.auth) as? CertificateFormPage)!!
            certificatePage =
                    (supportFragmentManager.findFragmentById(R.id.certificate) as? CertificateFormPage)!!
            advancedPage = (supportFragmentManager.findFragmentById(R.id.advanced) as? AdvancedPage)!!
            routingPage = (supportFragmentManager.findFragmentById(R.id.routing) as? RoutingPage)!!
            dnsPage = (supportFragmentManager.findFragmentById(R.id.dns) as? CertificateFormPage)!!
            proxyPage = (supportFragmentManager.findFragmentById(R.id.proxy) as? CertificateFormPage)!!
            keyPage = (supportFragmentManager.findFragmentById(R.id.key) as? CertificateFormPage)!!
            generalPage = (supportFragmentManager.findFragmentById(R.id.general) as? CertificateFormPage)!!
            cryptoPage = (supportFragmentManager.findFragmentById(R.id.crypto) as? CertificateFormPage)!!
        } else {
            state = State()
            pagesFragment = PagesFragment()
            // The page list is given FLAG_KEYED before it is added.
            pagesFragment.profileFlag = VpnProfile2.ProfileFlag.FLAG_KEYED
            connectionPage = ConnectionPage()
            authPage = CertificateFormFragment()
            certificatePage = CertificatePage()
            advancedPage = AdvancedPage()
            // Both of these pages start with enable set to false, before they are added.
            advancedPage.enable = false
            routingPage = RoutingPage()
            routingPage.enable = false
            dnsPage = DnsPage()
            proxyPage = ProxyPage()
            keyPage = ShortcutSettingsFragment()
            generalPage = GeneralPage()
            // On API 26 (O) and above the crypto slot gets CryptoPage; below it gets
            // NotificationSettingsFragment. Either one fills R.id.crypto and answers to page index
            // 11.
            cryptoPage = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                CryptoPage()
            else
                NotificationSettingsFragment()

            // One transaction adds State under TAG, without a container, and each page into its
            // container. The casts require every page object to be a Fragment.
            supportFragmentManager
                    .beginTransaction()
                    .add(state, TAG)
                    .add(R.id.pages, pagesFragment)
                    .add(R.id.connection, (connectionPage as? Fragment)!!)
                    .add(R.id.auth, (authPage as? Fragment)!!)
                    .add(R.id.certificate, (certificatePage as? Fragment)!!)
                    .add(R.id.advanced, (advancedPage as? Fragment)!!)
                    .add(R.id.routing, (routingPage as? Fragment)!!)
                    .add(R.id.dns, (dnsPage as? Fragment)!!)
                    .add(R.id.proxy, (proxyPage as? Fragment)!!)
                    .add(R.id.key, (keyPage as? Fragment)!!)
                    .add(R.id.general, (generalPage as? Fragment)!!)
                    .add(R.id.crypto, (cryptoPage as? Fragment)!!)
                    .commit()

            val intent = intent
            // The profile comes from one of two extras. P01 is a uuid looked up through
            // ProfileQueries.findByUuid, and P02 carries a serialized CertSettings directly.
            if (intent.hasExtra("P01")) {
                val profileName = intent.getStringExtra("P01")
                state.profile = (ProfileQueries.findByUuid(profileName) as? CertSettings)!!
                // Edits go to the value returned by parentCopy, not to the instance that
                // findByUuid returned.
                state.profile = (state.profile.parentCopy as? CertSettings)!!
            } else if (intent.hasExtra("P02")) {
                state.profile =
                        (intent.getSerializableExtra("P02") as? CertSettings)!!
            }

            nameEdit.setText(state.profile.name)
            // P04 is the starting page index, or -1 when the extra is absent. A non-negative value
            // sets restoredFromPage, so pressing back on that page closes the activity instead of
            // returning to the list.
            state.pendingPage = intent.getIntExtra("P04", -1)
            if (state.pendingPage >= 0) state.restoredFromPage = true

            // check profile encrypted credentials
            state.password = ""
            // state.password was just reset, and it gets the credential hash only if decryption
            // below succeeds. connect later compares the current hash with it to decide whether a
            // new encryption is needed.
            if (state.profile.encryptedKey != null && DeviceFeatures.isFingerprintAvailable(this)) {
                // hide the editor until the user authenticates
                findViewById<View>(R.id.edit_content).visibility = View.INVISIBLE
                // then show fingerprint authentication dialog
                try {
                    // The dialog receives a cipher in DECRYPT_MODE. Its listener runs when the
                    // dialog reports back. If the user is not authenticated, finish closes the
                    // editor with nothing saved.
                    val dialog = FingerprintDialogFragment.newInstance(
                            getString(R.string.fp_encrypted_key), state.profile.buildCipher(Cipher.DECRYPT_MODE),
                            object : DialogListener {
                                override fun onResult(data: Any?) {
                                    val fragment = data as FingerprintDialogFragment?
                                    if (fragment!!.isAuthenticated) {
                                        // show the editor again
                                        findViewById<View>(R.id.edit_content).visibility = View.VISIBLE
                                        // decrypt profile password
                                        try {
                                            val cipher = fragment.cipher
                                            if (cipher != null) {
                                                state.profile.decryptCredentials(cipher)
                                                // The hash is recorded right after decrypting, so
                                                // connect asks for the fingerprint again only if the
                                                // credentials change. authPage is then reloaded from
                                                // the now decrypted profile.
                                                state.password = state.profile.fingerprintHash
                                                authPage.loadSettings()
                                            }
                                        } catch (ex: Exception) {
                                            var message = ex.message
                                            // Appends the cause on its own line when there is one,
                                            // giving "Error:", then the message, then the cause.
                                            // The same format is used in every catch block here.
                                            if (ex.cause != null) message = String.format("Error:\n%s\n%s", message, ex.cause.toString())
                                            showMessage(this@EditActivity, getString(R.string.app_name),
                                                    getString(R.string.error_message, message))
                                        }

                                    } else {
                                        // finish session
                                        finish()
                                    }
                                }
                            })
                    dialog.show(supportFragmentManager, "FAD")
                } catch (ex: Exception) {
                    // no dialog to authenticate in: show the editor again, with the credentials
                    // still encrypted
                    findViewById<View>(R.id.edit_content).visibility = View.VISIBLE
                    var message = ex.message
                    if (ex.cause != null) message = String.format("Error:\n%s\n%s", message, ex.cause.toString())
                    showMessage(this, getString(R.string.app_name),
                            getString(R.string.error_message, message))
                }

            }
        }

        // Runs on both the new and the restored path, keeping the soft keyboard hidden when the
        // window gains focus.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_edit, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // On a single-pane page, home acts as back. It is consumed without any action in
                // two-pane mode or on the list.
                if (!twoPane && flipper.displayedChild != 0) onBackPressed()
                return true
            }
            R.id.action_save -> {
                // Saving may pause on a dialog, so connect can return before anything is stored.
                connect()
                return true
            }
            R.id.action_cancel -> {
                // Closes without calling setResult, so the caller gets the default cancelled
                // result.
                finish()
                return true
            }
        }
        return false
    }

    override fun onStart() {
        super.onStart()

        // onStart runs every time the activity becomes visible, so it restores whichever page
        // state.pendingPage names. In two-pane mode, -1 (the list) is replaced by page 0 so that a
        // page is always selected.
        if (twoPane) {
            if (state.pendingPage == -1) state.pendingPage = 0
            pagesFragment.selectPage(state.pendingPage)

            flipper.setInAnimation(this, (R.anim.side_in_right_emb))
            flipper.setOutAnimation(this, (R.anim.side_out_left_emb))
        } else {
            // switch to designated page
            flipper.setInAnimation(null)
            flipper.setOutAnimation(null)
            if (state.pendingPage != -1) showPage(state.pendingPage)

            flipper.setInAnimation(this, (R.anim.push_in_top))
            flipper.setOutAnimation(this, (R.anim.push_out_bottom))
        }

        // P03 requests an automatic save. The extra is removed first so a later onStart does not
        // save again, and the name field is reset from the profile before connect runs.
        if (intent.getBooleanExtra("P03", false)) {
            intent.removeExtra("P03")
            nameEdit.setText(state.profile.name)
            connect()
        }
    }

    /**
     * Stores the index in state.pendingPage so onStart can restore it. Only the shown page keeps
     * its changed flag, so the isChanged check in validateInput applies only to that page. Page
     * index and flipper child differ past 2: index 7 gives child 6, and index 11 gives child 10.
     * Child 0 is the list.
     */
    private fun showPage(index: Int) {
        state.pendingPage = index

        connectionPage.setChanged(false)
        authPage.setChanged(false)
        certificatePage.setChanged(false)
        advancedPage.setChanged(false)
        routingPage.setChanged(false)
        dnsPage.setChanged(false)
        proxyPage.setChanged(false)
        keyPage.setChanged(false)
        cryptoPage.setChanged(false)
        generalPage.setChanged(false)

        when (index) {
            0 -> {
                currentPage = connectionPage
                flipper.displayedChild = 1
            }
            1 -> {
                currentPage = authPage
                flipper.displayedChild = 2
            }
            3 -> {
                currentPage = certificatePage
                // The certificate page writes its fields into the profile and reads them back each
                // time it is opened.
                certificatePage.saveSettings()
                certificatePage.loadSettings()
                flipper.displayedChild = 3
            }
            4 -> {
                currentPage = advancedPage
                flipper.displayedChild = 4
            }
            5 -> {
                currentPage = routingPage
                flipper.displayedChild = 5
            }
            7 -> {
                currentPage = dnsPage
                flipper.displayedChild = 6
            }
            8 -> {
                currentPage = proxyPage
                flipper.displayedChild = 7
            }
            9 -> {
                currentPage = keyPage
                flipper.displayedChild = 8
            }
            10 -> {
                currentPage = generalPage
                flipper.displayedChild = 9
            }
            11 -> {
                currentPage = cryptoPage
                flipper.displayedChild = 10
            }
        }

        currentPage!!.setChanged(true)
        // pendingUpdate is set by validateInput when a page that is not shown fails. Validating on
        // arrival shows that page's errors; clearing the flag keeps later visits from validating
        // again.
        if (state.pendingUpdate) {
            currentPage!!.validate()
            state.pendingUpdate = false
        }

        // Single-pane pages show the up arrow, and onBackPressed hides it again on the list.
        if (!twoPane) {
            val bar = supportActionBar
            bar?.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onPageSelected(index: Int) {
        hideKeyboard(this)
        showPage(index)
    }

    /**
     * Checks run in this order: the name when it is visible, the current page if it changed, the
     * name when it is hidden, then every other page in list order. The first failure stops the
     * checks and returns false. Example: on the DNS page with a valid form but an invalid
     * connection page, pendingUpdate is set and showPage(0) opens the connection page, which
     * validates itself there so its errors are visible.
     */
    private fun validateInput(): Boolean {
        // The name field is visible in two-pane mode or while the list (child 0) is shown.
        if (twoPane || flipper.displayedChild == 0) {
            // validate name
            nameEdit.error = null
            val name = nameEdit.text.toString()
            if (name.trim().isEmpty()) {
                nameEdit.error = resources.getString(R.string.error_field_required)
                return false
            }
        }

        // validate current page
        if (currentPage != null) {
            if (currentPage!!.isChanged) {
                if (!currentPage!!.validate()) return false
            }
        }

        if (!twoPane && flipper.displayedChild != 0) {
            // validate name
            val name = nameEdit.text.toString()
            if (name.trim().isEmpty()) {
                // the list is shown even when the activity was opened on a page
                state.restoredFromPage = false
                onBackPressed()
                nameEdit.error = resources.getString(R.string.error_field_required)
                return false
            }
        }

        // validate other previously visited pages
        if (connectionPage !== currentPage && !connectionPage.validate()) {
            state.pendingUpdate = true
            if (twoPane) pagesFragment.selectPage(0)
            else showPage(0)

            return false
        }
        if (authPage !== currentPage && !authPage.validate()) {
            state.pendingUpdate = true
            if (twoPane) pagesFragment.selectPage(1)
            else showPage(1)

            return false
        }
        if (certificatePage !== currentPage && !certificatePage.validate()) {
            state.pendingUpdate = true
            if (twoPane) pagesFragment.selectPage(3)
            else showPage(3)

            return false
        }
        if (advancedPage !== currentPage && !advancedPage.validate()) {
            state.pendingUpdate = true
            if (twoPane) pagesFragment.selectPage(4)
            else showPage(4)

            return false
        }
        if (routingPage !== currentPage && !routingPage.validate()) {
            state.pendingUpdate = true
            if (twoPane) pagesFragment.selectPage(5)
            else showPage(5)

            return false
        }
        if (dnsPage !== currentPage && !dnsPage.validate()) {
            state.pendingUpdate = true
            if (twoPane) pagesFragment.selectPage(7)
            else showPage(7)

            return false
        }
        if (proxyPage !== currentPage && !proxyPage.validate()) {
            state.pendingUpdate = true
            if (twoPane) pagesFragment.selectPage(8)
            else showPage(8)

            return false
        }
        if (keyPage !== currentPage && !keyPage.validate()) {
            state.pendingUpdate = true
            if (twoPane) pagesFragment.selectPage(9)
            else showPage(9)

            return false
        }
        if (generalPage !== currentPage && !generalPage.validate()) {
            state.pendingUpdate = true
            if (twoPane) pagesFragment.selectPage(10)
            else showPage(10)

            return false
        }
        if (cryptoPage !== currentPage && !cryptoPage.validate()) {
            state.pendingUpdate = true
            if (twoPane) pagesFragment.selectPage(11)
            else showPage(11)

            return false
        }

        // Reached only when the name and every page pass.
        return true
    }

    /**
     * Saving continues either directly or from a dialog callback. The fingerprint callback comes
     * back here once the credentials are encrypted; the overwrite callback calls saveProfile()
     * itself, or skips it.
     */
    private fun connect() {
        // Each entry, including the re-entry from the fingerprint callback, validates all input
        // again.
        if (!validateInput()) return

        // ask for fingerprint authentication to encrypt changed credentials
        if (DeviceFeatures.isFingerprintAvailable(this)) {
            // update credentials
            authPage.saveSettings()

            val password = state.profile.fingerprintHash
            // Encryption is asked for when there is a non-empty hash and either it differs from
            // the one recorded at decryption, or the profile has an encryptedKey that is empty.
            // Example: after the password is edited, the hash no longer matches state.password, so
            // the dialog opens; if nothing was edited after decrypting, it matches and the save
            // goes on.
            if (password.isNotEmpty() && (password != state.password || state.profile.encryptedKey != null &&
                    state.profile.encryptedKey!!.isEmpty())) {
                try {
                    // The dialog receives a cipher in ENCRYPT_MODE. If the user is not
                    // authenticated, the callback does nothing and the editor stays open.
                    val dialog = FingerprintDialogFragment.newInstance(
                            getString(R.string.fp_new_password), state.profile.buildCipher(Cipher.ENCRYPT_MODE),
                            object : DialogListener {
                                override fun onResult(data: Any?) {
                                    val fragment = data as FingerprintDialogFragment?
                                    if (fragment!!.isAuthenticated) {
                                        // encrypt profile password
                                        try {
                                            val cipher = fragment.cipher
                                            if (cipher != null) {
                                                state.profile.encryptCredentials(cipher)
                                            }
                                        } catch (ex: Exception) {
                                            var message = ex.message
                                            if (ex.cause != null) message = String.format("Error:\n%s\n%s", message, ex.cause.toString())
                                            showMessage(this@EditActivity, getString(R.string.app_name),
                                                    getString(R.string.error_message, message))
                                        }

                                        // This runs even when encryption threw, after the error
                                        // dialog is shown. A failed authentication saves nothing.
                                        // With the hash of the credentials taken, the fingerprint is
                                        // not asked again and the name check below still runs.
                                        state.password = state.profile.fingerprintHash
                                        connect()
                                    }
                                }
                            })
                    dialog.show(supportFragmentManager, "FAD")
                } catch (ex: Exception) {
                    var message = ex.message
                    if (ex.cause != null) message = String.format("Error:\n%s\n%s", message, ex.cause.toString())
                    showMessage(this, getString(R.string.app_name),
                            getString(R.string.error_message, message))
                }

                // The rest is left to the dialog callback.
                return
            }
        }

        // Only a profile with the typed name and a different uuid counts as a clash, so matching
        // the profile's own entry passes. The first clash found opens a confirm dialog;
        // saveProfile runs only on the positive button, otherwise the editor stays open.
        for (p in ProfileQueries.getProfileList()) {
            if (p.name == nameEdit.text.toString()) {
                if (p.uuid != state.profile.uuid) {
                    // ask before replacing the configuration saved under the same name
                    val dialog = MessageDialog.newCancelableMessage(getString(R.string.warning),
                            getString(R.string.over_warn_desc, p.name),
                            object : DialogListener {
                                override fun onResult(data: Any?) {
                                    val dialog = data as MessageDialog?
                                    if (dialog!!.isPositiveClicked) {
                                        saveProfile()
                                    }
                                }
                            })
                    dialog.show(supportFragmentManager, "MDF")
                    return
                }
            }
        }

        saveProfile()
    }

    /**
     * Saves current profile.
     */
    private fun saveProfile() {
        // Runs first so state.profile.name matches the name field before the duplicate search
        // below.
        syncFields()

        // look for another profile with the same name
        for (p in ProfileQueries.getProfileList()) {
            val sameUuid = p.uuid == state.profile.uuid
            // Only the first profile found with the same name under another uuid is deleted; break
            // ends the search.
            if (!sameUuid && p.name == state.profile.name) {
                // cancel duplicate entries with same name under other uuid
                p.deleteAndClean(this)
                break
            }
        }

        // The calls keep this order: credentials are cleared, the profile is applied, then both
        // service launchers start with this activity as context.
        state.profile.clearCredentials()

        state.profile.applyToSystem(this)

        AutoConnectService.ServiceLauncher.start(this)

        OnDemandService.ServiceLauncher.start(this)

        // The result is set before any reconnect prompt, so the caller sees success whatever the
        // user answers.
        setResult(Activity.RESULT_OK)

        // When the profile's listener reports a connection, the activity stays open until the
        // dialog is answered. finish runs in the callback for both answers, and reconnect runs
        // only on the positive one.
        if (state.profile.stateListener.isConnected) {
            // ask user whether to reconnect to VPN
            val dialog = MessageDialog.newCancelableMessage(getString(R.string.confirm),
                    getString(R.string.restart_confirm, state.profile.name),
                    object : DialogListener {
                        override fun onResult(data: Any?) {
                            val dialog = data as MessageDialog?
                            if (dialog!!.isPositiveClicked) {
                                state.profile.reconnect(this@EditActivity, "Reconfigure request by user")
                            }
                            finish()
                        }
                    })
            dialog.show(supportFragmentManager, "MDF")

            return
        }

        finish()
    }

    /**
     * Copies the name field, then every page's settings, into state.profile, whether or not the
     * page was ever shown.
     */
    private fun syncFields() {
        // update profile name
        state.profile.name = nameEdit.text.toString()

        // update profile connection settings
        connectionPage.saveSettings()

        // update auth credentials
        authPage.saveSettings()

        // update certificate entry
        certificatePage.saveSettings()

        // update advanced settings
        advancedPage.saveSettings()

        // update routing settings
        routingPage.saveSettings()

        // update DNS settings
        dnsPage.saveSettings()

        // update proxy settings
        proxyPage.saveSettings()

        // update authentication key
        keyPage.saveSettings()

        // update general settings
        generalPage.saveSettings()

        // update cryptographic settings
        cryptoPage.saveSettings()
    }

    override fun onBackPressed() {
        // Leaves the activity in two-pane mode, on the list, or when the activity was opened
        // straight onto a page. Otherwise it returns to the list.
        if (twoPane || flipper.displayedChild == 0 || state.restoredFromPage) {
            super.onBackPressed()
            return
        }

        // hide keyboard
        hideKeyboard(this)

        // stop editing current page
        currentPage!!.setChanged(false)
        currentPage = null

        // return to the page list, and stay on it when the activity starts again
        state.pendingPage = -1
        // The reverse slide is used only for this switch to child 0.
        flipper.setInAnimation(this, (R.anim.side_in_left))
        flipper.setOutAnimation(this, (R.anim.side_out_right))
        flipper.displayedChild = 0

        // restore the forward animations
        flipper.setInAnimation(this, (R.anim.push_in_top))
        flipper.setOutAnimation(this, (R.anim.push_out_bottom))

        val bar = supportActionBar
        bar?.setDisplayHomeAsUpEnabled(false)
    }

    /**
     * retainInstance keeps this same object across configuration changes, so the edited profile,
     * flags and hash survive while the page fragments are rebuilt. onCreate finds it by TAG.
     */
    class State : Fragment() {
        lateinit var profile: CertSettings
        var pendingUpdate: Boolean = false
        /**
         * Overwritten in onCreate from P04. A value of -1 means the list is showing, and any other
         * value is a page index for showPage.
         */
        var pendingPage: Int = 0
        /**
         * True while the activity was opened straight onto a page. onBackPressed then closes the
         * activity, and validateInput clears it before sending the user back to the list.
         */
        var restoredFromPage: Boolean = false
        /**
         * Holds the credential hash recorded after decryption or encryption. connect compares the
         * current hash with it.
         */
        var password: String = ""

        init {
            retainInstance = true
        }
    }

    companion object {
        /**
         * The class name serves as the key under which State is added and found again.
         */
        private val TAG = EditActivity::class.java.name
    }
}
