/*
 * Checks IP literals and host names by pattern alone. isIpv4 and isHostname match whole strings
 * against precompiled regexes. isIpv6 splits on "::" and ":" and counts groups, and uses isIpv4
 * for a dotted tail. Null always yields false.
 */
package unnamed;

import java.util.regex.Pattern;

/**
 * Literal address and host name checks; nothing is looked up.
 */
public final class AddressValidator {
    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    private static final Pattern HOSTNAME = Pattern.compile(
            "(?=.{1,253}$)([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)*[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.?");
    private static final Pattern IPV6_GROUP = Pattern.compile("[0-9A-Fa-f]{1,4}");

    public static boolean isIpv4(String value) {
        return value != null && IPV4.matcher(value).matches();
    }

    /** Eight groups, or fewer around one "::"; the last 32 bits may be written as IPv4. */
    public static boolean isIpv6(String value) {
        if (value == null || !value.contains(":")) {
            return false;
        }
        String text = value;
        if (text.indexOf('.') >= 0) {
            int last = text.lastIndexOf(':');
            if (!isIpv4(text.substring(last + 1))) {
                return false;
            }
            text = text.substring(0, last + 1) + "0:0";
        }
        // Limit -1 keeps empty edges. "::" alone gives two empty halves and zero groups, which
        // passes the check of at most 7.
        String[] halves = text.split("::", -1);
        if (halves.length > 2) {
            return false;
        }
        int groups = 0;
        for (String half : halves) {
            if (half.isEmpty()) {
                continue;
            }
            for (String group : half.split(":", -1)) {
                if (!IPV6_GROUP.matcher(group).matches()) {
                    return false;
                }
                groups++;
            }
        }
        // With "::" at least one group is elided, so at most 7 may be written.
        return halves.length == 2 ? groups <= 7 : groups == 8;
    }

    public static boolean isIpAddress(String value) {
        return isIpv4(value) || isIpv6(value);
    }

    public static boolean isHostname(String value) {
        return value != null && HOSTNAME.matcher(value).matches();
    }
}
