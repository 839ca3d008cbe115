/*
 * Resolves attributes of the context's current theme, following references, and returns 0 or null
 * when an attribute is not defined.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public final class ThemeUtils {

    public static int getDialogThemeResId(Context context) {
        TypedValue drawableFromTheme = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.dialogTheme, drawableFromTheme, true)) {
            return drawableFromTheme.resourceId;
        }
        return 0;
    }

    public static Drawable getThemeDrawable(Context context, int attributeId) {
        TypedValue drawableFromTheme = new TypedValue();
        if (context.getTheme().resolveAttribute(attributeId, drawableFromTheme, true)) {
            // The single-argument Resources.getDrawable loads the drawable without applying the
            // context's theme.
            return context.getResources().getDrawable(drawableFromTheme.resourceId);
        }
        return null;
    }
}
