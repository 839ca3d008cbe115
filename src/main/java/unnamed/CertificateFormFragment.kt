package unnamed

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import it.valrevan.certutils.CertUtils
import it.valrevan.vpnclient.R
import it.valrevan.edit.EditCertificatesActivity

class CertificateFormFragment : BaseFragment(), CertificateFormPage {
    private var templateSpinner: Spinner? = null
    private var modeSpinner: Spinner? = null
    private var subjectText: TextView? = null
    private var subjectCheck: CheckBox? = null
    private var issuerText: TextView? = null
    private var issuerCheck: CheckBox? = null
    private var selfSignedCheck: CheckBox? = null
    private var pathText: TextView? = null
    private var keyFileData: String = ""
    private var passwordCheck: CheckBox? = null
    private var passwordText: TextView? = null
    private var privateKeyCheck: CheckBox? = null
    private var privateKeyText: TextView? = null
    private var privateKeyPassword: TextView? = null
    private var validityCheck: CheckBox? = null
    private var validityText: TextView? = null
    private var defaultCheck: CheckBox? = null
    private var protectionCheck: CheckBox? = null
    private var wrapPasswordText: TextView? = null
    private var wrapAliasText: TextView? = null
    private var wrapSubjectText: TextView? = null
    private var wrapIssuerText: TextView? = null
    private var generateSection: View? = null
    private var importSection: View? = null
    private var subjectSection: View? = null
    private var issuerSection: View? = null
    private var passwordRow: View? = null
    private var privateKeyRow: View? = null
    private var templateRow: View? = null
    private var subjectValue: String = ""
    private var issuerValue: String = ""
    private var pathValue: String = ""
    private var selectedButtonId: Int = 0
    private var settings: CertSettings? = null
    private var showErrors: Boolean = false
    private var fieldCache: HashMap<*, *>? = null
    private var spinnerAdapter: ArrayAdapter<TemplateItem>? = null

    private val clickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            val intent = Intent(activity, EditCertificatesActivity::class.java)
            // All three fields share request code 1, so the id of the clicked view is kept here
            // and used in onActivityResult to decide which field gets the result.
            selectedButtonId = v!!.id
            when (selectedButtonId) {
                R.id.subjectText -> {
                    intent.putExtra("P01", subjectText!!.text.toString())
                    intent.putExtra("P02", subjectValue)
                    intent.putExtra("P07", true)
                    intent.putExtra("P06", "T01")
                }
                R.id.issuerText -> {
                    intent.putExtra("P01", issuerText!!.text.toString())
                    intent.putExtra("P02", issuerValue)
                    intent.putExtra("P07", true)
                    intent.putExtra("P06", "T01")
                }
                R.id.pathText -> {
                    intent.putExtra("P01", pathText!!.text.toString())
                    intent.putExtra("P02", pathValue)
                    intent.putExtra("P07", true)
                    intent.putExtra("P03", keyFileData)
                    intent.putExtra("P08", true)
                    intent.putExtra("P06", "T01")
                }
            }
            // onActivityResult acts only on request code 1 with RESULT_OK; any other result is
            // ignored.
            startActivityForResult(intent, 1)
        }
    }

    init {
        setRetainInstance(true)
    }

    private fun updatePasswordRow() {
        // The password row is shown only when the key file text contains "ENCRYPTED". Hiding it
        // also unchecks the password option, so saveSettings stores no key password for a plain
        // key.
        if (keyFileData.isNotEmpty() && keyFileData.contains("ENCRYPTED")) {
            passwordRow!!.visibility = View.VISIBLE
        } else {
            passwordRow!!.visibility = View.GONE
            passwordCheck!!.isChecked = false
        }
    }

    private fun updateProtectionViews() {
        // Below API 23 this returns before touching any view, so the protection and wrap fields
        // keep their current visibility.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }
        // Protection is offered only when generate or import is visible. Hiding it also unchecks
        // it, so it cannot stay checked while unseen.
        if (generateSection!!.visibility == View.VISIBLE || importSection!!.visibility == View.VISIBLE) {
            protectionCheck!!.visibility = View.VISIBLE
        } else {
            protectionCheck!!.visibility = View.GONE
            protectionCheck!!.isChecked = false
        }

        // When protection is on, the wrap password appears only for an encrypted key in import
        // mode, and the wrap subject and issuer only in generate mode. The key password and
        // private key options are cleared because their own listeners clear protection, so the two
        // choices never stay checked together.
        if (protectionCheck!!.isChecked) {
            if (passwordRow!!.visibility == View.VISIBLE && importSection!!.visibility == View.VISIBLE) {
                wrapPasswordText!!.visibility = View.VISIBLE
            } else {
                wrapPasswordText!!.visibility = View.GONE
            }

            if (generateSection!!.visibility == View.VISIBLE) {
                wrapSubjectText!!.visibility = View.VISIBLE
                wrapIssuerText!!.visibility = View.VISIBLE
            } else {
                wrapSubjectText!!.visibility = View.GONE
                wrapIssuerText!!.visibility = View.GONE
            }

            passwordCheck!!.isChecked = false
            privateKeyCheck!!.isChecked = false
        } else {
            wrapPasswordText!!.visibility = View.GONE
            wrapAliasText!!.visibility = View.GONE
            wrapSubjectText!!.visibility = View.GONE
            wrapIssuerText!!.visibility = View.GONE
        }
    }

    // Mode positions: 0 = generate, 1 = import, 2 = generate and import
    private fun updateSectionMode(mode: Int) {
        when (mode) {
            0 -> {
                generateSection!!.visibility = View.VISIBLE
                importSection!!.visibility = View.GONE
            }
            1 -> {
                generateSection!!.visibility = View.GONE
                importSection!!.visibility = View.VISIBLE
            }
            2 -> {
                generateSection!!.visibility = View.VISIBLE
                importSection!!.visibility = View.VISIBLE
            }
        }
    }

    override fun setChanged(value: Boolean) {
        showErrors = value
    }

    override fun isChanged(): Boolean {
        return showErrors
    }

    override fun saveSettings() {
        // An invalid form saves nothing, and the settings keep their previous values.
        if (validate() == false) return
        // Every optional value is reset first, so a value from a mode or option that is no longer
        // selected is not kept. Only the branches below set values again.
        settings!!.setIssuer(null)
        settings!!.setSelfSigned(null)
        settings!!.setCertFile(null)
        settings!!.setKeyFileData(null)
        settings!!.setKeyPassword(null)
        settings!!.setPrivateKey(null)
        settings!!.setPrivateKeyPassword(null)
        settings!!.setTemplateName(null)
        settings!!.setValidity(null)
        settings!!.subjects.clear()
        if (subjectCheck!!.isChecked) {
            settings!!.addSubject(CertUtils.CertificateEntry(subjectText!!.text.toString(), subjectValue))
        }
        // Issuer takes precedence over self-signed. When neither is checked, selfSigned stays null
        // rather than false.
        if (issuerCheck!!.isChecked) {
            settings!!.setIssuer(CertUtils.CertificateEntry(issuerText!!.text.toString(), issuerValue))
        } else if (selfSignedCheck!!.isChecked) {
            settings!!.setSelfSigned(true)
        }

        val mode = modeSpinner!!.selectedItemPosition
        settings!!.setMode(mode)

        // Modes 1 and 2 include import. Modes 0 and 2, checked below, include generate.
        if (mode == 1 || mode == 2) {
            settings!!.setCertFile(CertUtils.CertificateEntry(pathText!!.text.toString(), pathValue))
            settings!!.setKeyFileData(keyFileData)
            if (passwordCheck!!.isChecked) {
                settings!!.setKeyPassword(passwordText!!.text.toString())
            }
        }

        if (mode == 0 || mode == 2) {
            if (privateKeyCheck!!.isChecked) {
                settings!!.setPrivateKey(privateKeyText!!.text.toString())
                // An empty private key password is stored as null, not "".
                if (privateKeyPassword!!.text.toString().length != 0) {
                    settings!!.setPrivateKeyPassword(privateKeyPassword!!.text.toString())
                }
            }

            if (validityCheck!!.isChecked) {
                // Unparsable or non-positive text stores no validity. For example, "abc" becomes 0
                // and is skipped, while "30" is stored as 30.
                val days = validityText!!.text.toString().toIntOrNull() ?: 0
                if (days > 0) {
                    settings!!.setValidity(days)
                }
            }
        }

        // Position 0 is the empty placeholder only when loadSettings inserted it for more than one
        // template. With a single template, position 0 is that template and no template name is
        // stored.
        if (templateSpinner!!.selectedItemPosition > 0) {
            val item = (templateSpinner!!.selectedItem as? TemplateItem)!!
            settings!!.setTemplateName(item.value)
        }

        settings!!.setDefault(defaultCheck!!.isChecked)
        settings!!.clearCredentials()

        // Protection is stored as "" when it is checked but no wrap field is visible, and as null
        // when it is unchecked. loadSettings treats any non-null value as checked.
        if (protectionCheck!!.isChecked) {
            if (wrapPasswordText!!.visibility == View.VISIBLE || wrapAliasText!!.visibility == View.VISIBLE || wrapSubjectText!!.visibility == View.VISIBLE) {
                if (wrapPasswordText!!.visibility == View.VISIBLE) {
                    settings!!.wrapPassword = wrapPasswordText!!.text.toString()
                }

                if (wrapAliasText!!.visibility == View.VISIBLE) {
                    settings!!.wrapPassword = wrapAliasText!!.text.toString()
                }

                if (wrapSubjectText!!.visibility == View.VISIBLE) {
                    settings!!.wrapSubject = wrapSubjectText!!.text.toString()
                    settings!!.wrapIssuer = wrapIssuerText!!.text.toString()
                }
            } else {
                settings!!.encryptedKey = ""
            }
        } else {
            settings!!.encryptedKey = null
        }
    }

    override fun validate(): Boolean {
        // Every check runs even after one fails, so with showErrors set, all invalid fields are
        // marked in a single pass.
        var result = true
        if (subjectCheck!!.isChecked) {
            val subject = subjectText!!.text.toString()
            // This trim treats every char up to and including space, control chars too, as blank,
            // so a field holding only whitespace counts as empty.
            if (subject.trim { it <= ' ' }.isEmpty()) {
                result = false
                if (showErrors) {
                    subjectText!!.error = resources.getString(R.string.error_field_required)
                }
            }
        }

        if (issuerCheck!!.isChecked) {
            val issuer = issuerText!!.text.toString()
            if (issuer.trim { it <= ' ' }.isEmpty()) {
                result = false
                if (showErrors) {
                    issuerText!!.error = resources.getString(R.string.error_field_required)
                }
            }
        }

        val mode = modeSpinner!!.selectedItemPosition
        if (mode == 0 || mode == 2) {
            if (privateKeyCheck!!.isChecked) {
                val privateKey = privateKeyText!!.text.toString()
                if (privateKey.trim { it <= ' ' }.isEmpty()) {
                    result = false
                    if (showErrors) {
                        privateKeyText!!.error = resources.getString(R.string.error_field_required)
                    }
                }
            }
        }

        if (mode == 1 || mode == 2) {
            val path = pathText!!.text.toString()
            if (path.trim { it <= ' ' }.isEmpty()) {
                result = false
                if (showErrors) {
                    pathText!!.error = resources.getString(R.string.error_field_required)
                }
            }

            if (passwordCheck!!.isChecked) {
                var passwordValid = true
                try {
                    // A null result and an exception both count as a wrong password.
                    if (CertUtils.decryptPrivateKey(keyFileData, passwordText!!.text.toString()) == null) {
                        passwordValid = false
                    }
                } catch (e: Exception) {
                    passwordValid = false
                }

                if (passwordValid == false) {
                    result = false
                    if (showErrors) {
                        passwordText!!.error = resources.getString(R.string.error_password_incorrect)
                    }
                }
            }
        }

        if (protectionCheck!!.isChecked) {
            if (wrapPasswordText!!.visibility == View.VISIBLE) {
                if (wrapPasswordText!!.text.toString().trim { it <= ' ' }.isEmpty()) {
                    result = false
                    if (showErrors) {
                        wrapPasswordText!!.error = resources.getString(R.string.error_field_required)
                    }
                } else if (CertUtils.decryptPrivateKey(keyFileData, wrapPasswordText!!.text.toString()) == null) {
                    result = false
                    if (showErrors) {
                        wrapPasswordText!!.error = resources.getString(R.string.error_password_incorrect)
                    }
                }
            }

            if (wrapSubjectText!!.visibility == View.VISIBLE) {
                if (wrapSubjectText!!.text.toString().trim { it <= ' ' }.isEmpty()) {
                    result = false
                    if (showErrors) {
                        wrapSubjectText!!.error = resources.getString(R.string.error_field_required)
                    }
                }
            }

            if (wrapIssuerText!!.visibility == View.VISIBLE) {
                if (wrapIssuerText!!.text.toString().trim { it <= ' ' }.isEmpty()) {
                    result = false
                    if (showErrors) {
                        wrapIssuerText!!.error = resources.getString(R.string.error_field_required)
                    }
                }
            }
        }

        return result
    }

    override fun loadSettings() {
        // Only the first subject is shown; saveSettings writes back at most one.
        subjectCheck!!.isChecked = settings!!.subjects.isEmpty().not()
        if (subjectCheck!!.isChecked) {
            val subject = settings!!.subjects[0]
            subjectText!!.text = subject.name
            subjectValue = subject.data
        }

        issuerCheck!!.isChecked = settings!!.issuer != null
        if (issuerCheck!!.isChecked) {
            val issuer = settings!!.issuer
            issuerText!!.text = issuer?.name ?: ""
            issuerValue = issuer?.data ?: ""
        } else {
            // Self-signed is restored only when there is no issuer, matching how saveSettings
            // writes it.
            selfSignedCheck!!.isChecked = settings!!.selfSigned == true
        }

        // A Spinner may deliver onItemSelected after layout rather than during setSelection, so
        // the sections are set directly here. updateProtectionViews below then reads the right
        // visibility.
        modeSpinner!!.setSelection(settings!!.mode ?: 0)
        updateSectionMode(settings!!.mode ?: 0)

        privateKeyCheck!!.isChecked = settings!!.privateKey != null || settings!!.privateKeyPassword != null
        privateKeyText!!.text = settings!!.privateKey
        privateKeyPassword!!.text = settings!!.privateKeyPassword

        validityCheck!!.isChecked = (settings!!.validity ?: 0) > 0
        // When no validity is stored, the hidden field is pre-filled with "1".
        validityText!!.text = if (validityCheck!!.isChecked) settings!!.validity.toString() else "1"
        val templates = ArrayList<TemplateItem>(settings!!.templates)

        // The placeholder has an empty value and is added only when there is more than one
        // template, so the row is shown only when there is a real choice.
        if (settings!!.templates.size <= 1) {
            templateRow!!.visibility = View.GONE
        } else {
            templateRow!!.visibility = View.VISIBLE
            templates.add(0, TemplateItem("", getString(R.string.placeholder_template)))
        }

        spinnerAdapter!!.clear()
        spinnerAdapter!!.addAll(templates)
        if (settings!!.templateName != null) {
            // The search starts at 1 to skip the placeholder slot. It does not break, so the last
            // matching name wins. With no match, the selection is left unchanged. With count 0 or
            // 1 the range is empty.
            for (index in 1..spinnerAdapter!!.count - 1) {
                val item = spinnerAdapter!!.getItem(index)
                if (item?.value == settings!!.templateName) {
                    templateSpinner!!.setSelection(index)
                }
            }
        }

        val certFile = settings!!.certFile
        pathText!!.text = certFile?.name ?: ""
        pathValue = certFile?.data ?: ""
        keyFileData = settings!!.keyFileData ?: ""
        passwordCheck!!.isChecked = settings!!.keyPassword != null
        passwordText!!.text = settings!!.keyPassword

        defaultCheck!!.isChecked = settings!!.default == true
        // The stored protection state is restored only when credential storage exists and the
        // device is secure; otherwise it is forced off.
        if (DeviceFeatures.supportsCredentialStorage(activity)) {
            if (DeviceFeatures.isDeviceSecure(activity)) {
                protectionCheck!!.isChecked = settings!!.encryptedKey != null
                wrapPasswordText!!.text = settings!!.wrapPassword
                wrapSubjectText!!.text = settings!!.wrapSubject
                wrapIssuerText!!.text = settings!!.wrapIssuer
            } else {
                protectionCheck!!.isChecked = false
            }
        } else {
            protectionCheck!!.isChecked = false
            protectionCheck!!.visibility = View.GONE
        }

        // Keep this order: updateProtectionViews reads passwordRow's visibility, which
        // updatePasswordRow sets from keyFileData.
        updatePasswordRow()
        updateProtectionViews()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val result = inflater.inflate(R.layout.fragment_certificate_data, container, false)

        subjectCheck = result.findViewById(R.id.subjectCheck)
        subjectText = result.findViewById(R.id.subjectText)
        issuerCheck = result.findViewById(R.id.issuerCheck)
        issuerText = result.findViewById(R.id.issuerText)
        selfSignedCheck = result.findViewById(R.id.selfSignedCheck)
        modeSpinner = result.findViewById(R.id.modeSpinner)
        pathText = result.findViewById(R.id.pathText)
        passwordCheck = result.findViewById(R.id.passwordCheck)
        passwordText = result.findViewById(R.id.passwordText)
        privateKeyCheck = result.findViewById(R.id.privateKeyCheck)
        privateKeyText = result.findViewById(R.id.privateKeyText)
        privateKeyPassword = result.findViewById(R.id.privateKeyPassword)
        validityCheck = result.findViewById(R.id.validityCheck)
        validityText = result.findViewById(R.id.validityText)
        templateSpinner = result.findViewById(R.id.templateSpinner)
        defaultCheck = result.findViewById(R.id.defaultCheck)
        protectionCheck = result.findViewById(R.id.protectionCheck)
        wrapPasswordText = result.findViewById(R.id.wrapPasswordText)
        wrapAliasText = result.findViewById(R.id.wrapAliasText)
        wrapSubjectText = result.findViewById(R.id.wrapSubjectText)
        wrapIssuerText = result.findViewById(R.id.wrapIssuerText)
        subjectSection = result.findViewById(R.id.subjectSection)
        issuerSection = result.findViewById(R.id.issuerSection)
        generateSection = result.findViewById(R.id.generateSection)
        privateKeyRow = result.findViewById(R.id.privateKeyRow)
        templateRow = result.findViewById(R.id.templateRow)
        importSection = result.findViewById(R.id.importSection)
        passwordRow = result.findViewById(R.id.passwordRow)

        // Checking subject unchecks issuer first, and the issuer listener then re-enables
        // self-signed; self-signed ends up disabled only because the line after that call disables
        // it again. Keep this order, and the same order in the issuer listener.
        subjectCheck!!.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                subjectSection!!.visibility = View.VISIBLE
                issuerCheck!!.isChecked = false
                selfSignedCheck!!.isEnabled = false
            } else {
                subjectSection!!.visibility = View.GONE
                selfSignedCheck!!.isEnabled = true
            }
        }

        subjectText!!.setOnClickListener(clickListener)
        issuerCheck!!.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                issuerSection!!.visibility = View.VISIBLE
                subjectCheck!!.isChecked = false
                selfSignedCheck!!.isEnabled = false
            } else {
                issuerSection!!.visibility = View.GONE
                selfSignedCheck!!.isEnabled = true
            }
        }

        issuerText!!.setOnClickListener(clickListener)
        modeSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {
                updateSectionMode(position)
                updateProtectionViews()
            }

            override fun onNothingSelected(parentView: AdapterView<*>) {
            }
        }

        pathText!!.setOnClickListener(clickListener)
        passwordCheck!!.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                protectionCheck!!.isChecked = false
                passwordText!!.visibility = View.VISIBLE
                VpnSettings.requestParentFocus(passwordText)
            } else {
                passwordText!!.visibility = View.GONE
            }
        }

        privateKeyCheck!!.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                protectionCheck!!.isChecked = false
                privateKeyRow!!.visibility = View.VISIBLE
                VpnSettings.requestParentFocus(privateKeyRow)
            } else {
                privateKeyRow!!.visibility = View.GONE
            }
        }

        // Validity and default exclude each other: each one unchecks the other when checked.
        validityCheck!!.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                defaultCheck!!.isChecked = false
                validityText!!.visibility = View.VISIBLE
                VpnSettings.requestParentFocus(validityText)
            } else {
                validityText!!.visibility = View.GONE
            }
        }

        defaultCheck!!.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                validityCheck!!.isChecked = false
            }
        }

        spinnerAdapter = ArrayAdapter<TemplateItem>(context!!, android.R.layout.simple_spinner_item)
        spinnerAdapter!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        templateSpinner!!.adapter = spinnerAdapter

        if (DeviceFeatures.supportsCredentialStorage(context!!)) {
            protectionCheck!!.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked && DeviceFeatures.isDeviceSecure(context!!).not()) {
                    protectionCheck!!.isChecked = false
                    DialogUtils.showHostMessageResources(this@CertificateFormFragment, R.string.error, R.string.workspace_error_device_secured_desc)
                } else {
                    updateProtectionViews()
                }
            }
        } else {
            // Without credential storage the whole protection row is hidden, not only the
            // checkbox.
            result.findViewById<View>(R.id.protectionRow).visibility = View.GONE
        }

        // Settings come from the host activity and are loaded into the views only on first
        // creation, not when saved state exists.
        if (savedInstanceState == null) {
            settings = ((activity as? Envelope)!!.body as? CertSettings)!!
            loadSettings()
        }

        return result
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == android.app.Activity.RESULT_OK) {
            if (requestCode == 1) {
                // A missing extra becomes "", so an OK result without data clears the field it
                // targets.
                val label = data?.getStringExtra("P01") ?: ""
                val value = data?.getStringExtra("P02") ?: ""
                val keyData = data?.getStringExtra("P03") ?: ""

                when (selectedButtonId) {
                    R.id.subjectText -> {
                        subjectText!!.text = label
                        subjectText!!.error = null
                        subjectValue = value
                    }
                    R.id.issuerText -> {
                        issuerText!!.text = label
                        issuerText!!.error = null
                        issuerValue = value
                    }
                    R.id.pathText -> {
                        // The display name from CertUtils is preferred, and the returned label is
                        // used only when that name is empty.
                        val collapsed: CharSequence = CertUtils.getDisplayName(value)
                        if (collapsed.isNotEmpty()) {
                            pathText!!.text = collapsed
                        } else {
                            pathText!!.text = label
                        }
                        pathText!!.error = null
                        pathValue = value
                        keyFileData = keyData
                    }
                }

                // The key data may have changed, so the password row is recomputed before the
                // protection views that depend on it.
                updatePasswordRow()
                updateProtectionViews()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        if (fieldCache != null) {
            fieldCache!!.clear()
        }
    }

    companion object
}
