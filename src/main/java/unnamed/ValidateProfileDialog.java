/*
 * Puts the given configuration text into an editable field. Validate parses that text with a new
 * ChoiceResources profile; a successful import stores the profile in profile, notifies the
 * listener and dismisses the dialog. A false result or an IOException shows a message under the
 * field instead. Load file opens a document picker and copies the chosen file into the field,
 * where it still has to be validated. Instances come from Companion.newInstance, which sets the
 * title, the starting text and the listener.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import it.valrevan.vpnclient.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Checks an OpenVPN configuration pasted into the dialog or loaded from a file. A configuration
 * that reads becomes profile and the listener is told; otherwise the dialog stays open and shows
 * why it was refused.
 */
public final class ValidateProfileDialog extends BaseDialogFragment<ValidateProfileDialog> {
    public static final Companion Companion = new Companion();
    public VpnProfile2 profile;
    private String config;
    private EditText configView;
    private TextView errorView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.validate_dialog, container, false);
        configView = view.findViewById(R.id.config_text);
        errorView = view.findViewById(R.id.validate_error);
        // Only on first creation; after recreation the field keeps its own restored text instead
        // of the starting config.
        if (savedInstanceState == null) configView.setText(config);
        setPositiveButton(R.string.validate, button -> validate());
        setNeutralButton(R.string.load_file, button -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), 1));
        setNegativeButton(R.string.cancel);
        return view;
    }

    private void validate() {
        // A fresh profile on each attempt, so a failed attempt leaves profile unchanged.
        ChoiceResources settings = new ChoiceResources();
        String message;
        try {
            if (settings.importConfig(requireContext(), new ByteArrayInputStream(
                    configView.getText().toString().getBytes(StandardCharsets.UTF_8)), null)) {
                profile = settings;
                notifyResult();
                dismiss();
                return;
            }
            message = getString(R.string.not_openvpn);
        } catch (IOException e) {
            // The exception's own message is shown in place of the not-OpenVPN text.
            message = e.getMessage();
        }
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a result without a URI leaves the field unchanged.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return;
        try (InputStream stream = requireContext().getContentResolver().openInputStream(data.getData())) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies 4096 bytes at a time until read returns -1 at the end of the stream; the
            // whole file is held in memory.
            for (int n; (n = stream.read(buffer)) > 0; ) text.write(buffer, 0, n);
            // Decoded as one block, so a multi-byte UTF-8 character split across two buffers comes
            // out whole.
            configView.setText(text.toString("UTF-8"));
        } catch (IOException e) {
            errorView.setText(e.toString());
            errorView.setVisibility(View.VISIBLE);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The only way to build the dialog with its starting values; config may be null, which
         * leaves the field empty.
         */
        public ValidateProfileDialog newInstance(String title, String config, DialogListener listener) {
            ValidateProfileDialog dialog = new ValidateProfileDialog();
            dialog.title = title;
            dialog.config = config;
            dialog.listener = listener;
            return dialog;
        }
    }
}
