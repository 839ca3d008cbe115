/*
 * Provides the JVM with an "AndroidKeyStore" provider that registers an AES key generator and a
 * KeyStore. Both read and write the static keys map. The generator must first be initialised with
 * a KeyGenParameterSpec, whose alias becomes the key's name in the map; the store then looks keys
 * up by that alias. Creating a new provider instance empties the map.
 */
package unnamed;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Android's keystore, which the JVM lacks (a test adds it with Security.addProvider): its AES key
 * generator keeps each key under the alias of its KeyGenParameterSpec, where the key store finds
 * it. The keys are plain AES keys; no user authentication guards them.
 */
public final class AndroidKeyStore extends Provider {
    /**
     * Static and concurrent, so every Store and Generator instance sees the same keys, including
     * across threads.
     */
    static final Map<String, Key> keys = new ConcurrentHashMap<>();

    public AndroidKeyStore() {
        super("AndroidKeyStore", "1", "Android's keystore, for the tests");
        // Clearing here means adding a new provider drops keys made by an earlier one.
        keys.clear();
        // Maps the service type and algorithm to the inner class names the JCA instantiates.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias;

        @Override
        protected void engineInit(SecureRandom random) {
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            // Only a KeyGenParameterSpec is accepted; any other spec type fails this cast with
            // ClassCastException.
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
        }

        @Override
        protected void engineInit(int size, SecureRandom random) {
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // 16 random bytes give a 128-bit AES key. The alias comes from the spec init; without
            // that init the alias is null, and the map rejects a null key with
            // NullPointerException.
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            keys.put(alias, key);
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        /**
         * Returns the key stored under the alias and ignores the password; an unknown alias gives
         * null.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        /**
         * Every entry is a key entry, so this matches engineContainsAlias.
         */
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public int engineSize() { return keys.size(); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, key); }
        /**
         * Encoded key bytes and certificate entries are refused with
         * UnsupportedOperationException; only Key objects can be stored.
         */
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        /**
         * No certificates are kept, so chain, certificate and date lookups give null.
         */
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Load and store do nothing, so KeyStore.load(null) succeeds and keys live only in the
         * map.
         */
        @Override public void engineLoad(InputStream in, char[] password) { }
        @Override public void engineStore(OutputStream out, char[] password) { }
    }
}
