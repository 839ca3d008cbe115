/*
 * Moves the profile's DNS servers and domain suffix between two fields. loadSettings fills them,
 * validate checks them, and saveSettings writes them back.
 */
package unnamed;

import android.view.View;
import android.widget.EditText;

import it.valrevan.vpnclient.R;

/**
 * Editor page of the DNS servers and the search domain used while connected.
 */
public final class DnsPage extends PageFragment {
    private EditText serversField;
    private EditText domainField;

    public DnsPage() {
        super(R.layout.page_dns);
    }

    @Override
    protected void bindViews(View view) {
        serversField = view.findViewById(R.id.dns_servers);
        domainField = view.findViewById(R.id.search_domain);
    }

    @Override
    public void loadSettings() {
        // Shows one server per line, the form that lines() reads back.
        setLines(serversField, profile.dnsServers);
        domainField.setText(profile.domainSuffix);
    }

    @Override
    public void saveSettings() {
        // lines() trims each line and drops blank ones, so an empty field saves an empty list.
        profile.dnsServers = lines(serversField);
        profile.domainSuffix = text(domainField);
    }

    @Override
    public boolean validate() {
        for (String server : lines(serversField)) {
            // The first line that is not an address ends the check, because refuse always returns
            // false.
            if (!AddressValidator.isIpAddress(server)) return refuse(serversField, R.string.error_address);
        }
        String domain = text(domainField);
        // An empty field gives null from text() and passes.
        return domain == null || AddressValidator.isHostname(domain) || refuse(domainField, R.string.error_host);
    }
}
