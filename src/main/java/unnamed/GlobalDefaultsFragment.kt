/*
 * Edits one CertificateSettings object as per-connection overrides over global defaults, where a
 * null field means "inherit the default". onCreateView binds the views and registers listeners. On
 * first creation it takes the settings object from the hosting context, then calls loadSettings()
 * to turn each field into check box states. Tri-state boxes show the global default from
 * GlobalOptionsActivity.Defaults while indeterminate and the stored value otherwise, and plain
 * boxes show or hide their detail fields. validate() checks the entered text, and saveSettings()
 * writes the page back into the same settings object after nulling every override it owns.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import it.valrevan.common.indeterminatecheckbox.IndeterminateCheckBox
import it.valrevan.vpnclient.R
import it.valrevan.main.GlobalOptionsActivity
import java.util.HashMap

/**
 * Page of the certificate settings form. The settings field is state shared by the load, validate
 * and save paths. The showErrors flag is both what isChanged() reports and what lets validate()
 * mark fields with errors.
 */
class GlobalDefaultsFragment : BaseFragment(), CertificateFormPage {
    /**
     * Assigned in onCreateView only when savedInstanceState is null. Because the instance is
     * retained, later view recreations keep this reference.
     */
    private lateinit var settings: CertificateSettings
    private lateinit var enabledCheck: CheckBox
    private lateinit var passwordCheck: IndeterminateCheckBox
    private lateinit var customNameCheck: IndeterminateCheckBox
    private lateinit var nameLayout: View
    private lateinit var nameText: TextView
    private lateinit var altNameText: TextView
    private lateinit var descriptionCheck: CheckBox
    private lateinit var descriptionText: TextView
    private lateinit var hiddenCheck: CheckBox
    private lateinit var intervalCheck: CheckBox
    private lateinit var intervalText: TextView
    private lateinit var autoStartCheck: CheckBox
    private lateinit var rangeCheck: IndeterminateCheckBox
    private lateinit var rangeLayout: View
    private lateinit var rangeMinText: TextView
    private lateinit var rangeMaxText: TextView
    private lateinit var limitCheck: IndeterminateCheckBox
    private lateinit var limitLayout: View
    private lateinit var limitMinCheck: CheckBox
    private lateinit var limitMaxCheck: CheckBox
    private lateinit var limitText: TextView
    private lateinit var retryCheck: IndeterminateCheckBox
    private lateinit var timeoutCheck: IndeterminateCheckBox
    private var cache: HashMap<Any, String>? = null
    /**
     * Set through setChanged(). While false, validate() still returns its result but puts no
     * errors on fields and moves no focus.
     */
    private var showErrors: Boolean = false

    init {
        // Keeps this fragment instance, with settings and showErrors, across activity recreation.
        // When onCreateView later sees a non-null savedInstanceState, the settings reference
        // assigned earlier is still present.
        setRetainInstance(true)
    }

    override fun saveSettings() {
        // Clear every override first, then store only the values set on this page
        settings.blockDns = null
        settings.blockNotify = null
        settings.customName = null
        settings.userKey = null
        settings.userPassword = null
        settings.blockCertCheck = null
        settings.timeout = null
        settings.ssidMatchNot = null
        settings.allowRoaming = null
        settings.minMtu = null
        settings.maxMtu = null
        settings.allowDns = null
        settings.allowSsid = null
        settings.allowAllLan = null
        settings.primaryPort = null
        settings.allowHotspot2 = null
        settings.allowMobile = null

        // enabledCheck, hiddenCheck and autoStartCheck are two-state: checked stores true, and
        // unchecked leaves the null set above, so these overrides are never saved as false.
        if (enabledCheck.isChecked) {
            settings.blockDns = true
        }

        // For a tri-state box, indeterminate keeps null (inherit), and otherwise the checked state
        // is stored as true or false. The isChecked of an indeterminate box only mirrors the
        // global default, so it is ignored here.
        if (!passwordCheck.isIndeterminate) {
            settings.blockNotify = passwordCheck.isChecked
        }

        // customName has three outcomes: null while indeterminate, the entered name when checked,
        // and "" when unchecked.
        if (!customNameCheck.isIndeterminate) {
            if (customNameCheck.isChecked) {
                settings.customName = nameText.text.toString()

                // The second name is optional: blank text such as "  " leaves userKey null.
                if (altNameText.text.isNotBlank()) {
                    settings.userKey = altNameText.text.toString()
                }
            } else {
                // An empty string marks an explicit "no custom name", kept apart from null
                // (inherit). loadSettings() makes the box determinate, and the listener then
                // unchecks it, because the value is empty.
                settings.customName = ""
            }
        }

        // The text is stored as is, including surrounding spaces; validate() only rejects text
        // that is blank after trimming.
        if (descriptionCheck.isChecked) {
            settings.userPassword = descriptionText.text.toString()
        }

        if (hiddenCheck.isChecked) {
            settings.blockCertCheck = true
        }

        if (intervalCheck.isChecked) {
            // The text must parse as an Int, or Integer.parseInt throws NumberFormatException;
            // validate() only checks that it is not blank. loadSettings() puts "1" here when no
            // timeout is stored.
            settings.timeout = Integer.parseInt(intervalText.text.toString())
        }

        if (autoStartCheck.isChecked) {
            settings.ssidMatchNot = true
        }

        if (!rangeCheck.isIndeterminate) {
            settings.allowRoaming = rangeCheck.isChecked

            if (rangeCheck.isChecked) {
                // Text that is not an integer leaves the value null. validate() only requires the
                // minimum to be above zero.
                settings.minMtu = rangeMinText.text.toString().toIntOrNull()
                settings.maxMtu = rangeMaxText.text.toString().toIntOrNull()
            }
        }

        // allowSsid, allowAllLan and primaryPort are written only while limitCheck is determinate
        // and checked. An unchecked sub-box leaves its field null, which the limit listener reads
        // back as unchecked. For example, min checked, max unchecked and text "abc" give
        // allowDns=true, allowSsid=true, allowAllLan=null, primaryPort=null.
        if (!limitCheck.isIndeterminate) {
            settings.allowDns = limitCheck.isChecked

            if (limitCheck.isChecked) {
                if (limitMinCheck.isChecked) {
                    settings.allowSsid = true
                }

                if (limitMaxCheck.isChecked) {
                    settings.allowAllLan = true
                }

                // Text that does not parse, including blank text, keeps the null set above rather
                // than storing 0.
                val priority = limitText.text.toString().toIntOrNull()

                if (priority != null) {
                    settings.primaryPort = priority
                }
            }
        }

        if (!retryCheck.isIndeterminate) {
            settings.allowHotspot2 = retryCheck.isChecked
        }

        if (!timeoutCheck.isIndeterminate) {
            settings.allowMobile = timeoutCheck.isChecked
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.activity_settings_tab_defaults, container, false)

        // Every lateinit view field is bound here, before any listener or loadSettings() touches
        // it; the other methods read these fields and cannot run before onCreateView.
        enabledCheck = view.findViewById(R.id.certificateSettingsDefaultsEnabledCheck)
        passwordCheck = view.findViewById(R.id.certificateSettingsDefaultsPasswordCheck)
        customNameCheck = view.findViewById(R.id.certificateSettingsDefaultsLoginCheck)
        nameLayout = view.findViewById(R.id.certificateSettingsNameLayout)
        nameText = view.findViewById(R.id.certificateSettingsNameText)
        altNameText = view.findViewById(R.id.certificateSettingsAltNameText)
        descriptionCheck = view.findViewById(R.id.certificateSettingsDefaultsPortCheck)
        descriptionText = view.findViewById(R.id.certificateSettingsProxyText)
        hiddenCheck = view.findViewById(R.id.certificateSettingsDefaultsHiddenCheck)
        intervalCheck = view.findViewById(R.id.certificateSettingsDefaultsIntervalCheck)
        intervalText = view.findViewById(R.id.certificateSettingsIntervalText)
        autoStartCheck = view.findViewById(R.id.certificateSettingsDefaultsAutoStartCheck)
        rangeCheck = view.findViewById(R.id.certificateSettingsDefaultsRangeCheck)
        rangeLayout = view.findViewById(R.id.certificateSettingsRangeLayout)
        rangeMinText = view.findViewById(R.id.certificateSettingsRangeMinText)
        rangeMaxText = view.findViewById(R.id.certificateSettingsRangeMaxText)
        limitCheck = view.findViewById(R.id.certificateSettingsDefaultsLimitCheck)
        limitLayout = view.findViewById(R.id.certificateSettingsLimitLayout)
        limitMinCheck = view.findViewById(R.id.certificateSettingsDefaultsLimitMinCheck)
        limitMaxCheck = view.findViewById(R.id.certificateSettingsDefaultsLimitMaxCheck)
        limitText = view.findViewById(R.id.certificateSettingsLimitText)
        retryCheck = view.findViewById(R.id.certificateSettingsDefaultsRetryCheck)
        timeoutCheck = view.findViewById(R.id.certificateSettingsDefaultsTimeoutCheck)

        // An indeterminate box shows the global default; otherwise the value stored in the settings
        passwordCheck.setOnIndeterminateChangeListener(object : IndeterminateCheckBox.OnIndeterminateChangeListener {
            // The default is read again on each switch to indeterminate, so the current default is
            // shown each time; context!! throws if the fragment has no context.
            override fun onIndeterminateChanged(checkBox: IndeterminateCheckBox, isIndeterminate: Boolean) {
                VpnSettings.updateCheckBoxSuffix(checkBox, isIndeterminate)

                if (isIndeterminate) {
                    passwordCheck.isChecked = GlobalOptionsActivity.Defaults.getPasswordEnabled(context!!)
                } else {
                    passwordCheck.isChecked = settings.blockNotify == true
                }
            }
        })

        // When indeterminate, the name fields show the global defaults and are disabled, so
        // inherited values cannot be edited. When determinate, they show settings.customName and
        // userKey, and a null shows as empty text.
        customNameCheck.setOnIndeterminateChangeListener(object : IndeterminateCheckBox.OnIndeterminateChangeListener {
            override fun onIndeterminateChanged(checkBox: IndeterminateCheckBox, isIndeterminate: Boolean) {
                VpnSettings.updateCheckBoxSuffix(checkBox, isIndeterminate)

                if (isIndeterminate) {
                    // Setting isChecked can run the checked-change listener below, which shows
                    // nameLayout only when the default name is non-empty.
                    customNameCheck.isChecked = GlobalOptionsActivity.Defaults.getCustomNameDefault(context!!).isNotEmpty()
                    nameText.text = GlobalOptionsActivity.Defaults.getCustomNameDefault(context!!)
                    nameText.isEnabled = false
                    altNameText.text = GlobalOptionsActivity.Defaults.getAltNameDefault(context!!)
                    altNameText.isEnabled = false
                } else {
                    customNameCheck.isChecked = !settings.customName.isNullOrEmpty()
                    nameText.text = settings.customName
                    nameText.isEnabled = true
                    altNameText.text = settings.userKey
                    altNameText.isEnabled = true
                }
            }
        })

        // Visibility follows the checked state only: the text stays in nameText while hidden, and
        // saveSettings() ignores it unless the box is checked.
        customNameCheck.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                nameLayout.visibility = View.VISIBLE
                VpnSettings.requestParentFocus(nameLayout)
            } else {
                nameLayout.visibility = View.GONE
            }
        }

        descriptionCheck.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                descriptionText.visibility = View.VISIBLE
                VpnSettings.requestParentFocus(descriptionText)
            } else {
                descriptionText.visibility = View.GONE
            }
        }

        intervalCheck.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                intervalText.visibility = View.VISIBLE
                VpnSettings.requestParentFocus(intervalText)
            } else {
                intervalText.visibility = View.GONE
            }
        }

        // A stored null minimum or maximum shows as "0". With the box checked, validate() then
        // rejects that minimum; for example, allowRoaming=true with minMtu=null shows "0" and
        // fails.
        rangeCheck.setOnIndeterminateChangeListener(object : IndeterminateCheckBox.OnIndeterminateChangeListener {
            override fun onIndeterminateChanged(checkBox: IndeterminateCheckBox, isIndeterminate: Boolean) {
                VpnSettings.updateCheckBoxSuffix(checkBox, isIndeterminate)

                if (isIndeterminate) {
                    rangeCheck.isChecked = GlobalOptionsActivity.Defaults.isRangeEnabled(context!!)
                    rangeMinText.text = GlobalOptionsActivity.Defaults.getRangeMinDefault(context!!).toString()
                    rangeMinText.isEnabled = false
                    rangeMaxText.text = GlobalOptionsActivity.Defaults.getRangeMaxDefault(context!!).toString()
                    rangeMaxText.isEnabled = false
                } else {
                    rangeCheck.isChecked = settings.allowRoaming == true
                    rangeMinText.text = (settings.minMtu ?: 0).toString()
                    rangeMinText.isEnabled = true
                    rangeMaxText.text = (settings.maxMtu ?: 0).toString()
                    rangeMaxText.isEnabled = true
                }
            }
        })

        rangeCheck.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                rangeLayout.visibility = View.VISIBLE
                VpnSettings.requestParentFocus(rangeLayout)
            } else {
                rangeLayout.visibility = View.GONE
            }
        }

        // In both states the two sub-boxes and limitText follow the outer box. They show disabled
        // global defaults when it is indeterminate, and editable stored values when it is
        // determinate, with a null primaryPort shown as "0".
        limitCheck.setOnIndeterminateChangeListener(object : IndeterminateCheckBox.OnIndeterminateChangeListener {
            override fun onIndeterminateChanged(checkBox: IndeterminateCheckBox, isIndeterminate: Boolean) {
                VpnSettings.updateCheckBoxSuffix(checkBox, isIndeterminate)

                if (isIndeterminate) {
                    limitCheck.isChecked = GlobalOptionsActivity.Defaults.isLimitEnabled(context!!)
                    limitMinCheck.isChecked = GlobalOptionsActivity.Defaults.isLimitMinEnabled(context!!)
                    limitMinCheck.isEnabled = false
                    limitMaxCheck.isChecked = GlobalOptionsActivity.Defaults.isLimitMaxEnabled(context!!)
                    limitMaxCheck.isEnabled = false
                    limitText.text = GlobalOptionsActivity.Defaults.getLimitDefault(context!!).toString()
                    limitText.isEnabled = false
                } else {
                    limitCheck.isChecked = settings.allowDns == true
                    limitMinCheck.isChecked = settings.allowSsid == true
                    limitMinCheck.isEnabled = true
                    limitMaxCheck.isChecked = settings.allowAllLan == true
                    limitMaxCheck.isEnabled = true
                    limitText.text = (settings.primaryPort ?: 0).toString()
                    limitText.isEnabled = true
                }
            }
        })

        limitCheck.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                // Puts a number in an empty field when the section opens. saveSettings() would leave
                // primaryPort null for blank text anyway.
                if (limitText.text.toString().isEmpty()) {
                    limitText.text = "0"
                }

                limitLayout.visibility = View.VISIBLE
                VpnSettings.requestParentFocus(limitLayout)
            } else {
                limitLayout.visibility = View.GONE
            }
        }

        // Same pattern as passwordCheck, here mapping allowHotspot2 to the retry default.
        retryCheck.setOnIndeterminateChangeListener(object : IndeterminateCheckBox.OnIndeterminateChangeListener {
            override fun onIndeterminateChanged(checkBox: IndeterminateCheckBox, isIndeterminate: Boolean) {
                VpnSettings.updateCheckBoxSuffix(checkBox, isIndeterminate)

                if (isIndeterminate) {
                    retryCheck.isChecked = GlobalOptionsActivity.Defaults.isRetryEnabled(context!!)
                } else {
                    retryCheck.isChecked = settings.allowHotspot2 == true
                }
            }
        })

        // Same pattern again, mapping allowMobile to the timeout default.
        timeoutCheck.setOnIndeterminateChangeListener(object : IndeterminateCheckBox.OnIndeterminateChangeListener {
            override fun onIndeterminateChanged(checkBox: IndeterminateCheckBox, isIndeterminate: Boolean) {
                VpnSettings.updateCheckBoxSuffix(checkBox, isIndeterminate)

                if (isIndeterminate) {
                    timeoutCheck.isChecked = GlobalOptionsActivity.Defaults.isTimeoutEnabled(context!!)
                } else {
                    timeoutCheck.isChecked = settings.allowMobile == true
                }
            }
        })

        // Runs only on first creation. All listeners are registered first, so the flag changes
        // made by loadSettings() fill in the dependent fields.
        if (savedInstanceState == null) {
            // The hosting activity provides the settings being edited
            this.settings = ((context as? Envelope)!!.body as? CertificateSettings)!!

            loadSettings()
        }

        return view
    }

    /**
     * Stores the flag only; errors appear on fields at the next validate() call.
     */
    override fun setChanged(showErrors: Boolean) {
        this.showErrors = showErrors
    }

    override fun isChanged(): Boolean {
        return showErrors
    }

    /**
     * Checks every enabled section and returns false if any fails, without stopping at the first
     * failure. With showErrors set, each failing field gets an error. Focus moves only to the
     * first one, because later checks request focus only while isValid is still true.
     */
    override fun validate(): Boolean {
        var isValid = true

        // Only isChecked is tested, so an indeterminate box that shows a non-empty global default
        // name also runs these checks on the disabled default text.
        if (customNameCheck.isChecked) {
            val name = nameText.text.toString()

            // Required whenever the box is checked: the name must pass AddressValidator as either
            // an IP address or a hostname.
            if (!AddressValidator.isIpAddress(name) && !AddressValidator.isHostname(name)) {
                if (showErrors) {
                    nameText.error = resources.getString(R.string.certificate_settings_address_err)
                    VpnSettings.requestParentFocus(nameText)
                }

                isValid = false
            }

            // The second name may be empty; any other text must pass the same IP-or-hostname test.
            val altName = altNameText.text.toString()

            if (altName.isNotEmpty() && !AddressValidator.isIpAddress(altName) && !AddressValidator.isHostname(altName)) {
                if (showErrors) {
                    altNameText.error = resources.getString(R.string.certificate_settings_address_err)

                    if (isValid) {
                        VpnSettings.requestParentFocus(altNameText)
                    }
                }

                isValid = false
            }
        }

        if (descriptionCheck.isChecked) {
            val port = descriptionText.text.toString()

            // Only emptiness after trimming is checked, so any non-blank text passes.
            if (port.trim().isEmpty()) {
                if (showErrors) {
                    descriptionText.error = resources.getString(R.string.error_field_required)

                    if (isValid) {
                        VpnSettings.requestParentFocus(descriptionText)
                    }
                }

                isValid = false
            }
        }

        if (intervalCheck.isChecked) {
            val interval = intervalText.text.toString()

            if (interval.trim().isEmpty()) {
                if (showErrors) {
                    intervalText.error = resources.getString(R.string.error_field_required)

                    if (isValid) {
                        VpnSettings.requestParentFocus(intervalText)
                    }
                }

                isValid = false
            }
        }

        // Skipped while indeterminate, because the fields then hold disabled global defaults. Text
        // that does not parse leaves value at 0, so "abc", "", "0" and "-5" all fail while "1400"
        // passes; only the minimum is checked.
        if (rangeCheck.isChecked && !rangeCheck.isIndeterminate) {
            var value = 0

            try {
                value = Integer.parseInt(rangeMinText.text.toString())
            } catch (ignored: Exception) {

            }

            if (value <= 0) {
                if (showErrors) {
                    rangeMinText.error = getString(R.string.error_field_required)

                    if (isValid) {
                        VpnSettings.requestParentFocus(rangeMinText)
                    }
                }

                isValid = false
            }
        }

        return isValid
    }

    /**
     * For the tri-state boxes only the indeterminate flag is set here, and their checked states
     * and text fields come from the indeterminate listeners. Plain boxes are set directly, and
     * setting isChecked can run their visibility listeners.
     */
    override fun loadSettings() {
        enabledCheck.isChecked = settings.blockDns == true
        passwordCheck.isIndeterminate = settings.blockNotify == null
        customNameCheck.isIndeterminate = settings.customName == null
        descriptionCheck.isChecked = settings.userPassword != null

        if (descriptionCheck.isChecked) {
            descriptionText.text = settings.userPassword
        }

        hiddenCheck.isChecked = settings.blockCertCheck == true
        intervalCheck.isChecked = settings.timeout != null
        // Shows "1" when no timeout is stored, so the field holds parseable text if the box is
        // then checked and saved.
        intervalText.text = if (intervalCheck.isChecked) settings.timeout.toString() else "1"
        autoStartCheck.isChecked = settings.ssidMatchNot == true
        rangeCheck.isIndeterminate = settings.allowRoaming == null
        limitCheck.isIndeterminate = settings.allowDns == null
        retryCheck.isIndeterminate = settings.allowHotspot2 == null
        timeoutCheck.isIndeterminate = settings.allowMobile == null
    }

    /**
     * Clears cache when the view is torn down, while the retained fragment instance itself lives
     * on.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        cache?.clear()
    }
}
