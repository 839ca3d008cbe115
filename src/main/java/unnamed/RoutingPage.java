package unnamed;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import it.valrevan.vpnclient.R;

import java.util.ArrayList;

/**
 * Editor page of connecting on demand: the profile connects when traffic goes to one of its
 * routes (OnDemandService). With enable (the OpenVPN editor) it also has the routes the server
 * pushes ignored.
 */
public final class RoutingPage extends PageFragment {
    /** The page also shows the options only OpenVPN has. */
    public boolean enable;
    private CheckBox onDemandBox;
    private EditText routesField;
    private CheckBox noPullBox;

    public RoutingPage() {
        super(R.layout.page_routing);
    }

    @Override
    protected void bindViews(View view) {
        onDemandBox = view.findViewById(R.id.connect_on_demand);
        routesField = view.findViewById(R.id.on_demand_routes);
        noPullBox = view.findViewById(R.id.route_nopull);
        noPullBox.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    @Override
    public void loadSettings() {
        onDemandBox.setChecked(Boolean.TRUE.equals(profile.isFavorite));
        setLines(routesField, profile.onDemandRoutes);
        if (enable) noPullBox.setChecked(Boolean.TRUE.equals(((ChoiceResources) profile).routeNoPull));
    }

    @Override
    public void saveSettings() {
        profile.isFavorite = flag(onDemandBox);
        ArrayList<Route> routes = new ArrayList<>();
        for (String line : lines(routesField)) {
            Route route = new Route();
            route.setDestination(line.substring(0, line.indexOf('/')));
            route.setBits(Integer.parseInt(line.substring(line.indexOf('/') + 1)));
            routes.add(route);
        }
        profile.onDemandRoutes = routes;
        if (enable) ((ChoiceResources) profile).routeNoPull = flag(noPullBox);
    }

    @Override
    public boolean validate() {
        return checkRoutes(routesField);
    }
}
