/*
 * Reports whether the device's UI mode is television; a missing UiModeManager or any exception
 * while asking counts as not a television.
 */
package unnamed;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

public final class TvUtils {

    public static boolean isTelevision(Context context) {
        try {
            UiModeManager uiModeManager = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                return true;
        } catch (Exception ignored) {
        }
        return false;
    }
}
