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
 * The OpenConnect profile ("opnc", also registered as "openconnect"). The server, port, proxy and
 * DNS are the shared fields of VpnProfile2; this class adds the certificate page
 * (CertificateFormFragment): the client certificates to generate or import, the CA, and the
 * credentials kept under fingerprint protection (wrapPassword for the key, wrapSubject and
 * wrapIssuer for the user name and password).
 */
public class CertSettings extends VpnProfile2 {
    public ArrayList<CertUtils.CertificateEntry> subjects = new ArrayList<>();
    private CertUtils.CertificateEntry issuer;
    private Boolean selfSigned;
    /** 0 generate, 1 import, 2 both. */
    private Integer mode;
    private CertUtils.CertificateEntry certFile;
    private String keyFileData;
    private String keyPassword;
    private String privateKey;
    private String privateKeyPassword;
    private Integer validity;
    /** The templates offered for the certificate, and the value of the one chosen. */
    public ArrayList<TemplateItem> templates = new ArrayList<>();
    private String templateName;
    private Boolean isDefault;

    // credentials: kept only encrypted, under the fingerprint key
    public String wrapPassword;
    public String wrapSubject;
    public String wrapIssuer;

    public CertSettings() {
    }

    public CertSettings(XmlPullParser parser) throws IOException, XmlPullParserException {
        readXml(parser);
    }

    @Override
    public String getTypeName() {
        return "OpenConnect";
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
        wrapSubject = username;
    }

    @Override
    public void setPassword(String password) {
        wrapIssuer = password;
    }

    @Override
    public String getUsername() {
        return wrapSubject;
    }

    @Override
    public String getPassword() {
        return wrapIssuer;
    }

    @Override
    protected String[] getCredentials() {
        return new String[]{wrapPassword, wrapSubject, wrapIssuer};
    }

    @Override
    protected void setCredentials(String[] credentials) {
        wrapPassword = credentials[0];
        wrapSubject = credentials[1];
        wrapIssuer = credentials[2];
    }

    public void addSubject(CertUtils.CertificateEntry entry) {
        subjects.add(entry);
    }

    public CertUtils.CertificateEntry getIssuer() { return issuer; }
    public void setIssuer(CertUtils.CertificateEntry value) { issuer = value; }
    public Boolean getSelfSigned() { return selfSigned; }
    public void setSelfSigned(Boolean value) { selfSigned = value; }
    public Integer getMode() { return mode; }
    public void setMode(Integer value) { mode = value; }
    public CertUtils.CertificateEntry getCertFile() { return certFile; }
    public void setCertFile(CertUtils.CertificateEntry value) { certFile = value; }
    public String getKeyFileData() { return keyFileData; }
    public void setKeyFileData(String value) { keyFileData = value; }
    public String getKeyPassword() { return keyPassword; }
    public void setKeyPassword(String value) { keyPassword = value; }
    public String getPrivateKey() { return privateKey; }
    public void setPrivateKey(String value) { privateKey = value; }
    public String getPrivateKeyPassword() { return privateKeyPassword; }
    public void setPrivateKeyPassword(String value) { privateKeyPassword = value; }
    public Integer getValidity() { return validity; }
    public void setValidity(Integer value) { validity = value; }
    public String getTemplateName() { return templateName; }
    public void setTemplateName(String value) { templateName = value; }
    public Boolean getDefault() { return isDefault; }
    public void setDefault(Boolean value) { isDefault = value; }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Reads the profiles of an .opnccfg file (opened with the app, or fetched through an
         * opnccfg: link) or of an AnyConnect XML profile (picked in the file browser).
         *
         * An .opnccfg file is written as an .sstpcfg file (CertificateSettings.Companion), with
         * the root element "opnccfg" and one "opnc" element per profile.
         *
         * An AnyConnect profile (root element "AnyConnectProfile") gives one profile per HostEntry
         * of its ServerList: the entry's HostName is the name, its HostAddress the server.
         * Anything else throws: XmlPullParserException for a file that is not such a document.
         */
        public static List<VpnProfile2> parseConfigs(InputStream stream)
                throws IOException, XmlPullParserException, ProfileCreateException {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(stream, null);
            parser.nextTag();
            ArrayList<VpnProfile2> profiles = new ArrayList<>();
            if ("AnyConnectProfile".equals(parser.getName())) {
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG && "HostEntry".equals(parser.getName())) {
                        profiles.add(readHostEntry(parser));
                    }
                }
                return profiles;
            }
            return CertificateSettings.Companion.readProfiles(parser, "opnccfg", "opnc");
        }

        private static CertSettings readHostEntry(XmlPullParser parser) throws IOException, XmlPullParserException {
            CertSettings profile = new CertSettings();
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                if ("HostName".equals(parser.getName())) {
                    profile.name = XmlParserUtils.readText(parser).trim();
                } else if ("HostAddress".equals(parser.getName())) {
                    profile.serverHost = XmlParserUtils.readText(parser).trim();
                } else {
                    XmlParserUtils.skipSubTree(parser);
                }
            }
            if (profile.name.isEmpty() && profile.serverHost != null) profile.name = profile.serverHost;
            return profile;
        }
    }
}
