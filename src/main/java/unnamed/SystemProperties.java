/*
 * Reads an Android system property by name and always returns a non-null string. Below API 26 it
 * first calls the hidden android.os.SystemProperties.get by reflection. If that yields null or was
 * skipped, it runs the getprop command on API 16 and later and takes the first line of its output.
 * If both fail, the result is the empty string.
 */
package unnamed;

import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public final class SystemProperties {

    public static String getSystemProperty(final String propName) {
        // use undocumented SystemProperties.get()
        String value = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            try {
                Class SystemProperties = Class.forName("android.os.SystemProperties");
                Method SystemProperties_get = SystemProperties.getMethod("get", String.class);
                value = (String) SystemProperties_get.invoke(null, propName);
            } catch (Exception ignored) {
            }
        }
        if (value == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                // fall back to the getprop command
                Process p = Runtime.getRuntime().exec(new String[]{"getprop", String.valueOf(propName)});
                BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                value = in.readLine();
                p.destroy();
            } catch (Exception ignored) {
            }
        }
        if (value == null)
            value = "";
        return value;
    }
}
