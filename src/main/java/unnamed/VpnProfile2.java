package unnamed;

import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import it.valrevan.main.ShortcutActivity;

/**
 * The profile model. A subclass is registered per VPN type in VpnApplication; ProfileManager
 * creates it through the no-argument constructor (a new profile) or the XmlPullParser one (a saved
 * profile, read by readXml). Every non-static, non-transient field of the class and its subclasses is written to
 * the profile's XML: strings, numbers and booleans as text, other values serialized.
 *
 * The connection actions ask the VPN service (it.valrevan.vpnservice) to act: connectWithUi goes
 * through PrepareVpnServiceActivity for Android's VPN consent, the others send the service one of
 * the ACTION_* intents with the profile's uuid in P01 and the reason in P02.
 */
public abstract class VpnProfile2 extends OptionStore implements Serializable {

    public static final ProfileHelper HELPER = new ProfileHelper();

    public static final String SERVICE_CLASS = "it.valrevan.vpnservice.VpnClientService";
    public static final String PREPARE_CLASS = "it.valrevan.vpnservice.PrepareVpnServiceActivity";
    public static final String ACTION_DISCONNECT = "VCS.A02";
    public static final String ACTION_PAUSE = "VCS.A03";
    public static final String ACTION_RESUME = "VCS.A04";
    public static final String ACTION_RECONNECT = "VCS.A05";
    public static final String ACTION_CANCEL_REQUEST = "VCS.A06";
    public static final String ACTION_TRUST_SERVER = "VCS.A07";

    public String name = "";
    public String uuid = UUID.randomUUID().toString();
    public String owner;
    public String ownerTag;
    public boolean isPreferred;
    public Boolean isEnabled;
    public Boolean isVisible;
    public Boolean isDisabled;
    public Boolean isGlobal;
    public Boolean isSsidEnabled;
    public Boolean isFavorite;
    public long connectTimestamp;
    public long usageTimestamp;
    public ArrayList<WifiNetwork> wifiSsids = new ArrayList<>();
    public ArrayList<Route> onDemandRoutes = new ArrayList<>();
    public transient ProfileState stateListener = new ProfileState();
    // set by the editor pages that all profile types share: server, proxy (0 none, 1 HTTP, 2 SOCKS),
    // DNS servers and search domain, blocking of traffic without the VPN
    public String serverHost;
    public Integer serverPort;
    public int proxyType;
    public String proxyHost;
    public Integer proxyPort;
    public ArrayList<String> dnsServers = new ArrayList<>();
    public String domainSuffix;
    public Boolean blockAll;
    /**
     * The credentials encrypted with the fingerprint key, "iv:data" in Base64; "" once the
     * fingerprint option is on and nothing is encrypted yet, null while the option is off.
     */
    public String encryptedKey;
    // per-profile notification settings (NotificationSettingsFragment, below API 26)
    private Boolean vibrateSetting, lightSetting, vibrateEnabled, lightsEnabled, defaultVibrate, defaultLights,
            disconnectedVibrate, disconnectedLights;
    private String ringtoneUri, connectedSound, disconnectedSound;

    public enum ProfileFlag {
        FLAG_PLAIN,
        FLAG_ENCRYPTED,
        FLAG_KEYED
    }

    protected VpnProfile2() {
    }

    /**
     * Reads a profile written by writeXml; the parser stands on the root element. A subclass's
     * XmlPullParser constructor calls it after its own fields are initialised.
     */
    protected final void readXml(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, null);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            if ("field".equals(parser.getName())) {
                String fieldName = parser.getAttributeValue(null, "name");
                String kind = parser.getAttributeValue(null, "kind");
                String text = XmlParserUtils.readText(parser);
                Field field = findField(getClass(), fieldName);
                if (field != null) {
                    setField(field, kind, text);
                }
            } else {
                readFromXml(parser);
            }
        }
    }

    /** The type of the profile as the user sees it, e.g. in the tile's list. */
    public abstract String getTypeName();

    /** The servers of the profile as one line of text. */
    public abstract String getConnectionsText();

    /** Whether the profile names at least one server to connect to. */
    public abstract boolean hasConnections();

    public abstract void setUsername(String username);

    public abstract void setPassword(String password);

    /** The saved user name, null for none; the VPN service hands it to the engine. */
    public String getUsername() {
        return null;
    }

    /** The saved password, null when the VPN service asks the user for it. */
    public String getPassword() {
        return null;
    }

    /** The command line of the profile's engine, for its sandbox service: the server to connect to. */
    public String[] getEngineArgs(Context context) {
        return serverPort == null ? new String[]{"--server", serverHost}
                : new String[]{"--server", serverHost, "--port", serverPort.toString()};
    }

    /** The secrets that fingerprint protection encrypts, in a fixed order; none unless overridden. */
    protected String[] getCredentials() {
        return new String[0];
    }

    protected void setCredentials(String[] credentials) {
    }

    public String getEncryptedKey() {
        return encryptedKey;
    }

    /** A hash of the current credentials, "" when there are none. */
    public String getFingerprintHash() {
        String text = joinCredentials();
        if (text.replace("\0", "").isEmpty()) return "";
        try {
            return Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A cipher of the fingerprint key (made on first use in the Android keystore, usable only after
     * the user authenticates) to encrypt, or with the stored iv decrypt, the credentials.
     */
    public Cipher buildCipher(int mode) throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias("fingerprint")) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("fingerprint",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setUserAuthenticationRequired(true).build());
            generator.generateKey();
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        SecretKey key = (SecretKey) store.getKey("fingerprint", null);
        if (mode == Cipher.DECRYPT_MODE) {
            byte[] iv = encryptedKey.isEmpty() ? new byte[16] : Base64.decode(encryptedKey.split(":")[0], Base64.NO_WRAP);
            cipher.init(mode, key, new IvParameterSpec(iv));
        } else {
            cipher.init(mode, key);
        }
        return cipher;
    }

    public void encryptCredentials(Cipher cipher) throws GeneralSecurityException {
        byte[] data = cipher.doFinal(joinCredentials().getBytes(StandardCharsets.UTF_8));
        encryptedKey = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public void decryptCredentials(Cipher cipher) throws GeneralSecurityException {
        if (encryptedKey.isEmpty()) return;
        byte[] data = cipher.doFinal(Base64.decode(encryptedKey.split(":")[1], Base64.NO_WRAP));
        String[] credentials = new String(data, StandardCharsets.UTF_8).split("\0", -1);
        for (int i = 0; i < credentials.length; i++) {
            if (credentials[i].isEmpty()) credentials[i] = null;
        }
        setCredentials(credentials);
    }

    /** Credentials kept encrypted are not saved plain: called before the profile is saved. */
    public void clearCredentials() {
        if (encryptedKey != null && !encryptedKey.isEmpty()) setCredentials(new String[getCredentials().length]);
    }

    private String joinCredentials() {
        StringBuilder text = new StringBuilder();
        String[] credentials = getCredentials();
        for (int i = 0; i < credentials.length; i++) {
            if (i > 0) text.append('\0');
            if (credentials[i] != null) text.append(credentials[i]);
        }
        return text.toString();
    }

    public Boolean getVibrateSetting() { return vibrateSetting; }
    public void setVibrateSetting(Boolean value) { vibrateSetting = value; }
    public Boolean getLightSetting() { return lightSetting; }
    public void setLightSetting(Boolean value) { lightSetting = value; }
    public Uri getRingtoneUri() { return uri(ringtoneUri); }
    public void setRingtoneUri(Uri value) { ringtoneUri = value != null ? value.toString() : null; }
    public Boolean getVibrateEnabled() { return vibrateEnabled; }
    public void setVibrateEnabled(Boolean value) { vibrateEnabled = value; }
    public Boolean getLightsEnabled() { return lightsEnabled; }
    public void setLightsEnabled(Boolean value) { lightsEnabled = value; }
    public Uri getConnectedSound() { return uri(connectedSound); }
    public void setConnectedSound(Uri value) { connectedSound = value != null ? value.toString() : null; }
    public Boolean getDefaultVibrate() { return defaultVibrate; }
    public void setDefaultVibrate(Boolean value) { defaultVibrate = value; }
    public Boolean getDefaultLights() { return defaultLights; }
    public void setDefaultLights(Boolean value) { defaultLights = value; }
    public Uri getDisconnectedSound() { return uri(disconnectedSound); }
    public void setDisconnectedSound(Uri value) { disconnectedSound = value != null ? value.toString() : null; }
    public Boolean getDisconnectedVibrate() { return disconnectedVibrate; }
    public void setDisconnectedVibrate(Boolean value) { disconnectedVibrate = value; }
    public Boolean getDisconnectedLights() { return disconnectedLights; }
    public void setDisconnectedLights(Boolean value) { disconnectedLights = value; }

    private static Uri uri(String text) {
        return text != null ? Uri.parse(text) : null;
    }

    /** Whether the profile can be chosen for the tiles, widgets and auto-connect. */
    public boolean isSelectable() {
        return hasConnections();
    }

    /** Whether one of the given networks is one of this profile's Wi-Fi networks. */
    public boolean matchesSsids(List<WifiNetwork> networks) {
        if (networks == null || isSsidEnabled != Boolean.TRUE || isDisabled == Boolean.TRUE) return false;
        for (WifiNetwork network : networks) {
            if (network != null && wifiSsids.contains(network)) return true;
        }
        return false;
    }

    @Override
    public void writeXml(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, typeKey());
        for (Field field : fields(getClass())) {
            Object value;
            try {
                value = field.get(this);
            } catch (IllegalAccessException e) {
                throw new IOException(e);
            }
            if (value == null) continue;
            boolean plain = value instanceof String || value instanceof Number || value instanceof Boolean;
            serializer.startTag(null, "field");
            serializer.attribute(null, "name", field.getName());
            serializer.attribute(null, "kind", plain ? "text" : "object");
            serializer.text(plain ? value.toString() : serialize((Serializable) value));
            serializer.endTag(null, "field");
        }
        super.writeXml(serializer);
        serializer.endTag(null, typeKey());
    }

    /** Takes every saved value of the other profile; with keepUuid this profile keeps its own uuid. */
    public void copyFrom(VpnProfile2 other, boolean keepUuid) {
        String ownUuid = uuid;
        try {
            for (Field field : fields(getClass())) {
                field.set(this, field.get(other));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        for (Integer key : new ArrayList<>(optionKeys())) {
            removeKey(key);
        }
        for (Integer key : other.optionKeys()) {
            setString(key, other.getString(key));
        }
        if (keepUuid) uuid = ownUuid;
    }

    /** A copy of this profile with the same uuid, for an editor to change and save in its place. */
    public VpnProfile2 getParentCopy() {
        VpnProfile2 copy = (VpnProfile2) deserialize(serialize(this));
        copy.stateListener = stateListener;
        return copy;
    }

    /** A copy of this profile as a new profile, with a uuid of its own. */
    public VpnProfile2 getCopy() {
        VpnProfile2 copy = (VpnProfile2) deserialize(serialize(this));
        copy.stateListener = new ProfileState();
        copy.uuid = UUID.randomUUID().toString();
        return copy;
    }

    public void save(Context context) {
        ProfileManager.getInstance().saveProfile(this);
    }

    /** Saves the profile, gives it its notification channel group and redraws its shortcuts and widgets. */
    public void applyToSystem(Context context) {
        save(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannelGroup(new NotificationChannelGroup(uuid, name));
        }
        ShortcutActivity.Companion.updatePinnedShortcuts(context, this, false);
        VpnApplication.VpnAppCompanion.updateAllWidgets(context, 0);
    }

    /**
     * Deletes the profile with its saved file and its notification channel group; its pinned
     * shortcuts are disabled and the widgets redrawn.
     */
    public void deleteAndClean(Context context) {
        ProfileManager.getInstance().deleteProfile(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.deleteNotificationChannelGroup(uuid);
        }
        ShortcutActivity.Companion.disableShortcuts(context, this);
        VpnApplication.VpnAppCompanion.updateAllWidgets(context, 0);
    }

    /** Connects, asking Android's VPN consent first when it is needed or forceUi is set. */
    public void connectWithUi(Context context, String reason, boolean forceUi) {
        context.startActivity(createConnectIntent(context, reason).putExtra("P05", forceUi));
    }

    /** The activity intent of connectWithUi, for a PendingIntent (widgets). */
    public Intent createConnectIntent(Context context, String reason) {
        return new Intent().setComponent(new ComponentName(context, PREPARE_CLASS))
                .putExtra("P01", uuid).putExtra("P02", reason)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** The service intent of disconnect. */
    public Intent createDisconnectIntent(Context context, String reason) {
        return serviceIntent(context, ACTION_DISCONNECT, reason);
    }

    /** The service intent of resume. */
    public Intent createResumeIntent(Context context, String reason) {
        return serviceIntent(context, ACTION_RESUME, reason);
    }

    /** The service intent of cancelRequest: the answer to the password request. */
    public Intent createCancelRequestIntent(Context context) {
        return serviceIntent(context, ACTION_CANCEL_REQUEST, null);
    }

    /** The service intent of trustServer: trust the server certificate. */
    public Intent createTrustIntent(Context context) {
        return serviceIntent(context, ACTION_TRUST_SERVER, null);
    }

    /** Disconnects the profile. */
    public void disconnect(Context context, String reason) {
        sendToService(context, ACTION_DISCONNECT, reason);
    }

    /** Pauses the profile's connection. */
    public void pause(Context context, String reason) {
        sendToService(context, ACTION_PAUSE, reason);
    }

    /** Resumes the profile's paused connection. */
    public void resume(Context context, String reason) {
        sendToService(context, ACTION_RESUME, reason);
    }

    /** Reconnects the profile so that a changed configuration takes effect. */
    public void reconnect(Context context, String reason) {
        sendToService(context, ACTION_RECONNECT, reason);
    }

    /** Answers the service's password request by cancelling it. */
    public void cancelRequest(Context context) {
        sendToService(context, ACTION_CANCEL_REQUEST, null);
    }

    /** Answers the service's request to trust the server certificate. */
    public void trustServer(Context context) {
        sendToService(context, ACTION_TRUST_SERVER, null);
    }

    private void sendToService(Context context, String action, String reason) {
        context.startService(serviceIntent(context, action, reason));
    }

    private Intent serviceIntent(Context context, String action, String reason) {
        return new Intent(action).setComponent(new ComponentName(context, SERVICE_CLASS))
                .putExtra("P01", uuid).putExtra("P02", reason);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof VpnProfile2 && uuid.equals(((VpnProfile2) other).uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    private String typeKey() {
        ProfileManager manager = ProfileManager.getInstance();
        for (Map.Entry<String, Class<? extends VpnProfile2>> entry : ProfileManager.getNameToClass(manager).entrySet()) {
            if (entry.getValue() == getClass()) return entry.getKey();
        }
        throw new IllegalStateException("Unregistered profile class " + getClass().getName());
    }

    private static List<Field> fields(Class<?> cls) {
        ArrayList<Field> result = new ArrayList<>();
        for (Class<?> c = cls; c != OptionStore.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()) continue;
                field.setAccessible(true);
                result.add(field);
            }
        }
        return result;
    }

    private static Field findField(Class<?> cls, String fieldName) {
        for (Field field : fields(cls)) {
            if (field.getName().equals(fieldName)) return field;
        }
        return null;
    }

    private void setField(Field field, String kind, String text) {
        try {
            Class<?> type = field.getType();
            Object value;
            if ("object".equals(kind)) value = deserialize(text);
            else if (type == String.class) value = text;
            else if (type == int.class || type == Integer.class) value = Integer.valueOf(text);
            else if (type == long.class || type == Long.class) value = Long.valueOf(text);
            else if (type == boolean.class || type == Boolean.class) value = Boolean.valueOf(text);
            else if (type == float.class || type == Float.class) value = Float.valueOf(text);
            else if (type == double.class || type == Double.class) value = Double.valueOf(text);
            else return;
            field.set(this, value);
        } catch (IllegalAccessException | RuntimeException e) {
            // a value that no longer fits its field keeps the field's default
        }
    }

    private static String serialize(Serializable value) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(buffer);
            out.writeObject(value);
            out.close();
            return Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object deserialize(String text) {
        try {
            return new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP))).readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object readResolve() {
        if (stateListener == null) stateListener = new ProfileState();
        return this;
    }

    /**
     * The connection state of one profile, kept up to date by the VPN service.
     */
    public static final class ProfileState {
        private ConnectionState.ConnectionStatus status = ConnectionState.ConnectionStatus.DISCONNECTED;

        public ConnectionState.ConnectionStatus getStatus() {
            return status;
        }

        public void setStatus(ConnectionState.ConnectionStatus status) {
            this.status = status;
        }

        public boolean isConnected() {
            return status == ConnectionState.ConnectionStatus.CONNECTED;
        }

        public boolean isPaused() {
            return status == ConnectionState.ConnectionStatus.PAUSED;
        }

        /** Whether the connection is anything but disconnected. */
        public boolean isActive() {
            return status != ConnectionState.ConnectionStatus.DISCONNECTED;
        }

        /** Whether the service waits for the user: a password, or trust of the server certificate. */
        public boolean isUserActionRequired() {
            return status == ConnectionState.ConnectionStatus.PWD_REQUEST
                    || status == ConnectionState.ConnectionStatus.SAVE_SERVER_CERT_REQUEST;
        }
    }

    /**
     * Reads a configuration file into a profile. Each profile type knows its own format: the
     * subclass overrides importConfig.
     */
    public static final class ProfileHelper {
        private ProfileHelper() {
        }

        /**
         * Returns false when the stream is not a configuration of the profile's type; dir is the
         * folder of the file, where files that the configuration names are looked up.
         */
        public boolean importProfileFromStream(VpnProfile2 profile, Context context, InputStream stream, File dir) {
            try {
                return profile.importConfig(context, stream, dir);
            } catch (IOException e) {
                return false;
            }
        }
    }

    /** Reads a configuration of this profile's type; false when the stream holds none. */
    protected boolean importConfig(Context context, InputStream stream, File dir) throws IOException {
        return false;
    }
}
