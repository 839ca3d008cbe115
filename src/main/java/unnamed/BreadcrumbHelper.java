package unnamed;

import android.content.Context;
import android.content.Intent;

public final class BreadcrumbHelper
{
  // Prefixes the text with the breadcrumb passed in the intent, if any
  public static CharSequence getBreadcrumb(Context paramContext, Intent paramIntent, String paramString)
  {
    if (paramContext == null) {
      throw new IllegalArgumentException("context cannot be null");
    }
    // Null text yields "" even when the intent carries a breadcrumb.
    if (paramString == null) {
      return "";
    }
    if (paramIntent == null) {
      return paramString;
    }
    // Any exception here yields "", not the plain text.
    try
    {
      String localBreadcrumb = paramIntent.getStringExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB");
      if (localBreadcrumb != null) {
        return paramContext.getString(2131690032, new Object[] { localBreadcrumb, paramContext.getString(2131690033), paramString });
      }
      return paramString;
    }
    catch (Exception localException) {}
    return "";
  }
}
