package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import it.valrevan.vpnclient.R;

import java.util.HashMap;

/**
 * showOptional must be set before the view is created. It only decides whether the optional
 * section is visible (VISIBLE) or hidden (GONE).
 */
public final class OptionalInputDialog extends BaseDialogFragment<OptionalInputDialog>
{
    public static final OptionalInputDialogCompanion Companion = new OptionalInputDialogCompanion((byte) 0);
    public EditText inputField;
    public CheckBox optionCheck;
    public boolean showOptional;
    private View optionalSection;
    private HashMap viewCache;

    public static final View getOptionalSection(OptionalInputDialog optionalInputDialog) {
        return optionalInputDialog.optionalSection;
    }

    public static final EditText getInputField(OptionalInputDialog optionalInputDialog) {
        return optionalInputDialog.inputField;
    }

    /**
     * Static accessor so the button listener can deliver the result.
     */
    public static final void submitAndDismiss(OptionalInputDialog optionalInputDialog) {
        optionalInputDialog.notifyResult();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        setTitle(getString(2131689921));
        // Inflated with viewGroup as root, unlike the settings fragment.
        View view = inflater.inflate(2131493005, viewGroup);
        this.optionCheck = (CheckBox) view.findViewById(R.id.optionCheck);
        this.optionalSection = view.findViewById(R.id.optionalSection);
        this.inputField = (EditText) view.findViewById(R.id.input);
        if (this.showOptional) {
            View optionalSection = this.optionalSection;
            optionalSection.setVisibility(0);
        } else {
            View optionalSection2 = this.optionalSection;
            optionalSection2.setVisibility(8);
        }
        setPositiveButton(2131689849, new View.OnClickListener() {
            public final void onClick(View view2) {
                // The text is required only while the optional section is shown
                if (OptionalInputDialog.getOptionalSection(OptionalInputDialog.this).getVisibility() == 0
                        && OptionalInputDialog.getInputField(OptionalInputDialog.this).getText().toString().length() == 0) {
                    EditText editText = OptionalInputDialog.getInputField(OptionalInputDialog.this);
                    // Returns early, so the dialog stays open with the error on the field.
                    editText.setError(OptionalInputDialog.this.getString(2131689712));
                    return;
                }
                // The result is delivered before dismiss is called.
                OptionalInputDialog.submitAndDismiss(OptionalInputDialog.this);
                OptionalInputDialog.this.dismiss();
            }
        });
        setNegativeButton(2131689577);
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

        /**
         * The byte argument is ignored and only selects this constructor.
         */
        public OptionalInputDialogCompanion(byte b) {
            this();
        }
    }
}
