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
        // sorted set keeps both.
        return if (cmp == 0) cmp + 1 else cmp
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
        return bssid.hashCode() * 31 + ssid.hashCode()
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
            return if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid.substring(1, ssid.length - 1)
            } else {
                ssid
            }
        }
    }
}
