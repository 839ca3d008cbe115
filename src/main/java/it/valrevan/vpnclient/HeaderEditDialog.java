/*
 * Dialog fragment for editing one HTTP header. newInstance stores the starting header and wraps
 * the caller's listener. onCreateView fills the two fields and wires the buttons. After the result
 * is notified, the caller reads the outcome through the two getters.
 */
package it.valrevan.vpnclient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import unnamed.BaseDialogFragment;
import unnamed.HttpHeader;

/**
 * Edits one custom HTTP header, name and value. OK keeps the dialog open while the name is not
 * valid; the listener reads isConfirmed() and getValue().
 */
public final class HeaderEditDialog extends BaseDialogFragment<HeaderEditDialog> {
    public interface Listener {
        void onResult(HeaderEditDialog dialog);
    }

    private HttpHeader value;
    private EditText nameInput;
    private EditText valueInput;

    public static HeaderEditDialog newInstance(HttpHeader initialValue, Listener listener) {
        HeaderEditDialog dialog = new HeaderEditDialog();
        dialog.value = initialValue;
        // The base class hands the dialog back as its general type; the cast restores
        // HeaderEditDialog for the caller's Listener.
        dialog.listener = result -> listener.onResult((HeaderEditDialog) result);
        return dialog;
    }

    public boolean isConfirmed() {
        return isPositiveClicked();
    }

    public HttpHeader getValue() {
        // Until OK succeeds, this is the header passed to newInstance, which may be null.
        return value;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.http_header_dialog, container, false);
        setTitle(getString(R.string.http_header));
        nameInput = view.findViewById(R.id.header_name);
        valueInput = view.findViewById(R.id.header_value);
        // Fields are filled only on first creation, so after a restore the views keep what the
        // user typed.
        if (savedInstanceState == null && value != null) {
            nameInput.setText(value.name);
            valueInput.setText(value.value);
        }
        setPositiveButton(R.string.ok, v -> {
            try {
                // The HttpHeader constructor does the checking. On IllegalArgumentException the
                // name field is marked and the handler returns before notifyResult, so value keeps
                // its previous header.
                value = new HttpHeader(nameInput.getText().toString(), valueInput.getText().toString());
            } catch (IllegalArgumentException e) {
                nameInput.setError(getString(R.string.error_field_required));
                return;
            }
            notifyResult();
            dismiss();
        });
        setNegativeButton(R.string.cancel);
        return view;
    }
}
