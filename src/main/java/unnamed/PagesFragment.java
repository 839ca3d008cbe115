package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import it.valrevan.vpnclient.R;

import java.util.ArrayList;

/**
 * The page list of a profile editor. The editor sets profileFlag before adding the fragment: the
 * SSTP and OpenConnect editors (FLAG_ENCRYPTED, FLAG_KEYED) have no pages 2 and 6, which are the
 * routes and custom options of OpenVPN (FLAG_PLAIN). A tap on a page, or selectPage, tells the
 * hosting activity, a PageSelectionListener, which page to show.
 */
public final class PagesFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    public VpnProfile2.ProfileFlag profileFlag = VpnProfile2.ProfileFlag.FLAG_PLAIN;
    /** The page index of each row of the list. */
    private final ArrayList<Integer> pages = new ArrayList<>();
    private ListView listView;

    public interface PageSelectionListener {
        void onPageSelected(int page);
    }

    public PagesFragment() {
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = (ListView) inflater.inflate(R.layout.fragment_pages, container, false);
        String[] titles = getResources().getStringArray(R.array.page_titles);
        ArrayList<String> items = new ArrayList<>();
        pages.clear();
        for (int page = 0; page < titles.length; page++) {
            if (profileFlag != VpnProfile2.ProfileFlag.FLAG_PLAIN && (page == 2 || page == 6)) continue;
            pages.add(page);
            items.add(titles[page]);
        }
        listView.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_activated_1, items));
        listView.setOnItemClickListener(this);
        return listView;
    }

    /** Marks the page in the list and has the activity show it. */
    public void selectPage(int page) {
        listView.setItemChecked(pages.indexOf(page), true);
        ((PageSelectionListener) requireActivity()).onPageSelected(page);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectPage(pages.get(position));
    }
}
