/*
 * Writes and reads password-encrypted backups of the default SharedPreferences and the listed
 * profiles. writeBackup serializes each setting with its value type, then each profile's XML, into
 * a deflate stream. It encrypts the result and writes the header before the ciphertext.
 * readProfiles takes the bytes after the header, decrypts and, if needed, inflates them. It then
 * replays the entries into a preferences editor and parses the elements inside profiles. Both
 * directions derive key and nonce through cipher, so password and salt decide whether decryption
 * succeeds.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import it.valrevan.vpnclient.R;

/**
 * The backup file of all profiles and the app settings. It starts with a header of 26 bytes, as
 * MainActivity.importBackup reads it: the format tag (HEADERS[0]), the format version and the
 * compression (two big-endian ints), then the 8-byte salt. The rest is an XML document, deflated
 * when compression is 1, encrypted with AES-GCM under a key and nonce derived from the password
 * and the salt (PBKDF2), so a wrong password fails the tag check.
 */
public final class BackupHelper {
    /**
     * Tags that requiresPassword accepts; writeBackup always writes the first.
     */
    public static final String[] HEADERS = {"VPNCBACKUP"};
    private static final int VERSION = 1;
    private static final int COMPRESSION_DEFLATE = 1;
    /**
     * PBKDF2 rounds. Changing this changes the derived key, so earlier backups would no longer
     * decrypt.
     */
    private static final int ITERATIONS = 10000;
    /** Settings of this install that a backup neither carries nor replaces: the device key's seed. */
    private static final List<String> DEVICE_KEYS = Arrays.asList("install_id", "do_not_use_keystore");

    private BackupHelper() {
    }

    /** The backups written here always hold a password; any other file is not a backup. */
    public static boolean requiresPassword(Context context, Uri uri) {
        // Only the tag is checked: a file whose first bytes spell a listed tag counts as a backup.
        // A short read or any error gives false.
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            byte[] tag = new byte[HEADERS[0].length()];
            return input.read(tag) == tag.length && Arrays.asList(HEADERS).contains(new String(tag, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return false;
        }
    }

    public static void writeBackup(Context context, Uri uri, String password)
            throws IOException, GeneralSecurityException, XmlPullParserException {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // The serializer writes into the deflater, so plain holds the complete compressed XML only
        // after deflater.close().
        DeflaterOutputStream deflater = new DeflaterOutputStream(plain);
        XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
        serializer.setOutput(deflater, "utf-8");
        serializer.startDocument("utf-8", true);
        serializer.startTag(null, "backup");
        serializer.startTag(null, "settings");
        for (Map.Entry<String, ?> entry : settings(context).getAll().entrySet()) {
            Object value = entry.getValue();
            // Device keys are left out, so a restore on another device keeps that device's own
            // values.
            if (DEVICE_KEYS.contains(entry.getKey())) continue;
            serializer.startTag(null, "entry");
            serializer.attribute(null, "name", entry.getKey());
            if (value instanceof Set) {
                serializer.attribute(null, "type", "Set");
                for (Object item : (Set<?>) value) {
                    serializer.startTag(null, "item").text(item.toString()).endTag(null, "item");
                }
            } else {
                // The simple class name (Boolean, Integer, Long, Float, String) is what
                // readProfiles uses to restore the type.
                serializer.attribute(null, "type", value.getClass().getSimpleName());
                serializer.text(value.toString());
            }
            serializer.endTag(null, "entry");
        }
        serializer.endTag(null, "settings");
        serializer.startTag(null, "profiles");
        for (VpnProfile2 profile : ProfileManager.ProfileQueries.getProfileList()) {
            profile.writeXml(serializer);
        }
        serializer.endTag(null, "profiles");
        serializer.endTag(null, "backup");
        serializer.endDocument();
        // Finishes the deflate stream; encrypting plain before this would lose its tail.
        deflater.close();

        // A fresh salt for each backup gives each file its own key and nonce, even with the same
        // password, so no GCM nonce is reused under one key.
        byte[] salt = new byte[8];
        new SecureRandom().nextBytes(salt);
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, password, salt).doFinal(plain.toByteArray());
        OutputStream output = context.getContentResolver().openOutputStream(uri);
        // openOutputStream can return null, which is reported as an IOException naming the uri.
        if (output == null) throw new IOException(uri.toString());
        DataOutputStream data = new DataOutputStream(output);
        // The 10 tag bytes, two 4-byte ints and 8 salt bytes make the 26-byte header. The GCM
        // output follows, ending with its 16-byte tag.
        data.write(HEADERS[0].getBytes(StandardCharsets.UTF_8));
        data.writeInt(VERSION);
        data.writeInt(COMPRESSION_DEFLATE);
        data.write(salt);
        data.write(encrypted);
        data.close();
    }

    /**
     * Reads the profiles of the backup whose header was read from input, and restores its
     * settings: with merge they are written over the current ones, without they replace them.
     */
    public static Set<VpnProfile2> readProfiles(Context context, InputStream input, String header, String password,
                                                int compression, byte[] salt, boolean merge) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        // Reads to the end of the stream; the whole ciphertext is buffered because GCM
        // authenticates it in one doFinal.
        for (int n; (n = input.read(chunk)) != -1; ) {
            buffer.write(chunk, 0, n);
        }
        byte[] plain;
        try {
            plain = cipher(Cipher.DECRYPT_MODE, password, salt).doFinal(buffer.toByteArray());
        } catch (GeneralSecurityException e) {
            // A wrong password and a damaged file both fail the tag check, and both are reported
            // as a wrong password.
            throw new BackupException(context.getString(R.string.backup_wrong_password));
        }
        InputStream content = new ByteArrayInputStream(plain);
        // Any compression value other than 1 reads the plaintext as uncompressed XML.
        if (compression == COMPRESSION_DEFLATE) {
            content = new InflaterInputStream(content);
        }
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(content, "utf-8");
        SharedPreferences.Editor editor = settings(context).edit();
        // Without merge, every key except the device keys is removed. The removals and the
        // restored puts share one editor, and each put comes later, so keys present in the backup
        // end with the restored value. Nothing changes before commit.
        if (!merge) {
            for (String key : settings(context).getAll().keySet()) {
                if (!DEVICE_KEYS.contains(key)) editor.remove(key);
            }
        }
        HashSet<VpnProfile2> profiles = new HashSet<>();
        boolean inProfiles = false;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.END_TAG && "profiles".equals(parser.getName())) {
                inProfiles = false;
            }
            if (event != XmlPullParser.START_TAG) continue;
            if (inProfiles) {
                // Once inside profiles, each start tag reached is given to parseProfile; the
                // profiles end tag switches the flag back.
                profiles.add(ProfileManager.ProfileQueries.parseProfile(parser));
            } else if ("profiles".equals(parser.getName())) {
                inProfiles = true;
            } else if ("entry".equals(parser.getName())) {
                String name = parser.getAttributeValue(null, "name");
                String type = parser.getAttributeValue(null, "type");
                if ("Set".equals(type)) {
                    HashSet<String> items = new HashSet<>();
                    // Collects each item child's text until the entry's end tag; an entry with no
                    // items gives an empty set.
                    while (parser.nextTag() == XmlPullParser.START_TAG) {
                        items.add(parser.nextText());
                    }
                    editor.putStringSet(name, items);
                    continue;
                }
                String text = parser.nextText();
                if ("Boolean".equals(type)) editor.putBoolean(name, Boolean.parseBoolean(text));
                else if ("Integer".equals(type)) editor.putInt(name, Integer.parseInt(text));
                else if ("Long".equals(type)) editor.putLong(name, Long.parseLong(text));
                else if ("Float".equals(type)) editor.putFloat(name, Float.parseFloat(text));
                else editor.putString(name, text);
            }
        }
        // commit writes synchronously, so the settings are in place when the profiles are
        // returned.
        editor.commit();
        return profiles;
    }

    /** The app's settings (VpnSettings keeps them in the default preferences). */
    private static SharedPreferences settings(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static Cipher cipher(int mode, String password, byte[] salt) throws GeneralSecurityException {
        // Requests 352 bits of PBKDF2 output: bytes 0 to 31 become the AES-256 key and bytes 32 to
        // 43 the 12-byte GCM nonce.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256 + 96);
        byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(derived, 0, 32, "AES"),
                new GCMParameterSpec(128, Arrays.copyOfRange(derived, 32, 44)));
        return cipher;
    }

    /** A backup that cannot be restored as it is; its message is shown to the user. */
    public static final class BackupException extends Exception {
        public BackupException(String message) {
            super(message);
        }
    }
}
