package unnamed

import java.io.IOException
import java.io.Serializable
import java.util.Locale
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class WifiNetwork : Serializable, Comparable<WifiNetwork> {
    var ssid = ""
        private set
    var bssid = ""
        private set
    var hasBssid = false
        private set

    constructor(ssid: String?, bssid: String? = "") {
        this.ssid = normalizeSsid(ssid)
        this.bssid = normalizeSsid(bssid)
        if (this.bssid.isNotEmpty()) {
            this.hasBssid = true
        }
    }

    @Throws(IOException::class, XmlPullParserException::class)
    constructor(parser: XmlPullParser) {
        parser.require(XmlPullParser.START_TAG, null, "WifiSSID")
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "SSID" -> ssid = XmlParserUtils.readText(parser)
                "BSSID" -> {
                    bssid = XmlParserUtils.readText(parser)
                    // A BSSID element sets hasBssid even when its text is empty, unlike the string
                    // constructor.
                    hasBssid = true
                }
                else -> XmlParserUtils.skipSubTree(parser)
            }
        }
    }

    override fun compareTo(other: WifiNetwork): Int {
        if (equals(other)) {
            return 0
        }
        val cmp = ssid.lowercase(Locale.getDefault()).compareTo(other.ssid.lowercase(Locale.getDefault()))
        // Networks that are not equal but share an SSID (ignoring case) never compare as 0, so a
        // sorted set keeps both: they are ordered by the SSID as written, then by the BSSID.
        return if (cmp == 0) compareValuesBy(this, other, { it.ssid }, { it.bssid }) else cmp
    }

    override fun equals(other: Any?): Boolean {
        if (other !is WifiNetwork) {
            return false
        }
        // BSSID decides equality only when both sides have one; otherwise the SSIDs are compared.
        return if (hasBssid && other.hasBssid) {
            bssid == other.bssid
        } else ssid == other.ssid
    }

    override fun hashCode(): Int {
        // equals compares the BSSIDs when both sides have one and else the SSIDs, so a hash of
        // either would differ between some equal networks; only one hash code for all agrees.
        return 0
    }

    override fun toString(): String {
        return if (hasBssid) {
            "$ssid ($bssid)"
        } else ssid
    }

    companion object {

        private fun normalizeSsid(ssid: String?): String {
            if (ssid == null) {
                return ""
            }
            // Strips one pair of surrounding quotes, e.g. "\"home\"" becomes "home".
            return if (ssid.length > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid.substring(1, ssid.length - 1)
            } else {
                ssid
            }
        }
    }
}
