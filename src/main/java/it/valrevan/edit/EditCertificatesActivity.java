/*
 * Lets the user edit a host certificate, its private key, and lists of CA and extra certificates,
 * each in its own tab whose fragment implements CertTabListener. The caller picks which of the
 * four tabs exist with boolean extras and passes the starting data. onCreate builds those tabs and
 * either creates their fragments or finds the restored ones. A picked file goes through
 * onActivityResult (which asks for a password if needed) and loadCertificate, which hands the
 * decoded bundle to the current tab and passes parts of it to the others. Confirm runs
 * allTabsValid first, then packs each present tab's result into the reply.
 */
package it.valrevan.edit;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import it.valrevan.certutils.CertUtils;
import it.valrevan.certutils.PasswordException;
import it.valrevan.vpnclient.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import unnamed.InputDialog;
import unnamed.MessageDialog;
import unnamed.VpnSettings;

public class EditCertificatesActivity extends AppCompatActivity {
    public final static int PICK_CERT_FILE_REQUEST = 1; // Request code for file picker activity

    // EXTRA IN (the pages send the label they show in P01, the certificate in P02, its key in P03)
    public final static String EXTRA_HOST_CERT_NAME = "P01";
    public final static String EXTRA_HOST_CERT = "P02";
    public final static String EXTRA_HOST_KEY = "P03";
    /**
     * Both lists are read in onCreate as serializable ArrayList<CertEntry>; the field is null when
     * the extra is absent.
     */
    public final static String EXTRA_CA_CERTS = "P04";
    public final static String EXTRA_EXTRA_CERTS = "P05";

    /**
     * Holds a tab tag "T01" to "T04". When missing, the first tab created is shown; any other
     * unknown value falls back to "T01".
     */
    public final static String EXTRA_SELECTED_TAB = "P06";
    /**
     * These boolean tab flags default to false, and a tab and its fragment exist only when its
     * flag is true.
     */
    public final static String EXTRA_HOST_CERT_TAB = "P07";
    public final static String EXTRA_HOST_KEY_TAB = "P08";
    public final static String EXTRA_CA_CERTS_TAB = "P09";
    public final static String EXTRA_EXTRA_CERTS_TAB = "P10";

    // EXTRA OUT
    public final static String EXTRA_HOST_CERT_INFO = EXTRA_HOST_CERT;
    public final static String EXTRA_CA_CERTS_INFO = EXTRA_CA_CERTS;
    public final static String EXTRA_EXTRA_CERTS_INFO = EXTRA_EXTRA_CERTS;

    // Saved instance state
    private final static String STATE_CURRENT_TAG = "S01";

    // Fragment tag in the FragmentMenager
    private final static String MDF = "MDF";
    private final static String IDF = "IDF";

    private TabHost tabHost;
    private HorizontalScrollView tabScroll;
    private HostCertFragment certFragment;
    private HostKeyFragment keyFragment;
    /**
     * Both lists share one fragment class; only the extra-certificates instance gets
     * setExtraCerts(true).
     */
    private CertListFragment caCertsFragment, extraCertsFragment;
    private boolean hasHostCertTab, hasKeyTab, hasCaCertsTab, hasExtraCertsTab;
    /**
     * The tab that first receives a loaded certificate. It is set in onCreate and by the
     * tab-change listener, and stays null when no tab flag is set.
     */
    private CertTabListener currentTab;

    /**
     * Holds a single entry built in onCreate from the host certificate and key extras. getHostCert
     * returns that entry, and loadCertificate never touches it.
     */
    private CertUtils.CertBundle certBundle;
    private ArrayList<CertUtils.CertEntry> caCerts, extraCerts;

    /**
     * Written by the tab listener and saved in onSaveInstanceState so that a recreated activity
     * reselects the same tab.
     */
    private String currentTag;

    /**
     * Offers key-bearing extensions (.p12, .pfx, .key) only when includePrivateKey is true;
     * certificate extensions are always offered. The chosen file comes back to onActivityResult
     * under PICK_CERT_FILE_REQUEST.
     */
    public void openFilePicker(String title, boolean includePrivateKey) {
        ArrayList<String> extensions = new ArrayList<>();

        if (includePrivateKey) {
            extensions.add(".p12");
            extensions.add(".pfx");
            extensions.add(".key");
        }

        extensions.add(".pem");
        extensions.add(".der");
        extensions.add(".crt");
        extensions.add(".cer");

        Intent intent = VpnSettings.createFilePickerIntent(this, title, "", extensions, true, false);
        startActivityForResult(intent, PICK_CERT_FILE_REQUEST);
    }

    public CertUtils.CertEntry getHostCert() {
        return certBundle.entries.get(0);
    }

    public ArrayList<CertUtils.CertEntry> getCaCerts() {
        return caCerts;
    }

    public ArrayList<CertUtils.CertEntry> getExtraCerts() {
        return extraCerts;
    }

    /**
     * Probes the file by decoding it with an empty password. Only a PasswordException counts as
     * encrypted. Read or decode failures return false, so loadCertificate reads the file again and
     * reports that error itself.
     */
    private boolean isEncrypted(Uri uri) {
        try {
            byte[] bytes = readFile(uri);
            CertUtils.decode(bytes, "");
        } catch (PasswordException e) {
            return true;
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Read failures land in the outer catch and decode failures in the inner ones, so the user
     * sees a distinct message for a wrong password, an undecodable file or an unreadable file.
     */
    private void loadCertificate(Uri uri, String password) {
        CertUtils.CertBundle bundle = null;

        try {
            byte[] bytes = readFile(uri);

            try {
                bundle = CertUtils.decode(bytes, password);
            } catch (PasswordException e) {
                MessageDialog.newMessage(getString(R.string.error), getString(R.string.error_wrong_password))
                        .show(getSupportFragmentManager(), MDF);
                return;
            } catch (Exception e) {
                MessageDialog.newMessage(getString(R.string.error), getString(R.string.error_cant_decode_cert))
                        .show(getSupportFragmentManager(), MDF);
                return;
            }
        } catch (Exception e) {
            // This path does not return, but bundle is still null, so the check below ends the
            // method.
            MessageDialog.newMessage(getString(R.string.error), getString(R.string.error_cant_read_cert))
                    .show(getSupportFragmentManager(), MDF);
        }

        if (bundle == null || currentTab == null) {
            return;
        }

        // The current tab always receives the whole decoded bundle first.
        currentTab.onCertificateChanged(bundle);

        // When loading from the certificate tab, a chain file fills other tabs too. For example, a
        // file with three certificates gives the certificate tab all three; entry 0 is then
        // removed and the CA tab gets the remaining two.
        if (currentTab == certFragment) {
            // The remaining certificates of the chain go to the CA list
            if (bundle.entries.size() > 1 && caCertsFragment != null) {
                bundle.entries.remove(0);
                caCertsFragment.onCertificateChanged(bundle);
            }

            // A bundle carrying a password is passed on to the key tab as well, when that tab
            // exists.
            if (bundle.password != null && keyFragment != null) {
                keyFragment.onCertificateChanged(bundle);
            }
        } else if (currentTab == keyFragment &&
                bundle.password != null &&
                certFragment != null) {
            certFragment.onCertificateChanged(bundle);
        }
    }

    /**
     * Checks tabs in tab order, switches to the first invalid one and returns false. The
     * extra-certificates tab is not checked. Tags match those assigned in onCreate.
     */
    private boolean allTabsValid() {
        if (certFragment != null && !certFragment.isValid()) {
            tabHost.setCurrentTabByTag("T01");
            return false;
        }

        if (keyFragment != null && !keyFragment.isValid()) {
            tabHost.setCurrentTabByTag("T02");
            return false;
        }

        if (caCertsFragment != null && !caCertsFragment.isValid()) {
            tabHost.setCurrentTabByTag("T03");
            return false;
        }

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_CURRENT_TAG, currentTag);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.edit_certificates, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cancel returns RESULT_CANCELED. Confirm finishes only when every checked tab is valid;
        // otherwise the activity stays open on the invalid tab.
        switch (item.getItemId()) {
            case R.id.cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.confirm:
                if (allTabsValid()) {
                    Intent intent = new Intent();

                    // The host key is returned under EXTRA_HOST_KEY together with the certificate,
                    // and only when the certificate tab exists; the key tab's result replaces it.
                    if (hasHostCertTab) {
                        CertUtils.CertEntry cert = certFragment.getResult();
                        // The display name is derived from the certificate text by
                        // CertUtils.getDisplayName.
                        intent.putExtra(EXTRA_HOST_CERT_NAME, CertUtils.getDisplayName(cert.cert).toString());
                        intent.putExtra(EXTRA_HOST_CERT_INFO, cert.cert);
                        intent.putExtra(EXTRA_HOST_KEY, cert.key);
                    }

                    if (hasKeyTab) {
                        // Overwrites any key put above under the same extra.
                        intent.putExtra(EXTRA_HOST_KEY, keyFragment.getResult());
                    }

                    if (hasCaCertsTab) {
                        intent.putExtra(EXTRA_CA_CERTS_INFO, caCertsFragment.getResult());
                    }

                    if (hasExtraCertsTab) {
                        intent.putExtra(EXTRA_EXTRA_CERTS_INFO, extraCertsFragment.getResult());
                    }

                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a cancelled picker, is ignored.
        if (resultCode == RESULT_OK && requestCode == PICK_CERT_FILE_REQUEST) {
            final Uri uri = data.getData();

            // For encrypted files, loading runs only after the positive button in the password
            // dialog. Cancelling leaves all tabs unchanged. Plain files load with a null password.
            if (isEncrypted(uri)) {
                InputDialog.newPasswordInput(getString(R.string.password_request),
                        getString(R.string.private_key_password),
                        result -> {
                    InputDialog dialog = (InputDialog) result;
                    if (dialog.isPositiveClicked()) {
                        loadCertificate(uri, dialog.getInput());
                    }
                }).show(getSupportFragmentManager(), IDF);
            } else {
                loadCertificate(uri, null);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme and locale are applied before the layout is inflated.
        VpnSettings.applyTheme(this);
        VpnSettings.applyLocale(this);

        setContentView(R.layout.edit_certificates);

        Intent intent = getIntent();
        hasHostCertTab = intent.getBooleanExtra(EXTRA_HOST_CERT_TAB, false);
        hasKeyTab = intent.getBooleanExtra(EXTRA_HOST_KEY_TAB, false);
        hasCaCertsTab = intent.getBooleanExtra(EXTRA_CA_CERTS_TAB, false);
        hasExtraCertsTab = intent.getBooleanExtra(EXTRA_EXTRA_CERTS_TAB, false);

        tabHost = findViewById(android.R.id.tabhost);
        tabScroll = findViewById(R.id.tab_scroll);

        // TabHost.setup() must run before addTab when the host is obtained through findViewById.
        tabHost.setup();

        // Tabs are always added in the order T01 to T04. Each tab's content is the container that
        // holds its fragment.
        if (hasHostCertTab) {
            TabHost.TabSpec tab = tabHost.newTabSpec("T01");
            tab.setIndicator(getString(R.string.certificate));
            tab.setContent(R.id.host_cert_fragment);
            tabHost.addTab(tab);
        }

        if (hasKeyTab) {
            TabHost.TabSpec tab = tabHost.newTabSpec("T02");
            tab.setIndicator(getString(R.string.key));
            tab.setContent(R.id.host_key_fragment);
            tabHost.addTab(tab);
        }

        if (hasCaCertsTab) {
            TabHost.TabSpec tab = tabHost.newTabSpec("T03");
            tab.setIndicator(getString(R.string.ca_certs));
            tab.setContent(R.id.ca_certs_fragment);
            tabHost.addTab(tab);
        }

        if (hasExtraCertsTab) {
            TabHost.TabSpec tab = tabHost.newTabSpec("T04");
            tab.setIndicator(getString(R.string.extra_certs));
            tab.setContent(R.id.extra_certs_fragment);
            tabHost.addTab(tab);
        }

        // Maps the selected tag to its fragment and scrolls the tab strip: left for the first two
        // tabs, right for the last two. refresh lets the newly shown fragment update itself.
        tabHost.setOnTabChangedListener(tabId -> {
            currentTag = tabId;

            if ("T01".equals(tabId)) {
                currentTab = certFragment;
                tabScroll.fullScroll(View.FOCUS_LEFT);
            } else if ("T02".equals(tabId)) {
                currentTab = keyFragment;
                tabScroll.fullScroll(View.FOCUS_LEFT);
            } else if ("T03".equals(tabId)) {
                currentTab = caCertsFragment;
                tabScroll.fullScroll(View.FOCUS_RIGHT);
            } else if ("T04".equals(tabId)) {
                currentTab = extraCertsFragment;
                tabScroll.fullScroll(View.FOCUS_RIGHT);
            }

            if (currentTab != null) {
                currentTab.refresh();
            }
        });

        // Built even without a certificate tab; the certificate and key may be null if their
        // extras are absent.
        certBundle = new CertUtils.CertBundle();
        CertUtils.CertEntry cert = new CertUtils.CertEntry();
        cert.cert = intent.getStringExtra(EXTRA_HOST_CERT);
        cert.key = intent.getStringExtra(EXTRA_HOST_KEY);
        certBundle.entries.add(cert);

        caCerts = (ArrayList<CertUtils.CertEntry>) intent.getSerializableExtra(EXTRA_CA_CERTS);
        extraCerts = (ArrayList<CertUtils.CertEntry>) intent.getSerializableExtra(EXTRA_EXTRA_CERTS);

        // After recreation the FragmentManager has already reattached the fragments, so they are
        // looked up by container id instead of being created. Checks run in reverse tab order, so
        // currentTab and tag end at the first existing tab; with only key and CA tabs, for
        // example, tag ends as "T02".
        if (savedInstanceState != null) {
            String tag = "";
            FragmentManager fragmentManager = getSupportFragmentManager();

            if (hasExtraCertsTab) {
                extraCertsFragment = (CertListFragment)
                        fragmentManager.findFragmentById(R.id.extra_certs_fragment);
                // The restored instance is flagged again as the extra-certificates list.
                extraCertsFragment.setExtraCerts(true);
                currentTab = extraCertsFragment;
                tag = "T04";
            }

            if (hasCaCertsTab) {
                caCertsFragment = (CertListFragment)
                        fragmentManager.findFragmentById(R.id.ca_certs_fragment);
                currentTab = caCertsFragment;
                tag = "T03";
            }

            if (hasKeyTab) {
                keyFragment = (HostKeyFragment)
                        fragmentManager.findFragmentById(R.id.host_key_fragment);
                currentTab = keyFragment;
                tag = "T02";
            }

            if (hasHostCertTab) {
                certFragment = (HostCertFragment)
                        fragmentManager.findFragmentById(R.id.host_cert_fragment);
                currentTab = certFragment;
                tag = "T01";
            }

            // The saved tag wins; the first existing tab is only the fallback.
            currentTag = savedInstanceState.getString(STATE_CURRENT_TAG, tag);
            tabHost.setCurrentTabByTag(currentTag);
        } else {
            // On a fresh start all fragments are added in one transaction. The same reverse order
            // leaves fragmentTag as the first existing tab.
            String fragmentTag = "";
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            if (hasExtraCertsTab) {
                extraCertsFragment = new CertListFragment();
                extraCertsFragment.setExtraCerts(true);
                transaction.add(R.id.extra_certs_fragment, extraCertsFragment);
                currentTab = extraCertsFragment;
                fragmentTag = "T04";
            }

            if (hasCaCertsTab) {
                caCertsFragment = new CertListFragment();
                transaction.add(R.id.ca_certs_fragment, caCertsFragment);
                currentTab = caCertsFragment;
                fragmentTag = "T03";
            }

            if (hasKeyTab) {
                keyFragment = new HostKeyFragment();
                transaction.add(R.id.host_key_fragment, keyFragment);
                currentTab = keyFragment;
                fragmentTag = "T02";
            }

            if (hasHostCertTab) {
                certFragment = new HostCertFragment();
                transaction.add(R.id.host_cert_fragment, certFragment);
                currentTab = certFragment;
                fragmentTag = "T01";
            }

            transaction.commit();

            String tag = intent.getStringExtra(EXTRA_SELECTED_TAB);

            if (tag == null) {
                tag = fragmentTag;
            }

            // For the right-hand tabs, the strip scroll is posted so that it runs after layout.
            if ("T02".equals(tag)) {
                tabHost.setCurrentTabByTag("T02");
            } else if ("T03".equals(tag)) {
                tabHost.setCurrentTabByTag("T03");
                tabScroll.post(() -> tabScroll.fullScroll(View.FOCUS_RIGHT));
            } else if ("T04".equals(tag)) {
                tabHost.setCurrentTabByTag("T04");
                tabScroll.post(() -> tabScroll.fullScroll(View.FOCUS_RIGHT));
            } else {
                tabHost.setCurrentTabByTag("T01");
            }
        }
    }

    /**
     * Copies the stream in 8192-byte chunks until read reports no more data. try-with-resources
     * closes the stream even when reading throws.
     */
    private byte[] readFile(Uri uri) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Implemented by the tab fragments. onCertificateChanged receives a decoded bundle, and
     * refresh is called each time the tab is selected.
     */
    public interface CertTabListener {
        void onCertificateChanged(CertUtils.CertBundle bundle);
        void refresh();
    }
}
