/*
 * A drawable container that shows the child whose state set matches the current view state. The
 * first matching child wins, and a child with the wildcard state set is the fallback. Its constant
 * state keeps the state sets in an array parallel to the children. Drawables built from the same
 * constant state share that array until mutate gives one of them a private deep copy. Constructing
 * a drawable, applying a theme and each state change all rerun the child selection.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.StateSet;

class StatefulDrawable extends StatefulDrawableBase {
    private StatefulDrawableState state;
    /**
     * Makes sure mutate copies the state sets only once.
     */
    private boolean mutated;

    StatefulDrawable() {
        this(null, null);
    }

    /**
     * Creates no constant state, so state stays null until setConstantState is called.
     */
    StatefulDrawable(byte b) {
    }

    StatefulDrawable(StatefulDrawableState s, Resources res) {
        // With s null a fresh state array is built; otherwise the new state shares s's stateSets
        // array.
        final StatefulDrawableState nst = new StatefulDrawableState(s, this, res);
        this.setConstantState(nst);
        // Chooses the initial child for the current state.
        this.onStateChange(this.getState());
    }

    StatefulDrawableState cloneState() {
        return new StatefulDrawableState(state, this, null);
    }

    @Override
    protected void setConstantState(DrawableConstantState state) {
        super.setConstantState(state);
        // The typed reference is updated only for this subtype; other states leave the old value.
        if (state instanceof StatefulDrawableState)
            this.state = (StatefulDrawableState)state;
    }

    @Override
    public void applyTheme(Resources.Theme t) {
        super.applyTheme(t);
        this.onStateChange(this.getState());
    }

    @Override
    DrawableConstantState newConstantState() {
        return cloneState();
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    public Drawable mutate() {
        // Copies only when the base mutate returns this drawable.
        if (!mutated && super.mutate() == this) {
            state.copyStateSets();
            mutated = true;
        }
        return this;
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        final boolean changed = super.onStateChange(stateSet);
        int idx = state.indexOfState(stateSet);
        // With no exact match it falls back to the wildcard entry; if that is missing too, -1 is
        // passed to selectDrawable.
        if (idx < 0)
            idx = state.indexOfState(StateSet.WILD_CARD);
        // selectDrawable is the first operand, so it always runs even when changed is already
        // true.
        return this.selectDrawable(idx) || changed;
    }

    static class StatefulDrawableState extends DrawableConstantState {
        int[][] stateSets;

        StatefulDrawableState(StatefulDrawableState orig, StatefulDrawable drawable, Resources res) {
            super(orig, drawable, res);
            this.stateSets = (orig != null)
                    ? orig.stateSets
                    : new int[children.length][];
        }

        @Override
        void copyStateSets() {
            final int[][] s = new int[stateSets.length][];
            // Each inner array is cloned, so edits made through this drawable never reach
            // drawables that still share the old arrays.
            for (int i = stateSets.length - 1; i >= 0; --i)
                s[i] = (stateSets[i] != null) ? stateSets[i].clone() : null;
            stateSets = s;
        }

        final int indexOfState(int[] stateSet) {
            final int[][] ss = stateSets;
            // Scans only childCount entries, so child order sets the priority.
            for (int i = 0, l = this.childCount; i < l; ++i)
                if (StateSet.stateSetMatches(ss[i], stateSet))
                    return i;
            return -1;
        }

        @Override
        public final void growStates(int start, int newSize) {
            // Entries from start onward are left null in the new array.
            super.growStates(start, newSize);
            final int[][] s = new int[newSize][];
            System.arraycopy(stateSets, 0, s, 0, start);
            stateSets = s;
        }

        @Override
        public Drawable newDrawable() {
            return new StatefulDrawable(this, null);
        }

        @Override
        public Drawable newDrawable(Resources res) {
            return new StatefulDrawable(this, res);
        }
    }
}
