package unnamed;

import android.text.TextUtils;

import it.valrevan.certutils.CertUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The SSTP profile ("sstp"). The server, port, proxy and DNS are the shared fields of VpnProfile2;
 * this class adds the certificate page (CertificateFormFragment2) and the overrides of the global
 * defaults (GlobalDefaultsFragment), where null means "use the global default".
 */
public class CertificateSettings extends VpnProfile2 {
    // overrides of the global defaults
    public Boolean blockDns;
    public Boolean blockNotify;
    public String customName;
    public String userKey;
    public String userPassword;
    public Boolean blockCertCheck;
    public Integer timeout;
    public Boolean ssidMatchNot;
    public Boolean allowRoaming;
    public Integer minMtu;
    public Integer maxMtu;
    public Boolean allowDns;
    public Boolean allowSsid;
    public Boolean allowAllLan;
    public Integer primaryPort;
    public Boolean allowHotspot2;
    public Boolean allowMobile;

    // certificates
    public ArrayList<CertUtils.CertificateEntry> caCertificates = new ArrayList<>();
    private CertUtils.CertificateEntry caCertificate;
    private Boolean noRoam;
    private Boolean allowLan;
    private Boolean allowHotspot;
    private Boolean allowBluetooth;
    private Boolean keepAlive;
    private String lastUser;
    private String serverName;
    private Integer localPort;
    private CertUtils.CertificateEntry userCertificate;
    /** The PEM text of the user certificate's key. */
    private String encryptedPassword;
    private String authValue;
    private Boolean useCert;

    // credentials: kept only encrypted, under the fingerprint key
    public String keyPassword;
    public String username;
    public String password;

    public CertificateSettings() {
    }

    public CertificateSettings(XmlPullParser parser) throws IOException, XmlPullParserException {
        readXml(parser);
    }

    @Override
    public String getTypeName() {
        return "SSTP";
    }

    @Override
    public String getConnectionsText() {
        if (!hasConnections()) return "";
        return serverHost + (serverPort != null ? ":" + serverPort : "");
    }

    @Override
    public boolean hasConnections() {
        return !TextUtils.isEmpty(serverHost);
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    protected String[] getCredentials() {
        return new String[]{keyPassword, username, password};
    }

    @Override
    protected void setCredentials(String[] credentials) {
        keyPassword = credentials[0];
        username = credentials[1];
        password = credentials[2];
    }

    public void addCaCert(CertUtils.CertificateEntry entry) {
        caCertificates.add(entry);
    }

    public CertUtils.CertificateEntry getCaCertificate() { return caCertificate; }
    public void setCaCertificate(CertUtils.CertificateEntry value) { caCertificate = value; }
    public Boolean getNoRoam() { return noRoam; }
    public void setNoRoam(Boolean value) { noRoam = value; }
    public Boolean getAllowLan() { return allowLan; }
    public void setAllowLan(Boolean value) { allowLan = value; }
    public Boolean getAllowHotspot() { return allowHotspot; }
    public void setAllowHotspot(Boolean value) { allowHotspot = value; }
    public Boolean getAllowBluetooth() { return allowBluetooth; }
    public void setAllowBluetooth(Boolean value) { allowBluetooth = value; }
    public Boolean getKeepAlive() { return keepAlive; }
    public void setKeepAlive(Boolean value) { keepAlive = value; }
    public String getLastUser() { return lastUser; }
    public void setLastUser(String value) { lastUser = value; }
    public String getServerName() { return serverName; }
    public void setServerName(String value) { serverName = value; }
    public Integer getLocalPort() { return localPort; }
    public void setLocalPort(Integer value) { localPort = value; }
    public CertUtils.CertificateEntry getUserCertificate() { return userCertificate; }
    public void setUserCertificate(CertUtils.CertificateEntry value) { userCertificate = value; }
    public String getEncryptedPassword() { return encryptedPassword; }
    public void setEncryptedPassword(String value) { encryptedPassword = value; }
    public String getAuthValue() { return authValue; }
    public void setAuthValue(String value) { authValue = value; }
    public Boolean getUseCert() { return useCert; }
    public void setUseCert(Boolean value) { useCert = value; }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Reads an .sstpcfg file (opened with the app, or fetched through an sstpcfg: link): an
         * XML document whose root element "sstpcfg" holds one "sstp" element per profile, each as
         * the profile writes itself (writeXml, the form ProfileManager saves):
         *
         * <pre>
         * &lt;sstpcfg&gt;
         *   &lt;sstp&gt;&lt;field name="name" kind="text"&gt;Office&lt;/field&gt;
         *     &lt;field name="serverHost" kind="text"&gt;vpn.example.com&lt;/field&gt;...&lt;/sstp&gt;
         *   &lt;sstp&gt;...&lt;/sstp&gt;
         * &lt;/sstpcfg&gt;
         * </pre>
         *
         * Anything else throws: XmlPullParserException for a file that is not such a document.
         */
        public static List<VpnProfile2> parseCertificates(InputStream stream)
                throws IOException, XmlPullParserException, ProfileCreateException {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(stream, null);
            parser.nextTag();
            return readProfiles(parser, "sstpcfg", "sstp");
        }

        /**
         * Reads a file of profiles: a root element (the parser stands on it) holding one element
         * per profile, each as the profile writes itself.
         */
        static List<VpnProfile2> readProfiles(XmlPullParser parser, String root, String tag)
                throws IOException, XmlPullParserException, ProfileCreateException {
            parser.require(XmlPullParser.START_TAG, null, root);
            ArrayList<VpnProfile2> profiles = new ArrayList<>();
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                parser.require(XmlPullParser.START_TAG, null, tag);
                profiles.add(ProfileManager.ProfileQueries.parseProfile(parser));
            }
            return profiles;
        }
    }
}
