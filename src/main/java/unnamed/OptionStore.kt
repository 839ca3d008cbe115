/*
 * Keeps settings under integer ids as strings in a Hashtable and converts them on each read and
 * write, so a missing id reads as "", 0 or false. A store can be copied, merged without
 * overwriting, moved to new ids through a SparseIntArray, and written to or read from an Options
 * XML element that has one option child per id.
 */
package unnamed

import android.util.SparseIntArray
import java.io.IOException
import java.io.Serializable
import java.util.Hashtable
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlSerializer

open class OptionStore : Serializable {
    private val options: Hashtable<Int, String>

    constructor() {
        this.options = Hashtable()
    }

    /**
     * The copy gets its own table, so later changes to either store do not reach the other.
     */
    constructor(orig: OptionStore) : this() {
        options.putAll(orig.options)
    }

    fun getString(opt: Int): String {
        return options[opt] ?: ""
    }

    /**
     * Text that is not a whole number reads as 0; for example, "12a" and "1.5" both give 0.
     */
    fun getInt(opt: Int): Int {
        val v = options[opt] ?: return 0
        return v.toIntOrNull() ?: 0
    }

    fun getBoolean(opt: Int): Boolean {
        val v = options[opt]
        // An id stored with empty text counts as set and reads true. Other text is true only for
        // "true" in any letter case, so "yes" and "1" read false.
        if (options.containsKey(opt) && v?.isEmpty() == true) return true
        return try {
            v?.toBoolean() ?: false
        } catch (e: Exception) {
            false
        }
    }

    fun setString(opt: Int, value: String?) {
        // Null is stored as empty text because a Hashtable holds no null values, and getBoolean
        // later reads that empty text as true.
        options[opt] = value ?: ""
    }

    fun setInt(opt: Int, value: Int) {
        options[opt] = value.toString()
    }

    fun setBoolean(opt: Int, value: Boolean) {
        options[opt] = value.toString()
    }

    fun hasKey(opt: Int): Boolean {
        return options.containsKey(opt)
    }

    fun optionKeys(): Set<Int> {
        return options.keys
    }

    fun removeKey(opt: Int) {
        options.remove(opt)
    }

    fun remapKeys(keyMap: SparseIntArray) {
        // The keys are copied first because the table is changed inside the loop. Ids with no
        // entry in keyMap (get returns -1) keep their old id. Moved values go back in after the
        // loop, so a value moved onto an id that is itself still to move (two ids swapped) is kept.
        val oldKeys = options.keys.toTypedArray()
        val moved = Hashtable<Int, String>()
        for (oldKey in oldKeys) {
            val newKey = keyMap.get(oldKey, -1)
            if (newKey != -1) {
                moved[newKey] = options.remove(oldKey)!!
            }
        }
        options.putAll(moved)
    }

    @Throws(IOException::class, XmlPullParserException::class)
    fun readFromXml(parser: XmlPullParser) {
        // The parser must sit on a start tag. The loop ends at the first END_TAG that next
        // returns, so each child has to be consumed through its own end tag.
        if ("Options" == parser.name) {
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                if ("option" == parser.name) {
                    // An id that is not a number throws NumberFormatException.
                    val key = parser.getAttributeValue(null, "id").toInt()
                    setString(key, XmlParserUtils.readText(parser))
                } else {
                    XmlParserUtils.skipSubTree(parser)
                }
            }
        } else if ("item" == parser.name) {
            setString(parser.getAttributeValue(null, "id").toInt(), XmlParserUtils.readText(parser))
        } else {
            XmlParserUtils.skipSubTree(parser)
        }
    }

    @Throws(IOException::class)
    open fun writeXml(serializer: XmlSerializer) {
        serializer.startTag(null, "Options")
        for (k in options.keys) {
            serializer.startTag(null, "option")
            serializer.attribute(null, "id", k.toString())
            serializer.text(options[k])
            serializer.endTag(null, "option")
        }
        serializer.endTag(null, "Options")
    }

    fun mergeFrom(other: OptionStore) {
        // Ids already present keep their own value; only ids missing here are taken from other.
        for (k in other.options.keys) {
            if (!options.containsKey(k)) {
                options[k] = other.options[k]!!
            }
        }
    }

}
