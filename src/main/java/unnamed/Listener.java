/*
 * Callback contract with start, progress and finish hooks; MARKER exposes the single
 * ConstructorMarker instance.
 */
package unnamed;

public interface Listener {
    ConstructorMarker MARKER = ConstructorMarker.INSTANCE;

    void onStart();
    void onProgress(int progress);
    void onFinish();

    final class ConstructorMarker {
        static final ConstructorMarker INSTANCE = new ConstructorMarker();

        private ConstructorMarker() {
        }
    }
}
