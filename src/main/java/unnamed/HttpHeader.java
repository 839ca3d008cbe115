package unnamed;

import java.io.Serializable;

/**
 * One custom HTTP header of a connection, "Name: value". toString gives that text and the String
 * constructor reads it back; text without a name before the colon is rejected.
 */
public final class HttpHeader implements Serializable {
    public final String name;
    public final String value;

    public HttpHeader(String name, String value) {
        if (name == null || name.trim().isEmpty() || name.contains(":")) {
            throw new IllegalArgumentException("Invalid header name: " + name);
        }
        this.name = name.trim();
        this.value = value != null ? value.trim() : "";
    }

    public HttpHeader(String text) {
        this(text.substring(0, Math.max(text.indexOf(':'), 0)), text.substring(text.indexOf(':') + 1));
    }

    @Override
    public String toString() {
        return name + ": " + value;
    }
}
