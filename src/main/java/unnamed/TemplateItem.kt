package unnamed

import java.io.Serializable

/**
 * One certificate template of an OpenConnect profile: the value stored as the profile's template
 * name, and the label the template spinner shows.
 */
class TemplateItem(val value: String, val label: String) : Serializable {
    override fun toString(): String {
        return label
    }
}
