/*
 * A radio group whose buttons may sit inside nested layouts (rows) instead of being its direct
 * children. When a layout is added directly to the group, every radio button anywhere inside it
 * gets an id if it has none, passes its checked state to the group, and gets a listener that calls
 * check on the group. Removing the layout detaches those listeners. The checking flag stops check
 * from re-entering itself while the group updates its buttons.
 */
package it.valrevan.common.radiogroupmultirows;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

public class RadioGroupMultiRows extends RadioGroup {
    private boolean checking = false;

    public RadioGroupMultiRows(Context context) {
        super(context);
        setupHierarchyListener();
    }

    public RadioGroupMultiRows(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setupHierarchyListener();
    }

    /**
     * From API 17 on this uses the platform's id generator; older systems fall back to the
     * button's hash code.
     */
    private int generateViewIdForRadioButton(RadioButton radioButton) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return View.generateViewId();
        }
        return radioButton.hashCode();
    }

    private void setupHierarchyListener() {
        setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
            public final void onChildViewAdded(View parent, View child) {
                // Only layouts added directly to this group are scanned, and only the buttons they
                // hold at that moment; direct RadioButton children are left to RadioGroup.
                if (parent == RadioGroupMultiRows.this && (child instanceof ViewGroup)) {
                    ArrayList<RadioButton> radioButtons = new ArrayList();
                    collectRadioButtons((ViewGroup) child, radioButtons);
                    for (final RadioButton radioButton : radioButtons) {
                        int id = radioButton.getId();
                        // -1 is View.NO_ID; a button needs an id because check selects buttons by
                        // id.
                        if (id == -1) {
                            id = generateViewIdForRadioButton(radioButton);
                            radioButton.setId(id);
                        }
                        // A button already checked in the layout becomes the selection; if several
                        // are checked, the last one found wins.
                        if (radioButton.isChecked()) {
                            check(id);
                        }
                        radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                if (isChecked) {
                                    // The listener is removed around check so that the state
                                    // changes check makes on this button do not call back into it,
                                    // then it is put back.
                                    radioButton.setOnCheckedChangeListener(null);
                                    check(compoundButton.getId());
                                    radioButton.setOnCheckedChangeListener(this);
                                }
                            }
                        });
                    }
                }
            }

            public final void onChildViewRemoved(View parent, View child) {
                if (parent == RadioGroupMultiRows.this && (child instanceof ViewGroup)) {
                    ArrayList<RadioButton> radioButtons = new ArrayList();
                    collectRadioButtons((ViewGroup) child, radioButtons);
                    for (RadioButton radioButton : radioButtons) {
                        radioButton.setOnCheckedChangeListener(null);
                    }
                }
            }
        });
    }

    /**
     * Depth-first walk that appends buttons in layout order and does not search inside a
     * RadioButton.
     */
    private void collectRadioButtons(ViewGroup parent, ArrayList<RadioButton> radioButtons) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (child instanceof RadioButton) {
                radioButtons.add((RadioButton) child);
            } else if (child instanceof ViewGroup) {
                collectRadioButtons((ViewGroup) child, radioButtons);
            }
        }
    }

    public void check(int id) {
        // A state change the group makes on a nested button can reach this method again through
        // that button's listener; the nested call is dropped.
        if (!this.checking) {
            this.checking = true;
            super.check(id);
            this.checking = false;
        }
    }
}
