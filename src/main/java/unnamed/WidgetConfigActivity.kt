/*
 * Lets the user choose a VPN profile and a theme for a home-screen widget. onCreate fills two
 * spinners and then takes the config from one of two places: stored widget prefs through
 * loadConfig, or the saved instance state. Choosing OK writes the choice back to the widget prefs
 * as prefixed strings, refreshes the widgets and returns the widget id with RESULT_OK. Subclasses
 * provide buildIntent, and only AppWidget1x1Config keeps the first theme entry.
 */
package unnamed

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Spinner
import it.valrevan.vpnclient.R
import it.valrevan.widgets.AppWidget1x1Config
import java.io.Serializable

abstract class WidgetConfigActivity : BaseActivity() {

    /**
     * The widget being edited; onSaveInstanceState saves it under the key S01 so it survives
     * recreation.
     */
    private lateinit var config: WidgetConfig
    private lateinit var targetAdapter: TargetAdapter
    private lateinit var themeAdapter: ArrayAdapter<String>

    private lateinit var targetSpinner: Spinner
    private lateinit var themeSpinner: Spinner
    /**
     * Read from the launch intent on the first create and from the restored config after that; it
     * is INVALID_APPWIDGET_ID when the intent lacks the extra.
     */
    private var widgetId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Locale and theme are applied before setContentView so that the inflated layout picks
        // them up.
        VpnSettings.applyLocale(this)
        VpnSettings.applyTheme(this)

        setContentView(R.layout.activity_widget_config)

        targetSpinner = findViewById<Spinner>(R.id.targetSpinner)!!
        themeSpinner = findViewById<Spinner>(R.id.themeSpinner)!!
        targetAdapter = TargetAdapter(this)
        targetSpinner.adapter = targetAdapter

        themeAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item)
        themeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        themeAdapter.addAll(*resources.getStringArray(R.array.widget_themes))

        // only the 1x1 widget offers the first theme entry
        if (this !is AppWidget1x1Config) {
            themeAdapter.remove(themeAdapter.getItem(0))
        }

        themeSpinner.adapter = themeAdapter

        if (savedInstanceState == null) {
            widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            config = loadConfig(this, widgetId, javaClass)

            // Without a stored target, both spinners keep their default selections, so the stored
            // theme is not shown either.
            if (config.target != null) {
                val pos = targetAdapter.getPosition(config.target)

                if (pos != -1) {
                    targetSpinner.setSelection(pos)
                }

                // Non-1x1 widgets have no shortcut entry, so a stored SHORTCUT theme falls back to
                // LIGHT.
                if (this !is AppWidget1x1Config && config.theme == WidgetConfig.Theme.SHORTCUT) {
                    config.theme = WidgetConfig.Theme.LIGHT
                }

                // The theme is selected by its localized label because the adapter holds only
                // plain strings.
                val theme = when (config.theme) {
                    WidgetConfig.Theme.DARK -> R.string.widget_theme_dark
                    WidgetConfig.Theme.SHORTCUT -> R.string.widget_theme_shortcut
                    else -> R.string.widget_theme_light
                }

                themeSpinner.setSelection(themeAdapter.getPosition(getString(theme)))
            }
        } else {
            // After recreation the bundled config is reused, and the !! throws if S01 is absent.
            config = (savedInstanceState.getSerializable("S01") as? WidgetConfig)!!
            widgetId = config.widgetId
        }

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.options_widget_config, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.button_ok -> {
                var isValid = true

                if (targetSpinner.selectedItem == null) {
                    DialogUtils.showMessageResource(this, R.string.widget_select_target)
                    isValid = false
                }

                if (isValid) {
                    // The check above rules out null, but the !! below still throws if the item is
                    // not a VpnProfile2.
                    config.target = targetSpinner.selectedItem as? VpnProfile2
                    // The selected label is compared with the localized strings; any label that
                    // matches neither shortcut nor dark maps to LIGHT.
                    config.theme = when (themeSpinner.selectedItem) {
                        getString(R.string.widget_theme_shortcut) -> WidgetConfig.Theme.SHORTCUT
                        getString(R.string.widget_theme_dark) -> WidgetConfig.Theme.DARK
                        else -> WidgetConfig.Theme.LIGHT
                    }

                    val values = ArrayList<String>()
                    values.add("ID:" + config.target!!.uuid)
                    values.add("THEME:" + config.theme.name)
                    val prefs = VpnSettings.getWidgetPrefs(this)
                    // Stored as "ID:<profile uuid>" and "THEME:<enum name>" under the widget id.
                    // loadConfig parses these prefixes, so renaming a Theme constant breaks the
                    // lookup.
                    prefs.putList(config.widgetId.toString(), values)
                    prefs.commit()
                    VpnApplication.VpnAppCompanion.updateAllWidgets(this, 14)

                    // The widget host expects the widget id in a RESULT_OK result before it places
                    // a configured widget.
                    val result = Intent()
                    result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                    setResult(RESULT_OK, result)

                    finish()
                }

                return true
            }

            // Finishing without calling setResult leaves the default canceled result.
            R.id.button_cancel -> {
                finish()
                return true
            }
        }

        return false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("S01", config)
    }

    /**
     * Each subclass builds an intent for the given widget id; this class does not call it.
     */
    abstract fun buildIntent(context: Context, widgetId: Int): Intent

    companion object {

        /**
         * Builds a fresh config for widgetId from the widget prefs. The theme stays SHORTCUT when
         * there is no THEME entry, and configClass records which activity owns the widget.
         */
        fun loadConfig(context: Context, widgetId: Int, configClass: Class<out WidgetConfigActivity>): WidgetConfig {
            val config = WidgetConfig()
            val prefs = VpnSettings.getWidgetPrefs(context)
            config.widgetId = widgetId
            config.configClass = configClass

            val key = widgetId.toString()
            val values = prefs.getList(key, emptyList())

            // older entries store only the target as a plain string
            if (values.isEmpty()) {
                config.target = ProfileManager.ProfileQueries.findByUuid(prefs.getString(key, ""))
            } else {
                for (value in values) {
                    if (value.startsWith("ID:")) {
                        // substring(3) strips the "ID:" prefix, so "ID:abc" yields "abc".
                        config.target = ProfileManager.ProfileQueries.findByUuid(value.substring(3))
                    } else if (value.startsWith("THEME:")) {
                        // valueOf throws IllegalArgumentException for a name that matches no Theme
                        // constant.
                        config.theme = WidgetConfig.Theme.valueOf(value.substring(6))
                    }
                }
            }

            return config
        }
    }

    /**
     * Serializable so the activity can put it in its instance-state bundle; it defaults to no
     * target and the SHORTCUT theme.
     */
    class WidgetConfig(@JvmField var widgetId: Int = 0,
                       @JvmField var target: VpnProfile2? = null,
                       @JvmField var theme: Theme = Theme.SHORTCUT,
                       @JvmField var configClass: Class<out WidgetConfigActivity>? = null) : Serializable {
        enum class Theme {
            LIGHT, DARK, SHORTCUT
        }
    }
}
