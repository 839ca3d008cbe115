package unnamed;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import it.valrevan.vpnclient.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the editor pages: a page edits the body of the hosting Envelope, loads it when its view
 * is first made and shows its errors only while it is marked changed, that is on screen.
 */
public abstract class PageFragment extends BaseFragment implements CertificateFormPage {
    protected VpnProfile2 profile;
    private final int layout;
    private boolean changed;

    protected PageFragment(int layout) {
        this.layout = layout;
        setRetainInstance(true);
    }

    /** Finds the views of the page in its layout. */
    protected abstract void bindViews(View view);

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layout, container, false);
        bindViews(view);
        if (savedInstanceState == null) {
            profile = ((Envelope) requireActivity()).getBody();
            loadSettings();
        }
        return view;
    }

    @Override
    public final void setChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public final boolean isChanged() {
        return changed;
    }

    /** Puts the message on the field while the page is on screen; always false. */
    protected final boolean refuse(TextView field, int message) {
        if (changed) {
            field.setError(getString(message));
            field.requestFocus();
        }
        return false;
    }

    /** The trimmed text of a field, null when it is empty. */
    protected static String text(TextView field) {
        String text = field.getText().toString().trim();
        return text.isEmpty() ? null : text;
    }

    /** A port field: null when empty, 0 when it is not a port. */
    protected static Integer port(TextView field) {
        String text = text(field);
        if (text == null) return null;
        try {
            int port = Integer.parseInt(text);
            return port > 0 && port < 65536 ? port : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The non-empty lines of a field. */
    protected static ArrayList<String> lines(TextView field) {
        ArrayList<String> lines = new ArrayList<>();
        for (String line : field.getText().toString().split("\n")) {
            if (!line.trim().isEmpty()) lines.add(line.trim());
        }
        return lines;
    }

    protected static void setLines(TextView field, List<?> lines) {
        field.setText(TextUtils.join("\n", lines));
    }

    /** A check box as the profile keeps it: TRUE or null. */
    protected static Boolean flag(CheckBox box) {
        return box.isChecked() ? Boolean.TRUE : null;
    }

    /** Every line of the field is a route; refused otherwise. */
    protected final boolean checkRoutes(TextView field) {
        for (String route : lines(field)) {
            if (!isRoute(route)) return refuse(field, R.string.error_route);
        }
        return true;
    }

    /** An address with its prefix length, "10.0.0.0/8" or "fd00::/64". */
    private static boolean isRoute(String text) {
        String[] parts = text.split("/");
        try {
            int bits = Integer.parseInt(parts[1]);
            return parts.length == 2 && bits >= 0 && (AddressValidator.isIpv4(parts[0]) ? bits <= 32
                    : AddressValidator.isIpv6(parts[0]) && bits <= 128);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
