/*
 * Keeps timestamped values from roughly the last 60 seconds in arrival order, with all access
 * synchronized on the instance. getSamples prunes first and then returns a snapshot copy. add
 * prunes only once more than 120 samples are held, and even then it removes only samples that are
 * at least 60000 ms old.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class RequestWindow {

    private final LinkedList<Sample> samples = new LinkedList<>();

    /**
     * Stops at the first sample younger than the window, relying on add appending samples in call
     * order.
     */
    private void prune(final long now) {
        for (;;) {
            Sample sample = samples.peekFirst();
            if (sample != null && now - sample.timestamp >= 60000) {
                samples.removeFirst();
            } else {
                break;
            }
        }
    }

    public final synchronized List<Sample> getSamples() {
        prune(System.currentTimeMillis());
        return new ArrayList<>(samples);
    }

    public final synchronized void add(final long value) {
        final long now = System.currentTimeMillis();
        samples.add(new Sample(now, value));
        if (samples.size() > 120)
            prune(now);
    }



    public static final class Sample {

        public Sample(long timestamp, long value) {
            this.timestamp = timestamp;
            this.value = value;
        }

        public long timestamp;
        public long value;
    }
}
