/*
 * Drives an Android form page for certificate options. Its checkboxes show and hide containers and
 * fields, and the chosen values are copied into a CertificateSettings object taken from the
 * hosting activity. onCreateView binds every view and wires listeners that keep mutually exclusive
 * boxes apart and recompute the trust and lock states, then loads the stored settings on a fresh
 * start. Tapping one of three text fields opens EditCertificatesActivity, and selectedViewId
 * remembers which field was tapped so onActivityResult can route the returned values back to it.
 * validate checks required fields and key passwords, and saveSettings writes nothing unless
 * validate passes.
 */
package unnamed

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import it.valrevan.certutils.CertUtils
import it.valrevan.edit.EditCertificatesActivity
import it.valrevan.vpnclient.R

/**
 * As a CertificateFormPage, the host drives it through setChanged, isChanged, validate,
 * saveSettings and loadSettings. All lateinit view fields are usable only after onCreateView has
 * run, so calling those methods before that throws.
 */
class CertificateFormFragment2 : BaseFragment(), CertificateFormPage {
    private lateinit var subjectContainer: View
    private lateinit var issuerContainer: View
    private lateinit var encryptedContainer: View
    /**
     * Holds the id of the view last clicked through pickListener, and 0 before any pick.
     * onActivityResult compares it with the three picker field ids to decide which field receives
     * the result.
     */
    private var selectedViewId = 0
    /**
     * Set only through setChanged. While false, validate still returns its verdict but puts no
     * error text on any field.
     */
    private var showErrors = false
    private lateinit var emailCheck: CheckBox
    private lateinit var codeSigningCheck: CheckBox
    private lateinit var subjectCheck: CheckBox
    private lateinit var subjectText: TextView
    private lateinit var subjectHintText: TextView
    private lateinit var validityCheck: CheckBox
    private lateinit var validityDaysText: TextView
    private lateinit var pathCheck: CheckBox
    private lateinit var pathText: TextView
    private lateinit var passwordCheck: CheckBox
    private lateinit var passwordText: TextView
    private lateinit var trustCheck: CheckBox
    private lateinit var lockCheck: CheckBox
    private lateinit var lockPasswordText: TextView
    private lateinit var lockPinText: TextView
    private lateinit var lockSecretText: TextView
    private lateinit var lockSecretConfirmText: TextView
    private lateinit var sharedContainer: View
    private lateinit var importContainer: View
    private lateinit var keyContainer: View
    /**
     * Assigned in onCreateView only when the bundle is null. Because the instance is retained, a
     * recreated view reuses this same object without reloading it.
     */
    private lateinit var settings: CertificateSettings
    private lateinit var sharedCertCheck: CheckBox
    private lateinit var sharedCertText: TextView
    private lateinit var importCheck: CheckBox
    private lateinit var importText: TextView
    private lateinit var noneCheck: CheckBox
    private lateinit var serverAuthCheck: CheckBox
    private lateinit var clientAuthCheck: CheckBox
    /**
     * The two aliases hold the P02 value returned by the picker. saveSettings stores them as the
     * data of a CertificateEntry, while the matching text view holds only the name shown to the
     * user.
     */
    private var sharedCertAlias = ""
    private var importAlias = ""
    /**
     * pathAlias and keyFileData are filled only from picker results or loadSettings. keyFileData
     * is searched for "ENCRYPTED" and passed to CertUtils.decryptPrivateKey.
     */
    private var pathAlias = ""
    private var keyFileData = ""
    /**
     * One listener serves the shared, import and path text fields. It branches on the clicked view
     * id, and for each field it sends that field's current text and stored alias so the picker
     * opens with the present choice. An id matching none of the three starts the activity with no
     * extras.
     */
    private val pickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            val intent = Intent(activity, EditCertificatesActivity::class.java)
            selectedViewId = view.getId()
            if (selectedViewId != R.id.sstpSharedCertText) {
                if (selectedViewId != R.id.sstpPathText) {
                    if (selectedViewId == R.id.sstpImportText) {
                        intent.putExtra("P01", importText.getText().toString())
                        intent.putExtra("P02", importAlias)
                        intent.putExtra("P07", true)
                        intent.putExtra("P06", "T01")
                    }
                }
                else {
                    // Only the pathText pick sends P03 and P08. The P03 value that comes back is
                    // stored as keyFileData.
                    intent.putExtra("P01", pathText.getText().toString())
                    intent.putExtra("P02", pathAlias)
                    intent.putExtra("P07", true)
                    intent.putExtra("P03", keyFileData)
                    intent.putExtra("P08", true)
                    intent.putExtra("P06", "T01")
                }
            }
            else {
                intent.putExtra("P01", sharedCertText.getText().toString())
                intent.putExtra("P02", sharedCertAlias)
                intent.putExtra("P07", true)
                intent.putExtra("P06", "T01")
            }
            // Request code 1 is the only code onActivityResult acts on.
            startActivityForResult(intent, 1)
        }
    }

    init {
        // Keeps this fragment instance across configuration changes, so settings, the aliases and
        // keyFileData survive when onCreateView later receives a non-null bundle and skips
        // loadSettings.
        setRetainInstance(true)
    }

    // The trust option is unavailable when a subject hint or a key password is given
    private fun updateTrustCheck() {
        // Since && binds tighter than ||, the first test passes when no usage box is checked, or
        // subjectCheck is off, or the hint is empty. For example, serverAuth on, subject on and
        // hint "x" fail it and fall through to disabling. Passing it still disables trust when
        // both pathCheck and passwordCheck are on.
        if (!serverAuthCheck.isChecked() && !clientAuthCheck.isChecked() && !emailCheck.isChecked() && !codeSigningCheck.isChecked() || !subjectCheck.isChecked() || subjectHintText.getText().length <= 0) {
            if (!pathCheck.isChecked() || !passwordCheck.isChecked()) {
                trustCheck.setEnabled(true)
                return
            }
        }
        // Disabling also unchecks the box, so saveSettings then stores useCert as false.
        trustCheck.setEnabled(false)
        trustCheck.setChecked(false)
    }

    private fun updateEncryptionVisibility() {
        // The encrypted container appears only when the key text contains "ENCRYPTED". Otherwise
        // passwordCheck is cleared, so saveSettings stores no authValue and validate attempts no
        // decryption.
        if (keyFileData.length == 0 || !keyFileData.contains("ENCRYPTED")) {
            encryptedContainer.setVisibility(View.GONE)
            passwordCheck.setChecked(false)
        }
        else {
            encryptedContainer.setVisibility(View.VISIBLE)
        }
    }

    // The lock option needs API 23
    private fun updateLockVisibility() {
        // Below API 23 the method leaves every lock view untouched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        }
        else {
            // 0 is View.VISIBLE. The lock box is offered while either the issuer or the key
            // container shows, and hiding it also unchecks it, which fires the lock listener
            // again.
            if (issuerContainer.getVisibility() != 0 && keyContainer.getVisibility() != 0) {
                lockCheck.setVisibility(View.GONE)
                lockCheck.setChecked(false)
            }
            else {
                lockCheck.setVisibility(View.VISIBLE)
            }
            // lockPinText is only ever hidden here, never shown. The lock password field needs
            // both the encrypted and the issuer containers visible, and the two secret fields
            // follow keyContainer alone.
            if (lockCheck.isChecked()) {
                if (encryptedContainer.getVisibility() == 0 && issuerContainer.getVisibility() == 0) {
                    lockPasswordText.setVisibility(View.VISIBLE)
                }
                else {
                    lockPasswordText.setVisibility(View.GONE)
                }
                if (keyContainer.getVisibility() == 0) {
                    lockSecretText.setVisibility(View.VISIBLE)
                    lockSecretConfirmText.setVisibility(View.VISIBLE)
                }
                else {
                    lockSecretText.setVisibility(View.GONE)
                    lockSecretConfirmText.setVisibility(View.GONE)
                }
                // Together with the passwordCheck and subjectCheck listeners, which uncheck
                // lockCheck when checked, this keeps the lock option exclusive with both.
                // Unchecking them fires their listeners, which hide their own fields.
                passwordCheck.setChecked(false)
                subjectCheck.setChecked(false)
            }
            else {
                lockPasswordText.setVisibility(View.GONE)
                lockPinText.setVisibility(View.GONE)
                lockSecretText.setVisibility(View.GONE)
                lockSecretConfirmText.setVisibility(View.GONE)
            }
        }
    }

    override fun setChanged(changed: Boolean) {
        // Only switches error display in validate; it does not mark any setting as modified.
        showErrors = changed
    }

    override fun isChanged(): Boolean {
        return showErrors
    }

    /**
     * When validation fails, nothing is written and the earlier settings stay as they were.
     */
    override fun saveSettings() {
        if (validate()) {
            // Every optional value is reset to null and the CA list is emptied first, so an option
            // the user turned off leaves no stale value behind.
            settings.setCaCertificate(null)
            settings.setNoRoam(null)
            settings.setLastUser(null)
            settings.setServerName(null)
            settings.setUserCertificate(null)
            settings.setEncryptedPassword(null)
            settings.setAuthValue(null)
            settings.setLocalPort(null)
            settings.caCertificates.clear()
            if (sharedCertCheck.isChecked()) {
                // Only one shared entry is ever added, matching loadSettings, which reads back
                // only the first list entry.
                settings.addCaCert(CertUtils.CertificateEntry(sharedCertText.getText().toString(), sharedCertAlias))
            }
            if (importCheck.isChecked()) {
                settings.setCaCertificate(CertUtils.CertificateEntry(importText.getText().toString(), importAlias))
            }
            else if (noneCheck.isChecked()) {
                settings.setNoRoam(true)
            }
            // These four flags are copied straight from the four usage boxes, whatever state the
            // other options are in.
            settings.setAllowLan(serverAuthCheck.isChecked())
            settings.setAllowHotspot(clientAuthCheck.isChecked())
            settings.setAllowBluetooth(emailCheck.isChecked())
            settings.setKeepAlive(codeSigningCheck.isChecked())
            // Subject and validity values are stored only while at least one usage box is checked;
            // otherwise they stay null from the reset above.
            if (serverAuthCheck.isChecked() || clientAuthCheck.isChecked() || emailCheck.isChecked() || codeSigningCheck.isChecked()) {
                if (subjectCheck.isChecked()) {
                    settings.setLastUser(subjectText.getText().toString())
                    if (subjectHintText.getText().length > 0) {
                        settings.setServerName(subjectHintText.getText().toString())
                    }
                }
                if (validityCheck.isChecked()) {
                    // For example, "30" stores 30, while "0", "-5", "", "abc" or a number too
                    // large for Int all leave localPort null.
                    val integerOrNull = validityDaysText.getText().toString().toIntOrNull()
                    if (integerOrNull != null) {
                        val number = integerOrNull.toInt()
                        if (number > 0) {
                            settings.setLocalPort(number)
                        }
                    }
                }
            }
            if (pathCheck.isChecked()) {
                settings.setUserCertificate(CertUtils.CertificateEntry(pathText.getText().toString(), pathAlias))
                // The raw key text travels with the user certificate. authValue holds the key
                // password only when passwordCheck is on.
                settings.setEncryptedPassword(keyFileData)
                if (passwordCheck.isChecked()) {
                    settings.setAuthValue(passwordText.getText().toString())
                }
            }
            settings.setUseCert(trustCheck.isChecked())
            // Runs before the lock branch writes keyPassword, username and password, so those
            // writes land after whatever it does.
            settings.clearCredentials()
            if (lockCheck.isChecked()) {
                // A checked lock with all three lock fields hidden stores an empty string rather
                // than null. loadSettings treats any non-null encryptedKey as a checked lock.
                if (lockPasswordText.getVisibility() != 0 && lockPinText.getVisibility() != 0 && lockSecretText.getVisibility() != 0) {
                    settings.encryptedKey = ""
                }
                else {
                    if (lockPasswordText.getVisibility() == 0) {
                        settings.keyPassword = lockPasswordText.getText().toString()
                    }
                    // Both fields write keyPassword, so when both are visible the PIN value
                    // written second is the one kept.
                    if (lockPinText.getVisibility() == 0) {
                        settings.keyPassword = lockPinText.getText().toString()
                    }
                    if (lockSecretText.getVisibility() == 0) {
                        settings.username = lockSecretText.getText().toString()
                        settings.password = lockSecretConfirmText.getText().toString()
                    }
                }
            }
            else {
                // Null here is what makes loadSettings leave the lock box unchecked.
                settings.encryptedKey = null
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_sstp_certificates, group, false)
        sharedCertCheck = view.findViewById<CheckBox>(R.id.sstpSharedCertCheck)
        sharedCertText = view.findViewById<TextView>(R.id.sstpSharedCertText)
        importCheck = view.findViewById<CheckBox>(R.id.sstpImportCheck)
        importText = view.findViewById<TextView>(R.id.sstpImportText)
        noneCheck = view.findViewById<CheckBox>(R.id.sstpNoneCheck)
        serverAuthCheck = view.findViewById<CheckBox>(R.id.sstpServerAuthCheck)
        clientAuthCheck = view.findViewById<CheckBox>(R.id.sstpClientAuthCheck)
        emailCheck = view.findViewById<CheckBox>(R.id.sstpEmailCheck)
        codeSigningCheck = view.findViewById<CheckBox>(R.id.sstpCodeSigningCheck)
        subjectCheck = view.findViewById<CheckBox>(R.id.sstpSubjectCheck)
        subjectText = view.findViewById<TextView>(R.id.sstpSubjectText)
        subjectHintText = view.findViewById<TextView>(R.id.sstpSubjectHintText)
        validityCheck = view.findViewById<CheckBox>(R.id.sstpValidityCheck)
        validityDaysText = view.findViewById<TextView>(R.id.sstpValidityDaysText)
        pathCheck = view.findViewById<CheckBox>(R.id.sstpPathCheck)
        pathText = view.findViewById<TextView>(R.id.sstpPathText)
        passwordCheck = view.findViewById<CheckBox>(R.id.sstpPasswordCheck)
        passwordText = view.findViewById<TextView>(R.id.sstpPasswordText)
        trustCheck = view.findViewById<CheckBox>(R.id.sstpTrustCheck)
        lockCheck = view.findViewById<CheckBox>(R.id.sstpLockCheck)
        lockPasswordText = view.findViewById<TextView>(R.id.sstpLockPasswordText)
        lockPinText = view.findViewById<TextView>(R.id.sstpLockPinText)
        lockSecretText = view.findViewById<TextView>(R.id.sstpLockSecretText)
        lockSecretConfirmText = view.findViewById<TextView>(R.id.sstpLockSecretConfirmText)
        sharedContainer = view.findViewById<View>(R.id.sstpSharedContainer)
        importContainer = view.findViewById<View>(R.id.sstpImportContainer)
        keyContainer = view.findViewById<View>(R.id.sstpKeyContainer)
        subjectContainer = view.findViewById<View>(R.id.sstpSubjectContainer)
        issuerContainer = view.findViewById(R.id.sstpIssuerContainer)
        encryptedContainer = view.findViewById(R.id.sstpEncryptedContainer)
        // The shared and import boxes exclude each other. Checking either one unchecks the other
        // and disables noneCheck, while unchecking it hides its container and enables noneCheck
        // again.
        sharedCertCheck.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
                val enabled: Boolean
                val box: CheckBox
                if (checked) {
                    sharedContainer.setVisibility(View.VISIBLE)
                    importCheck.setChecked(false)
                    box = noneCheck
                    enabled = false
                }
                else {
                    sharedContainer.setVisibility(View.GONE)
                    box = noneCheck
                    enabled = true
                }
                box.setEnabled(enabled)
            }
        })
        sharedCertText.setOnClickListener(pickListener)
        importCheck.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
                val enabled: Boolean
                val box: CheckBox
                if (checked) {
                    importContainer.setVisibility(View.VISIBLE)
                    sharedCertCheck.setChecked(false)
                    box = noneCheck
                    enabled = false
                }
                else {
                    importContainer.setVisibility(View.GONE)
                    box = noneCheck
                    enabled = true
                }
                box.setEnabled(enabled)
            }
        })
        importText.setOnClickListener(pickListener)
        // Server, client and email behave alike. Checking one clears codeSigning and pathCheck and
        // shows keyContainer, and unchecking one hides keyContainer only when none of the other
        // three usage boxes remains checked.
        serverAuthCheck.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
                if (checked) {
                    codeSigningCheck.setChecked(false)
                    keyContainer.setVisibility(View.VISIBLE)
                    pathCheck.setChecked(false)
                }
                else if (!clientAuthCheck.isChecked() && !emailCheck.isChecked() && !codeSigningCheck.isChecked()) {
                    keyContainer.setVisibility(View.GONE)
                }
                updateTrustCheck()
                updateLockVisibility()
            }
        })
        clientAuthCheck.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
                if (checked) {
                    codeSigningCheck.setChecked(false)
                    keyContainer.setVisibility(View.VISIBLE)
                    pathCheck.setChecked(false)
                }
                else if (!serverAuthCheck.isChecked() && !emailCheck.isChecked() && !codeSigningCheck.isChecked()) {
                    keyContainer.setVisibility(View.GONE)
                }
                updateTrustCheck()
                updateLockVisibility()
            }
        })
        emailCheck.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
                if (checked) {
                    codeSigningCheck.setChecked(false)
                    keyContainer.setVisibility(View.VISIBLE)
                    pathCheck.setChecked(false)
                }
                else if (!serverAuthCheck.isChecked() && !clientAuthCheck.isChecked() && !codeSigningCheck.isChecked()) {
                    keyContainer.setVisibility(View.GONE)
                }
                updateTrustCheck()
                updateLockVisibility()
            }
        })
        codeSigningCheck.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
                // Code signing excludes the other three usage boxes. Their listeners run during
                // these calls but see codeSigningCheck already checked, so they leave keyContainer
                // as it is, and it is then shown here.
                if (checked) {
                    serverAuthCheck.setChecked(false)
                    clientAuthCheck.setChecked(false)
                    emailCheck.setChecked(false)
                    keyContainer.setVisibility(View.VISIBLE)
                    pathCheck.setChecked(false)
                }
                else if (!serverAuthCheck.isChecked() && !clientAuthCheck.isChecked() && !emailCheck.isChecked()) {
                    keyContainer.setVisibility(View.GONE)
                }
                updateTrustCheck()
                updateLockVisibility()
            }
        })
        subjectCheck.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
                // Checking subject unchecks lock, the reverse of updateLockVisibility clearing
                // subject whenever lock is on.
                if (checked) {
                    lockCheck.setChecked(false)
                    subjectContainer.setVisibility(View.VISIBLE)
                    VpnSettings.requestParentFocus(subjectContainer)
                }
                else {
                    subjectContainer.setVisibility(View.GONE)
                }
                updateTrustCheck()
            }
        })
        validityCheck.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
                // Validity and trust exclude each other: each unchecks the other when checked, and
                // unchecking either leaves the other alone.
                if (checked) {
                    trustCheck.setChecked(false)
                    validityDaysText.setVisibility(View.VISIBLE)
                    VpnSettings.requestParentFocus(validityDaysText)
                }
                else {
                    validityDaysText.setVisibility(View.GONE)
                }
            }
        })
        trustCheck.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
                if (checked) {
                    validityCheck.setChecked(false)
                }
            }
        })
        subjectHintText.setOnKeyListener(object : View.OnKeyListener {
            // The hint text feeds the trust rule, so trust is recomputed on each key event.
            // Returning false lets the text view still handle the key.
            override fun onKey(view: View?, keyCode: Int, keyEvent: KeyEvent?): Boolean {
                updateTrustCheck()
                return false
            }
        })
        pathCheck.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
                // The path option excludes all four usage boxes. Their listeners then each
                // recompute trust, lock and keyContainer as they are cleared.
                if (checked) {
                    issuerContainer.setVisibility(View.VISIBLE)
                    VpnSettings.requestParentFocus(issuerContainer)
                    serverAuthCheck.setChecked(false)
                    clientAuthCheck.setChecked(false)
                    emailCheck.setChecked(false)
                    codeSigningCheck.setChecked(false)
                }
                else {
                    issuerContainer.setVisibility(View.GONE)
                }
                updateTrustCheck()
                updateLockVisibility()
            }
        })
        pathText.setOnClickListener(pickListener)
        passwordCheck.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
                if (checked) {
                    lockCheck.setChecked(false)
                    passwordText.setVisibility(View.VISIBLE)
                    VpnSettings.requestParentFocus(passwordText)
                }
                else {
                    passwordText.setVisibility(View.GONE)
                }
                updateTrustCheck()
            }
        })
        // Without credential storage no lock listener is attached and the whole lock row is
        // hidden.
        if (DeviceFeatures.supportsCredentialStorage(activity)) {
            lockCheck.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
                    // Checking lock on a device that is not secured reverts the box. That revert
                    // re-enters this listener with checked false and runs updateLockVisibility,
                    // and then an error message is shown.
                    if (checked && !DeviceFeatures.isDeviceSecure(activity)) {
                        lockCheck.setChecked(false)
                        DialogUtils.showHostMessageResources(this@CertificateFormFragment2, R.string.error, R.string.workspace_error_device_secured_desc)
                    }
                    else {
                        updateLockVisibility()
                    }
                }
            })
        }
        else {
            view.findViewById<View>(R.id.sstpLockRow).setVisibility(View.GONE)
        }
        if (bundle == null) {
            // The activity must implement Envelope with a CertificateSettings body; otherwise the
            // !! throws here. With a non-null bundle, the retained fields are used as they are.
            settings = ((activity as? Envelope)!!.getBody() as? CertificateSettings)!!
            loadSettings()
        }
        // Runs on every creation, so a retained instance also gets its trust state recomputed
        // against the new views.
        updateTrustCheck()
        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // -1 is Activity.RESULT_OK, so a cancelled pick changes nothing. Missing extras become
        // empty strings.
        if (resultCode == -1 && requestCode == 1) {
            val certName = intent?.getStringExtra("P01") ?: ""
            val certData = intent?.getStringExtra("P02") ?: ""
            val keyData = intent?.getStringExtra("P03") ?: ""
            val fieldId = selectedViewId
            if (fieldId != R.id.sstpSharedCertText) {
                if (fieldId != R.id.sstpPathText) {
                    if (fieldId == R.id.sstpImportText) {
                        importText.setText(certName)
                        importText.setError(null)
                        importAlias = certData
                    }
                }
                else {
                    // The path field shows CertUtils.getDisplayName of the returned data when that
                    // is non-empty, and the returned name otherwise.
                    val displayName = CertUtils.getDisplayName(certData)
                    if (displayName.length > 0) {
                        pathText.setText(displayName)
                    }
                    else {
                        pathText.setText(certName)
                    }
                    pathText.setError(null)
                    pathAlias = certData
                    // Overwritten even when P03 is absent, in which case the empty string hides
                    // the encrypted container in the update that follows.
                    keyFileData = keyData
                }
            }
            else {
                sharedCertText.setText(certName)
                sharedCertText.setError(null)
                sharedCertAlias = certData
            }
            // A new pick can change keyFileData, and with it the encrypted, trust and lock
            // states.
            updateEncryptionVisibility()
            updateTrustCheck()
            updateLockVisibility()
        }
    }

    /**
     * Checks do not return early, so every failing field gets its error in one pass. Blank input
     * such as "   " counts as empty because of trim.
     */
    override fun validate(): Boolean {
        var valid = true
        if (sharedCertCheck.isChecked() && sharedCertText.getText().toString().trim().length == 0) {
            if (showErrors) {
                sharedCertText.setError(requireContext().getString(R.string.error_field_required))
            }
            valid = false
        }
        if (importCheck.isChecked() && importText.getText().toString().trim().length == 0) {
            if (showErrors) {
                importText.setError(requireContext().getString(R.string.error_field_required))
            }
            valid = false
        }
        // This required-subject check looks at serverAuth, clientAuth and email only.
        if ((serverAuthCheck.isChecked() || clientAuthCheck.isChecked() || emailCheck.isChecked())
            && subjectCheck.isChecked() && subjectText.getText().toString().trim().length == 0
        ) {
            if (showErrors) {
                subjectText.setError(requireContext().getString(R.string.error_field_required))
            }
            valid = false
        }
        if (pathCheck.isChecked()) {
            if (pathText.getText().toString().trim().length == 0) {
                if (showErrors) {
                    pathText.setError(requireContext().getString(R.string.error_field_required))
                }
                valid = false
            }
            if (passwordCheck.isChecked()) {
                var passwordValid = true
                try {
                    // A null result and a thrown exception are both treated as a wrong password.
                    if (CertUtils.decryptPrivateKey(keyFileData, passwordText.getText().toString()) == null) {
                        passwordValid = false
                    }
                }
                catch (exception: Exception) {
                    passwordValid = false
                }
                if (!passwordValid) {
                    valid = false
                    if (showErrors) {
                        passwordText.setError(requireContext().getString(R.string.error_password_incorrect))
                    }
                }
            }
        }
        // Only lock fields currently visible are checked. The lock password must also decrypt
        // keyFileData, the same way as the key password above.
        if (lockCheck.isChecked()) {
            if (lockPasswordText.getVisibility() == 0) {
                if (lockPasswordText.getText().toString().trim().length == 0) {
                    if (showErrors) {
                        lockPasswordText.setError(requireContext().getString(R.string.error_field_required))
                    }
                    valid = false
                }
                else if (CertUtils.decryptPrivateKey(keyFileData, lockPasswordText.getText().toString()) == null) {
                    if (showErrors) {
                        lockPasswordText.setError(requireContext().getString(R.string.error_password_incorrect))
                    }
                    valid = false
                }
            }
            if (lockSecretText.getVisibility() == 0 && lockSecretText.getText().toString().trim().length == 0) {
                if (showErrors) {
                    lockSecretText.setError(requireContext().getString(R.string.error_field_required))
                }
                valid = false
            }
            if (lockSecretConfirmText.getVisibility() == 0 && lockSecretConfirmText.getText().toString().trim().length == 0) {
                if (showErrors) {
                    lockSecretConfirmText.setError(requireContext().getString(R.string.error_field_required))
                }
                valid = false
            }
        }
        return valid
    }

    /**
     * Each setChecked here fires the listeners wired in onCreateView, so load order matters. For
     * instance, a stored lock set near the end runs updateLockVisibility, which clears
     * passwordCheck and subjectCheck that were restored earlier.
     */
    override fun loadSettings() {
        sharedCertCheck.setChecked(!settings.caCertificates.isEmpty())
        if (sharedCertCheck.isChecked()) {
            val entry = settings.caCertificates.get(0)
            sharedCertText.setText(entry.name)
            sharedCertAlias = entry.data
        }
        importCheck.setChecked(settings.getCaCertificate() != null)
        if (importCheck.isChecked()) {
            val entry = settings.getCaCertificate()!!
            importText.setText(entry.name)
            importAlias = entry.data
        }
        else {
            // Mirrors saveSettings: the none option is read only when no imported certificate
            // exists.
            noneCheck.setChecked(settings.getNoRoam() == true)
        }
        serverAuthCheck.setChecked(settings.getAllowLan() == true)
        clientAuthCheck.setChecked(settings.getAllowHotspot() == true)
        emailCheck.setChecked(settings.getAllowBluetooth() == true)
        codeSigningCheck.setChecked(settings.getKeepAlive() == true)
        // Subject counts as on if either the subject text or the hint was stored.
        subjectCheck.setChecked(settings.getLastUser() != null || settings.getServerName() != null)
        subjectText.setText(settings.getLastUser() ?: "")
        subjectHintText.setText(settings.getServerName() ?: "")
        val validityDays = settings.getLocalPort()
        // For example, a stored 30 checks the box and shows "30", while null or 0 leaves it
        // unchecked with the default "1".
        validityCheck.setChecked((validityDays ?: 0) > 0)
        validityDaysText.setText(if (validityCheck.isChecked()) settings.getLocalPort().toString() else "1")
        pathCheck.setChecked(settings.getUserCertificate() != null)
        if (pathCheck.isChecked()) {
            val entry = settings.getUserCertificate()!!
            pathText.setText(entry.name)
            pathAlias = entry.data
            // A missing stored key text becomes empty, which hides the encrypted container in the
            // update below.
            keyFileData = settings.getEncryptedPassword() ?: ""
            passwordCheck.setChecked(settings.getAuthValue() != null)
            passwordText.setText(settings.getAuthValue())
        }
        trustCheck.setChecked(settings.getUseCert() == true)
        // Lock values are restored only on a device that supports credential storage and is
        // secured. Otherwise the box is left unchecked, and the stored lock texts are not shown.
        if (DeviceFeatures.supportsCredentialStorage(activity)) {
            if (DeviceFeatures.isDeviceSecure(activity)) {
                lockCheck.setChecked(settings.getEncryptedKey() != null)
                lockPasswordText.setText(settings.keyPassword)
                lockSecretText.setText(settings.username)
                lockSecretConfirmText.setText(settings.password)
            }
            else {
                lockCheck.setChecked(false)
            }
        }
        else {
            lockCheck.setChecked(false)
            lockCheck.setVisibility(View.GONE)
        }
        // Runs after every box is set so the derived visibility, trust and lock states match the
        // loaded values.
        updateEncryptionVisibility()
        updateTrustCheck()
        updateLockVisibility()
    }

    companion object
}
