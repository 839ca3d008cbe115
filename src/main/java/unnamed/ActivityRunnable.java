/*
 * When run, creates a ConnectTask from the listener's activity and starts it with that same
 * listener as its callback.
 */
package unnamed;

public final class ActivityRunnable implements Runnable {
    final ActivityListener listener;

    public ActivityRunnable(ActivityListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        (new ConnectTask(ActivityListener.getActivity(this.listener))).start(this.listener);
    }
}
