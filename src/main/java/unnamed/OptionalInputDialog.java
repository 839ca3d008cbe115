/*
 * Shows a restore-backup dialog with a text field and a checkbox inside a section the caller can
 * hide. The caller must set showOptional before the view is created, because onCreateView reads it
 * once to decide whether the section is visible. OK delivers the result through notifyResult and
 * dismisses the dialog. While the section is visible, an empty field gets an error instead and the
 * dialog stays open. Cancel uses the base class's negative button.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import it.valrevan.vpnclient.R;

import java.util.HashMap;

public final class OptionalInputDialog extends BaseDialogFragment<OptionalInputDialog>
{
    /**
     * Holds no members; the byte constructor only calls the private one.
     */
    public static final OptionalInputDialogCompanion Companion = new OptionalInputDialogCompanion((byte) 0);
    public EditText inputField;
    public CheckBox optionCheck;
    /**
     * Read only in onCreateView, so changing it afterwards neither shows nor hides the section.
     */
    public boolean showOptional;
    private View optionalSection;
    private HashMap viewCache;

    /**
     * These static accessors let the anonymous OK listener reach private state and the protected
     * notifyResult path.
     */
    public static final View getOptionalSection(OptionalInputDialog optionalInputDialog) {
        return optionalInputDialog.optionalSection;
    }

    public static final EditText getInputField(OptionalInputDialog optionalInputDialog) {
        return optionalInputDialog.inputField;
    }

    public static final void deliverResult(OptionalInputDialog optionalInputDialog) {
        optionalInputDialog.notifyResult();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        setTitle(getString(R.string.restore_backup));
        View view = inflater.inflate(R.layout.optional_input_dialog, viewGroup);
        this.optionCheck = (CheckBox) view.findViewById(R.id.optionCheck);
        this.optionalSection = view.findViewById(R.id.optionalSection);
        this.inputField = (EditText) view.findViewById(R.id.input);
        if (this.showOptional) {
            this.optionalSection.setVisibility(View.VISIBLE);
        } else {
            this.optionalSection.setVisibility(View.GONE);
        }
        setPositiveButton(R.string.ok, new View.OnClickListener() {
            public final void onClick(View view2) {
                // The text is required only while the optional section is shown
                if (OptionalInputDialog.getOptionalSection(OptionalInputDialog.this).getVisibility() == View.VISIBLE
                        && OptionalInputDialog.getInputField(OptionalInputDialog.this).getText().toString().length() == 0) {
                    OptionalInputDialog.getInputField(OptionalInputDialog.this).setError(OptionalInputDialog.this.getString(R.string.error_field_required));
                    return;
                }
                OptionalInputDialog.deliverResult(OptionalInputDialog.this);
                OptionalInputDialog.this.dismiss();
            }
        });
        setNegativeButton(R.string.cancel);
        return view;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    public static final class OptionalInputDialogCompanion {
        private OptionalInputDialogCompanion() {
        }

        public OptionalInputDialogCompanion(byte b) {
            this();
        }
    }
}
