/*
 * Runs a worker Callback on an AsyncTask background thread and can show an indeterminate spinner
 * while it runs. showProgress builds the dialog; cancelling that dialog cancels the task.
 * onPreExecute shows the dialog, and onPostExecute or onCancelled hides it and calls the matching
 * listener. The volatile running flag, written on the background thread, tells showProgress
 * whether the worker has already started.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

public final class ProgressTask extends AsyncTask {
    /**
     * True only while worker.run is executing; an exception from the worker leaves it true.
     */
    private volatile boolean running;
    private ProgressDialog progressDialog;
    private String message;
    private Callback worker;
    private Callback postExecuteListener;
    private Callback preExecuteListener;
    private Callback cancelListener;

    public ProgressTask(Callback worker) {
        super();
        this.worker = worker;
    }

    /**
     * Unlike the completion callbacks, this also drops the reference, so a later onPreExecute has
     * no dialog to show.
     */
    public final void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Any earlier dialog is dismissed and replaced. Called before execution, the dialog is shown
     * by onPreExecute; called while running, it is shown at once.
     */
    public final void showProgress(Context context) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(context);
        progressDialog.setCanceledOnTouchOutside(false);
        (progressDialog).setIndeterminate(true);
        (progressDialog).setProgressStyle(ProgressDialog.STYLE_SPINNER);
        (progressDialog).setOnCancelListener((DialogInterface.OnCancelListener) (new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface it) {
                // cancel(true) may interrupt the worker thread, and AsyncTask then delivers
                // onCancelled instead of onPostExecute.
                ProgressTask.this.cancel(true);
            }
        }));
        if (message != null) {
            (progressDialog).setMessage((CharSequence) message);
        }
        if (running) {
            (progressDialog).show();
        }
    }

    /**
     * Takes effect only in a later showProgress call.
     */
    public final void setMessage(final String message) {
        this.message = message;
    }

    /**
     * Sets only the listener run after normal completion.
     */
    public final void setCallback(final Callback callback) {
        this.postExecuteListener = callback;
    }

    protected final Object doInBackground(Object[] params) {
        this.running = true;
        // The worker gets the task itself, so it can check isCancelled().
        this.worker.run(this);
        this.running = false;
        return null;
    }

    /**
     * Runs instead of onPostExecute after cancel; the dialog is dismissed but its reference is
     * kept.
     */
    protected final void onCancelled() {
        if (progressDialog != null) {
            (progressDialog).dismiss();
        }

        if (this.cancelListener != null) {
            this.cancelListener.run(this);
        }

    }

    protected final void onPostExecute(Object result) {
        if (progressDialog != null) {
            (progressDialog).dismiss();
        }
        if (postExecuteListener != null) {
            postExecuteListener.run(this);
        }
    }

    /**
     * Shows the dialog only if showProgress ran before execute.
     */
    protected final void onPreExecute() {
        if (progressDialog != null) {
            (progressDialog).show();
        }

        if (preExecuteListener != null) {
            preExecuteListener.run(this);
        }

    }

    public static interface Callback {
        void run(final ProgressTask task);
    }
}
