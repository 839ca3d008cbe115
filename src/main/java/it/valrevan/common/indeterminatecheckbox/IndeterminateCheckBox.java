/*
 * A check box with a third, indeterminate state kept beside the normal checked flag. Clicks go
 * through toggle, which cycles unchecked to indeterminate to checked and back to unchecked. Every
 * change of the third state goes through setIndeterminate, which reports it to one optional
 * listener. The flag survives view recreation because onSaveInstanceState wraps the parent's saved
 * state in SavedState and onRestoreInstanceState unwraps it again, which also notifies the
 * listener.
 */
package it.valrevan.common.indeterminatecheckbox;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatCheckBox;

public class IndeterminateCheckBox extends AppCompatCheckBox {
    /**
     * Called each time setIndeterminate runs, even when the value did not change.
     */
    public interface OnIndeterminateChangeListener {
        void onIndeterminateChanged(IndeterminateCheckBox source, boolean indeterminate);
    }

    /**
     * Writes the indeterminate flag after the parent's state in the parcel, so the parcel
     * constructor must read the two in that same order.
     */
    static final class SavedState extends View.BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Creator() {
            @Override
            public final Object createFromParcel(Parcel src) {
                return new SavedState(src, (byte) 0);
            }

            @Override
            public final Object[] newArray(int size) {
                return new SavedState[size];
            }
        };
        boolean indeterminate;

        private SavedState(Parcel parcel) {
            super(parcel);
            // writeToParcel stores the flag as a boxed Boolean, so it is read back as one.
            this.indeterminate = ((Boolean) parcel.readValue(null)).booleanValue();
        }

        SavedState(Parcel parcel, byte b) {
            this(parcel);
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        public final String toString() {
            return "IndeterminateCheckBox.SavedState{" + Integer.toHexString(System.identityHashCode(this)) + " indeterminate=" + this.indeterminate + "}";
        }

        public final void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeValue(Boolean.valueOf(this.indeterminate));
        }
    }

    private OnIndeterminateChangeListener listener = null;
    /**
     * Set while the listener runs, so a call to setIndeterminate from inside the listener still
     * updates the value but does not notify a second time.
     */
    private boolean notifying = false;
    private boolean indeterminate = false;

    public IndeterminateCheckBox(Context context) {
        super(context);
    }

    public IndeterminateCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndeterminateCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public final boolean isIndeterminate() {
        return this.indeterminate;
    }

    public void onRestoreInstanceState(Parcelable state) {
        // Assumes the state came from onSaveInstanceState below; any other Parcelable makes this
        // cast throw ClassCastException.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Restores through the setter, so the listener hears the restored value.
        setIndeterminate(ss.indeterminate);
    }

    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.indeterminate = this.indeterminate;
        return ss;
    }

    public void setIndeterminate(boolean _indeterminate) {
        this.indeterminate = _indeterminate;
        if (!this.notifying) {
            this.notifying = true;
            if (this.listener != null) {
                this.listener.onIndeterminateChanged(this, _indeterminate);
            }
            this.notifying = false;
        }
    }

    public void setOnIndeterminateChangeListener(OnIndeterminateChangeListener _listener) {
        this.listener = _listener;
    }

    /**
     * Indeterminate becomes checked, checked becomes unchecked through the parent, and unchecked
     * becomes indeterminate. The flag is cleared before setChecked, so listeners of the checked
     * change already see the box as not indeterminate.
     */
    public void toggle() {
        if (this.indeterminate) {
            setIndeterminate(false);
            setChecked(true);
        } else if (isChecked()) {
            super.toggle();
        } else {
            setIndeterminate(true);
        }
    }
}
