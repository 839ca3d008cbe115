/*
 * Copies an OpenVPN profile's all-traffic flag and route list into a check box and a text field,
 * and writes them back on save; the page is accepted only when the route lines pass checkRoutes.
 */
package unnamed;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import it.valrevan.vpnclient.R;

/**
 * OpenVPN editor page of the routes: all traffic through the VPN, or the networks listed.
 */
public final class RoutesPage extends PageFragment {
    private CheckBox allTrafficBox;
    private EditText routesField;

    public RoutesPage() {
        super(R.layout.page_routes);
    }

    @Override
    protected void bindViews(View view) {
        allTrafficBox = view.findViewById(R.id.redirect_gateway);
        routesField = view.findViewById(R.id.route_list);
    }

    @Override
    public void loadSettings() {
        // Relies on the editor's profile being a ChoiceResources; any other type makes the cast
        // throw.
        ChoiceResources settings = (ChoiceResources) profile;
        // A null flag shows as unchecked.
        allTrafficBox.setChecked(Boolean.TRUE.equals(settings.redirectGateway));
        setLines(routesField, settings.routes);
    }

    @Override
    public void saveSettings() {
        ChoiceResources settings = (ChoiceResources) profile;
        settings.redirectGateway = flag(allTrafficBox);
        settings.routes = lines(routesField);
    }

    @Override
    public boolean validate() {
        return checkRoutes(routesField);
    }
}
