/*
 * Describes settings as a table of entries. Each entry pairs a key with a validator, which turns
 * raw text into a typed value or null to reject it, and a setter, which stores that value into an
 * untyped settings object. applyField finds the entry for a key, validates the text and calls the
 * setter. The factory methods build entries for strings, booleans, positive integers, ports,
 * addresses, certificate names and certificates, each tying a matching validator to a setter of
 * the same value type.
 */
package unnamed;

import android.text.TextUtils;

import it.valrevan.certutils.CertUtils;

import java.io.BufferedReader;
import java.io.StringReader;

public final class SettingsValidator {
    public static abstract interface Validator {
        /**
         * Returns the converted value, or null when the text is not acceptable; it may also throw.
         */
        public abstract Object validate(String s);
    }

    public static abstract interface Setter<T> {
        public abstract void set(Object settings, T value);
    }

    public static final class Setting {
        public final String key;
        public final Validator validator;
        /**
         * Raw Setter, so one array can hold setters of any value type; the factory methods keep
         * each validator's output type in line with its setter.
         */
        public final Setter setter;

        public Setting(String inKey, Validator inValidator, Setter inSetter) {
            this.key = inKey;
            this.validator = inValidator;
            this.setter = inSetter;
        }
    }

    /**
     * Returns true when the key is found and validation and setting finish without an exception.
     * That includes a validator returning null, in which case nothing is stored. Example:
     * portField with "0" returns true but sets nothing. Returns false for an unknown key or any
     * exception.
     */
    public static boolean applyField(Object settings, Setting[] supported, String key, String value) {
        boolean isSetting = false;

        for (Setting setting : supported) {
            if (key.equals(setting.key)) {
                try {
                    Object newValue = setting.validator.validate(value);
                    if (newValue != null)
                        setting.setter.set(settings, newValue);
                    isSetting = true;
                } catch (Exception e) {
                    isSetting = false;
                }
                // The first entry with a matching key wins; later entries with the same key are
                // never reached.
                break;
            }
        }

        return isSetting;
    }

    public static Setting stringField(final String key, final Setter<String> setter) {
        // Null or empty text is rejected.
        return new Setting(key, s -> nonEmptyOrNull(s), setter);
    }

    public static Setting booleanField(final String key, final Setter<Boolean> setter) {
        // Only exact lowercase "true" or "false" pass, so "TRUE" is rejected.
        return new Setting(key, s -> parseBoolean(s), setter);
    }

    public static Setting positiveIntField(final String key, final Setter<Integer> setter) {
        return new Setting(key, new PositiveIntValidator(), setter);
    }

    public static Setting portField(final String key, final Setter<Integer> setter) {
        // Accepts 1 to 65535 inclusive.
        return new Setting(key, new PortValidator(), setter);
    }

    public static Setting addressField(final String key, final Setter<String> setter) {
        return new Setting(key, s -> validAddressOrNull(s), setter);
    }

    public static Setting certNameField(final String key, final Setter<String> setter) {
        return new Setting(key, s -> extractCertName(s), setter);
    }

    public static Setting certificateField(final String key, final Setter<CertUtils.CertificateEntry> setter) {
        return new Setting(key, s -> parseCertificate(s), setter);
    }

    private static String nonEmptyOrNull(String value) {
        return !TextUtils.isEmpty(value) ? value : null;
    }

    private static Boolean parseBoolean(String value) {
        if (!TextUtils.equals(value, "true") && !TextUtils.equals(value, "false"))
            return null;
        return Boolean.parseBoolean(value);
    }

    private static String validAddressOrNull(String value) {
        // Returns the text unchanged when either check accepts it.
        return AddressValidator.isIpAddress(value) || AddressValidator.isHostname(value)
                ? value : null;
    }

    /**
     * Trims each line and ends each line with '\n', the last one included, e.g. "  a \n b" becomes
     * "a\nb\n". Null input throws inside the try and is returned as null.
     */
    private static String trimLines(String value) {
        try {
            BufferedReader bufin = new BufferedReader(new StringReader(value));
            StringBuilder builder = new StringBuilder();
            while (true) {
                String line = bufin.readLine();
                if (line == null) break;
                builder.append(line.trim());
                builder.append('\n');
            }
            value = builder.toString();
        } catch (Exception e) {}
        return value;
    }

    /**
     * Inclusive bounds. Non-numeric or out-of-int-range text gives null.
     */
    private static Integer parseInRange(String value, int min, int max) {
        Integer port = null;
        try {
            int number = Integer.parseInt(value);
            if (number >= min && number <= max)
                port = number;
        } catch (Exception e) {}
        return port;
    }

    /**
     * Strictly greater than min, so with min 0 "0" is rejected and "1" is accepted.
     */
    private static Integer parsePositive(String value, int min) {
        Integer port = null;
        try {
            int number = Integer.parseInt(value);
            if (number > min)
                port = number;
        } catch (Exception e) {}
        return port;
    }

    static final class PortValidator implements Validator {
        private final int min;
        private final int max;

        public PortValidator() {
            this.min = 1;
            this.max = 65535;
        }

        @Override
        public final Object validate(String value) {
            return parseInRange(value, min, max);
        }
    }

    static final class PositiveIntValidator implements Validator {
        private final int min;

        public PositiveIntValidator() {
            this.min = 0;
        }

        @Override
        public final Object validate(String value) {
            return parsePositive(value, min);
        }
    }

    private static String extractCertName(String text) {
        // Lines are trimmed first so indented certificate text still parses.
        text = trimLines(text);
        try {
            final CertUtils.CertInfo ci = CertUtils.parseCertInfo(text.getBytes());
            if (!TextUtils.isEmpty(ci.name))
                return ci.name;
        } catch (Exception e) {}
        // A parse failure or an empty name both give null, so applyField stores nothing.
        return null;
    }

    private static CertUtils.CertificateEntry parseCertificate(String text) {
        text = trimLines(text);
        // Three name lookups are tried in order, the first non-empty result is used, and the entry
        // keeps the trimmed text.
        String name = CertUtils.findPrimaryName(text);
        if (TextUtils.isEmpty(name))
            name = CertUtils.findSecondaryName(text);
        if (TextUtils.isEmpty(name))
            name = CertUtils.findFallbackName(text);
        if (!TextUtils.isEmpty(name))
            return new CertUtils.CertificateEntry(name, text);
        return null;
    }
}
