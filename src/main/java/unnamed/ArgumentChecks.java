package unnamed;

import android.content.Intent;
import android.os.Bundle;

/**
 * Checks what the Locale/Tasker host hands over: an Intent's extras or a plug-in Bundle must
 * unparcel. One that does not (a class of another app inside it) is emptied, so that reading it
 * later gives nothing instead of an exception. Null is left as it is.
 */
public final class ArgumentChecks {
    private ArgumentChecks() {
    }

    public static void check(Object argument) {
        if (argument instanceof Intent) {
            Intent intent = (Intent) argument;
            if (!unparcels(intent.getExtras())) {
                intent.replaceExtras(new Bundle());
            }
        } else if (!unparcels((Bundle) argument)) {
            ((Bundle) argument).clear();
        }
    }

    private static boolean unparcels(Bundle bundle) {
        try {
            if (bundle != null) {
                bundle.containsKey(null);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
