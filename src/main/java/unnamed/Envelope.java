/*
 * Abstract activity base whose subclasses return a VpnProfile2 body, with EMPTY as a shared
 * Placeholder.
 */
package unnamed;

public abstract class Envelope extends BaseActivity {

    public static final Placeholder EMPTY = new Placeholder();

    public abstract VpnProfile2 getBody();


    public static final class Placeholder {

        private Placeholder() {
        }
    }
}
