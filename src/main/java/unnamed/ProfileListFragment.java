/*
 * Dialog fragment that lists connection profiles by type and lets the user pick one. onCreateView
 * inflates the layout, binds a ProfileAdapter over the profiles field and sets the title. A tap
 * reads the item back from the list's adapter, stores it in selectedProfile, calls notifyResult
 * and dismisses the dialog. The static helpers give the anonymous click listener access to the
 * private list view and route the selection and result calls.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class ProfileListFragment extends BaseDialogFragment<ProfileListFragment> {
    public static final ConstructorMarker defaultMarker = new ConstructorMarker((byte) 0);
    /**
     * Must be set before onCreateView runs, which otherwise reaches Intrinsics.throwNpe.
     */
    public List<? extends ConnectionProfile> profiles;
    /**
     * Stays null until a row is tapped, and is set to null when the tapped item is not a
     * ConnectionProfile.
     */
    public ConnectionProfile selectedProfile;
    private ListView listView;
    private HashMap viewCache;

    /**
     * These static accessors are what the anonymous click listener in onCreateView calls instead
     * of touching the fields directly.
     */
    public static final ListView getListView(ProfileListFragment it) {
        return it.listView;
    }

    public static final void setSelected(ProfileListFragment it, ConnectionProfile profile) {
        it.selectedProfile = profile;
    }

    /**
     * The click handler calls this after setSelected, so notifyResult runs with the new selection
     * already stored.
     */
    public static final void reload(ProfileListFragment it) {
        it.notifyResult();
    }

    /**
     * Adapter over the list it was given: each row shows one profile, and the row position doubles
     * as the row id.
     */
    static final class ProfileAdapter extends BaseAdapter {
        private Context context;
        private List<? extends ConnectionProfile> items;

        public ProfileAdapter(Context context, List<? extends ConnectionProfile> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // Row ids are just positions, so an id names a different profile if the list's order
            // changes.
            return (long) position;
        }

        @Override
        public final View getView(int position, View reusableView, ViewGroup parentView) {
            ViewHolder viewHolder;
            View newView;
            // New rows are inflated and tagged with a ViewHolder. A recycled row without a
            // ViewHolder tag reaches Intrinsics.throwNpe.
            if (reusableView == null) {
                newView = LayoutInflater.from(this.context).inflate(R.layout.profile_list_item, parentView, false);
                viewHolder = new ViewHolder();
                if (newView == null) {
                    Intrinsics.throwNpe();
                }

                viewHolder.label = (TextView) newView.findViewById(R.id.label);
                newView.setTag(viewHolder);
            } else {
                newView = reusableView;
                Object tag = reusableView.getTag();
                if (!(tag instanceof ViewHolder)) {
                    tag = null;
                }

                ViewHolder tag1 = (ViewHolder) tag;
                if (tag1 == null) {
                    Intrinsics.throwNpe();
                }

                viewHolder = tag1;
            }

            // The row text is the profile's getType() value.
            ConnectionProfile currentItem = items.get(position);
            viewHolder.label.setText(currentItem.getType());
            return newView;
        }

        public final static class ViewHolder {
            public TextView label;
        }
    }

    public static final class ConstructorMarker {
        private ConstructorMarker() {
        }

        public ConstructorMarker(byte unused) {
            this();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate(resource, root) attaches the layout to a non-null container and returns the
        // container rather than the layout's own root. findViewById then searches the container.
        View view = inflater.inflate(R.layout.profile_list, container);
        this.listView = (ListView) view.findViewById(R.id.list_view);
        ListView listView = this.listView;
        // getContext is null while the fragment is not attached, which would reach throwNpe here.
        Context context = this.getContext();
        if (context == null) {
            Intrinsics.throwNpe();
        }

        List<? extends ConnectionProfile> profiles = this.profiles;
        if (profiles == null) {
            Intrinsics.throwNpe();
        }

        // The adapter keeps this list reference, so assigning a new list to profiles later does
        // not change what is shown.
        listView.setAdapter((ListAdapter) (new ProfileAdapter(context, profiles)));
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                ProfileListFragment fragment = ProfileListFragment.this;
                Object item = ProfileListFragment.getListView(ProfileListFragment.this).getAdapter().getItem(position);
                // An item that is not a ConnectionProfile is stored as null instead of failing the
                // cast.
                ProfileListFragment.setSelected(fragment, (ConnectionProfile) (!(item instanceof ConnectionProfile) ? null : item));
                ProfileListFragment.reload(ProfileListFragment.this);
                ProfileListFragment.this.dismiss();
            }
        });
        this.setTitle(getString(R.string.connection_choose_profile));
        return view;
    }

    /**
     * Clears any cached view lookups once the view hierarchy is gone; the null check covers a
     * cache that was never created.
     */
    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }
}
