/*
 * Holds an Activity for ActivityRunnable to read through the static getActivity accessor, while
 * all three Listener callbacks for start, progress and finish do nothing.
 */
package unnamed;

import android.app.Activity;

public final class ActivityListener implements Listener {
    private final Activity activity;

    public ActivityListener(Activity activity) {
        this.activity = activity;
    }

    public static final Activity getActivity(ActivityListener listener) {
        return listener.activity;
    }

    @Override
    public final void onStart() {
    }

    @Override
    public final void onFinish() {
    }

    @Override
    public final void onProgress(int progress) {
    }
}
