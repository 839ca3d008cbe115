/*
 * Serializable reference to a certificate or credential, identified only by its kind and alias and
 * sorted first by kind, then by alias.
 */
package unnamed;

import android.net.Uri;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class CertificateEntry implements Serializable, Comparable {

    /**
     * Declaration order matters because compareEntries sorts by ordinal, so CA entries come before
     * CERT entries, and so on down the list.
     */
    public enum EntryType {
        CA,
        CERT,
        KEY,
        PKCS12,
        SECRET,
        TLS_AUTH,
        TLS_CRYPT,
        EXTRA_CERTS,
        PRIVATE_KEY_PASS,
        AUTH_USER_PASS,
        HTTP_PROXY_PASSWORD,
        SOCKS_PROXY_PASSWORD
    }

    public EntryType type;
    public String path;
    public String alias;
    public String displayName;
    public boolean inline;
    public Uri uri;

    public CertificateEntry(EntryType type, String path, String alias) {
        this(type, path, alias, false);
    }

    public CertificateEntry(EntryType type, String path, String alias, boolean inline) {
        this.type = type;
        this.path = path;
        this.alias = alias;
        this.inline = inline;
    }

    /**
     * Kind decides first: a CA entry with alias "z" still sorts before a CERT entry with alias
     * "a". Only equal kinds fall through to the alias's lexicographic String order.
     */
    public final int compareEntries(CertificateEntry other) {
        if (this.type.ordinal() > other.type.ordinal()) {
            return 1;
        }
        if (this.type.ordinal() < other.type.ordinal()) {
            return -1;
        }
        return this.alias.compareTo(other.alias);
    }

    @Override
    public final int compareTo(Object o) {
        return compareEntries((CertificateEntry) o);
    }

    /**
     * Only type and alias count, so entries that differ just in path, inline flag, uri or
     * displayName are equal, matching hashCode and a zero result from compareEntries.
     */
    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof CertificateEntry)) {
            return false;
        }
        CertificateEntry entry = (CertificateEntry) other;
        return this.type == entry.type && Intrinsics.areEqual(this.alias, entry.alias);
    }

    @Override
    public final int hashCode() {
        return (this.type.hashCode() * 31) + this.alias.hashCode();
    }
}
