/*
 * Shows simple one-button message dialogs from strings or string resources, taking the Context
 * from an Activity or from an attached Fragment. Every path ends in showMessageDialog, which
 * reuses the message_dialog layout inside a platform AlertDialog with a single OK button.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.valrevan.vpnclient.R;

import kotlin.jvm.internal.Intrinsics;

public final class DialogUtils
{
    /**
     * Always uses R.string.error as the title.
     */
    public static final void showMessageResource(Activity activity, int messageResource) {
        showMessageResources(activity, R.string.error, messageResource);
    }

    public static final void showMessage(Activity activity, String title, CharSequence message) {
        showMessageDialog((Context) activity, title, message);
    }

    private static final void showMessageResources(Context context, int titleResource, int messageResource) {
        showMessageDialog(context, context.getString(titleResource), (CharSequence) context.getString(messageResource));
    }

    @SuppressLint({"InflateParams"})
    private static final void showMessageDialog(Context context, String title, CharSequence message) {
        // Inflated with no parent because AlertDialog supplies the container later.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.message_dialog, null);
        // The scrolling text group and the layout's own button panel are hidden; the plain text
        // view shows the message and AlertDialog supplies the OK button.
        View hidden = dialogView.findViewById(R.id.scroll_grp);
        hidden.setVisibility(View.GONE);
        hidden = dialogView.findViewById(R.id.dialog_button_panel);
        hidden.setVisibility(View.GONE);
        TextView textView = (TextView) dialogView.findViewById(R.id.text);
        textView.setText(message);
        // LinkMovementMethod makes links in a spanned message clickable.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle((CharSequence) title);
        builder.setView(dialogView);
        // A null listener means OK just closes the dialog.
        builder.setPositiveButton((CharSequence) context.getString(R.string.ok), null);
        builder.show();
    }

    public static final void showHostMessageResources(Fragment fragment, int titleResource, int messageResource) {
        Context context = fragment.getContext();
        // A fragment that is not attached has no context, so this throws a NullPointerException
        // instead of showing anything.
        if (context == null) {
            Intrinsics.throwNpe();
        }

        showMessageResources(context, titleResource, messageResource);
    }

    public static final void showHostMessage(Fragment fragment, String title, CharSequence message) {
        Context context = fragment.getContext();
        if (context == null) {
            Intrinsics.throwNpe();
        }

        showMessageDialog(context, title, message);
    }
}
