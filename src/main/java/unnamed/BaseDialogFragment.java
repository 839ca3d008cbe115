/*
 * Supplies the shared button and result logic for the app's dialogs. Subclasses call
 * setPositiveButton, setNegativeButton or setNeutralButton, normally from onCreateView, and
 * onViewCreated then finds the layout's buttons, hides any without text and wires the rest. Every
 * wired click first records which button was pressed, so listeners can ask isPositiveClicked or
 * isNeutralClicked. A negative click or any other cancel sets cancelled and reports the fragment
 * through notifyResult.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import it.valrevan.vpnclient.R;

/**
 * Base for dialogs whose layout holds positive, negative and neutral buttons. T is the subclass;
 * notifyResult hands the fragment itself to the listener.
 */
public abstract class BaseDialogFragment<T> extends DialogFragment {
    public static final int positiveButtonId = R.id.positive_button;
    public static final int negativeButtonId = R.id.negative_button;
    public static final int neutralButtonId = R.id.neutral_button;
    /**
     * Set by a negative click and by onCancel; it is never reset to false.
     */
    private boolean cancelled;
    /**
     * Resource id of the last pressed button; it starts at 0, so the is...Clicked checks return
     * false before any press.
     */
    private int clickedButton;

    private String neutralText;
    private View.OnClickListener neutralClickListener;
    private String positiveText;
    private View.OnClickListener positiveClickListener;
    private String negativeText;
    private View.OnClickListener negativeClickListener;

    public DialogListener listener;
    public String title;

    /**
     * Hands the fragment itself to the listener, which reads the outcome through isCancelled, the
     * click checks or subclass getters; does nothing without a listener.
     */
    public final void notifyResult() {
        if (this.listener != null) {
            this.listener.onResult(this);
        }
    }

    public final boolean isCancelled() {
        return this.cancelled;
    }

    public final boolean isPositiveClicked() {
        return this.clickedButton == positiveButtonId;
    }

    public final boolean isNeutralClicked() {
        return this.clickedButton == neutralButtonId;
    }

    public final void setListener(DialogListener listener) {
        this.listener = listener;
    }

    /**
     * The text and listener are only stored here; they take effect only if set before
     * onViewCreated reads them.
     */
    protected final void setPositiveButton(int textResource, View.OnClickListener listener) {
        this.positiveText = getString(textResource);
        this.positiveClickListener = listener;
    }

    protected final void setNeutralButton(int textResource, View.OnClickListener listener) {
        this.neutralText = getString(textResource);
        this.neutralClickListener = listener;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    /**
     * The negative button takes no caller listener; its click always ends by cancelling the
     * dialog.
     */
    protected final void setNegativeButton(int textResource) {
        this.negativeText = getString(textResource);
        this.negativeClickListener = null;
    }

    /**
     * A negative click reaches here through getDialog().cancel(), so the listener sees
     * isCancelled() as true either way.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        this.cancelled = true;
        this.notifyResult();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps listener, title and button setup across configuration
        // changes.
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        // keeps a retained dialog from being dismissed along with its view
        if (getDialog() != null && getRetainInstance()) {
            // Clearing the dismiss message stops the retained dialog from being dismissed when its
            // view is destroyed during a configuration change.
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View baseView, Bundle savedInstanceState) {
        super.onViewCreated(baseView, savedInstanceState);
        getDialog().setCanceledOnTouchOutside(false);
        // With an empty or null title, the dialog's title is left unchanged.
        if (!TextUtils.isEmpty((CharSequence) this.title)) {
            getDialog().setTitle(this.title);
        }

        Button positiveButton = findButton(baseView, positiveButtonId);
        if (positiveButton != null) {
            if (TextUtils.isEmpty((CharSequence) this.positiveText)) {
                positiveButton.setVisibility(View.GONE);
            } else {
                positiveButton.setVisibility(View.VISIBLE);
                positiveButton.setText((CharSequence) this.positiveText);
                positiveButton.setOnClickListener((View.OnClickListener) (new View.OnClickListener() {
                    public final void onClick(View view) {
                        // The id is recorded before the caller's listener runs, so that listener
                        // can already query isPositiveClicked().
                        BaseDialogFragment.this.clickedButton = BaseDialogFragment.positiveButtonId;
                        if (BaseDialogFragment.this.positiveClickListener != null) {
                            BaseDialogFragment.this.positiveClickListener.onClick(view);
                        }
                    }
                }));
            }
        }

        Button negativeButton = findButton(baseView, negativeButtonId);
        if (TextUtils.isEmpty((CharSequence) this.negativeText)) {
            negativeButton.setVisibility(View.GONE);
        } else {
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText((CharSequence) this.negativeText);
            negativeButton.setOnClickListener((View.OnClickListener) (new View.OnClickListener() {
                public final void onClick(View view) {
                    BaseDialogFragment.this.clickedButton = BaseDialogFragment.negativeButtonId;
                    // Marks the result cancelled before cancel(), so onCancel, and through it
                    // notifyResult, report a cancelled dialog.
                    BaseDialogFragment.this.cancelled = true;
                    if (BaseDialogFragment.this.negativeClickListener != null) {
                        BaseDialogFragment.this.negativeClickListener.onClick(view);
                    }

                    BaseDialogFragment.this.getDialog().cancel();
                }
            }));
        }

        Button neutralButton = findButton(baseView, neutralButtonId);
        if (TextUtils.isEmpty((CharSequence) this.neutralText)) {
            neutralButton.setVisibility(View.GONE);
        } else {
            neutralButton.setVisibility(View.VISIBLE);
            neutralButton.setText((CharSequence) this.neutralText);
            neutralButton.setOnClickListener((View.OnClickListener) (new View.OnClickListener() {
                public final void onClick(View view) {
                    // The neutral button neither dismisses the dialog nor notifies the result
                    // listener; only its own listener runs.
                    BaseDialogFragment.this.clickedButton = BaseDialogFragment.neutralButtonId;
                    if (BaseDialogFragment.this.neutralClickListener != null) {
                        BaseDialogFragment.this.neutralClickListener.onClick(view);
                    }

                }
            }));
        }

    }

    /**
     * Returns null when the view is null, the id is missing or the found view is not a Button.
     */
    protected static Button findButton(View baseView, int id) {
        View view = baseView != null ? baseView.findViewById(id) : null;
        return view instanceof Button ? (Button) view : null;
    }
}
