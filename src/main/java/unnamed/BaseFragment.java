package unnamed;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments: screens, editor pages and the retained state holders of the
 * activities (which call setRetainInstance(true) when made).
 */
public abstract class BaseFragment extends Fragment {
}
