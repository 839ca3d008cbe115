/*
 * Builds a display title by prefixing text with a breadcrumb read from an intent extra, joined
 * through the app's format and separator string resources.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import it.valrevan.vpnclient.R;

public final class BreadcrumbHelper
{
  // Prefixes the text with the breadcrumb passed in the intent, if any
  public static CharSequence getBreadcrumb(Context paramContext, Intent paramIntent, String paramString)
  {
    if (paramContext == null) {
      throw new IllegalArgumentException("context cannot be null");
    }
    if (paramString == null) {
      return "";
    }
    if (paramIntent == null) {
      return paramString;
    }
    try
    {
      String localBreadcrumb = paramIntent.getStringExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB");
      if (localBreadcrumb != null) {
        // The format string receives three arguments in this order: the breadcrumb, the separator
        // resource, then the original text.
        return paramContext.getString(R.string.breadcrumb_format, new Object[] { localBreadcrumb, paramContext.getString(R.string.breadcrumb_separator), paramString });
      }
      return paramString;
    }
    catch (Exception localException) {}
    // Reached only when reading the extra or formatting throws; the exception is dropped and the
    // caller gets an empty title.
    return "";
  }
}
