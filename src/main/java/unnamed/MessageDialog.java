/*
 * Shows a text message with an OK button, with an optional Cancel button and an optional scrolling
 * text area. The factories set the title, message and flags; onCreateView chooses which text view
 * in message_dialog shows the message and registers the buttons with the base class. OK notifies
 * the listener and dismisses; Cancel goes through the base class cancel path.
 */
package unnamed;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.valrevan.vpnclient.R;

public final class MessageDialog extends BaseDialogFragment<MessageDialog> {
    /**
     * Kept as a CharSequence so spans such as links survive to the text view.
     */
    private CharSequence message;
    private boolean scrollable;
    private boolean showCancel;

    /**
     * Without a listener, OK just dismisses.
     */
    public static MessageDialog newMessage(String title, CharSequence message) {
        return newMessageWithListener(title, message, null);
    }

    public static MessageDialog newMessageWithListener(String title, CharSequence message, DialogListener listener) {
        MessageDialog dialog = new MessageDialog();
        dialog.title = title;
        dialog.message = message;
        dialog.listener = listener;
        return dialog;
    }

    /**
     * The listener is fixed to null, so closing this dialog reports nothing.
     */
    public static MessageDialog newScrollableMessage(String title, CharSequence message) {
        MessageDialog dialog = new MessageDialog();
        dialog.title = title;
        dialog.message = message;
        dialog.scrollable = true;
        dialog.listener = null;
        return dialog;
    }

    /**
     * Adds a Cancel button whose click reaches the listener with isCancelled() true.
     */
    public static MessageDialog newCancelableMessage(String title, CharSequence message, DialogListener listener) {
        MessageDialog dialog = new MessageDialog();
        dialog.title = title;
        dialog.message = message;
        dialog.showCancel = true;
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.message_dialog, container, false);
        TextView textView;
        // Scrollable mode hides the plain text view and writes into scroll_text; otherwise the
        // whole scroll group is hidden and the plain text view is used.
        if (scrollable) {
            View hidden = dialogView.findViewById(R.id.text);
            hidden.setVisibility(View.GONE);
            hidden = dialogView.findViewById(R.id.scroll_text);
            textView = (TextView) hidden;
        } else {
            View hidden = dialogView.findViewById(R.id.scroll_grp);
            hidden.setVisibility(View.GONE);
            hidden = dialogView.findViewById(R.id.text);
            textView = (TextView) hidden;
        }

        textView.setText(message);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The base class has already recorded the positive click, so the listener sees
                // isPositiveClicked() true.
                MessageDialog.this.notifyResult();
                dismiss();
            }
        });
        if (showCancel) {
            this.setNegativeButton(R.string.cancel);
        }
        return dialogView;
    }
}
