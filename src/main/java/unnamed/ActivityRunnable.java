package unnamed;

import android.content.Context;

/**
 * Runs a ConnectTask using the listener's activity as context.
 */
public final class ActivityRunnable implements Runnable {
    final ActivityListener value;

    public ActivityRunnable(ActivityListener it) {
        this.value = it;
    }

    @Override
    public final void run() {
        (new ConnectTask((Context) ActivityListener.getActivity(this.value))).start((Listener) this.value);
    }
}
