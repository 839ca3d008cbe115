/*
 * Edits one VPN profile through twelve page fragments. In embedded mode, read from a boolean
 * resource, they are reached through a page-list navigator; otherwise a ViewFlipper shows child 0
 * as the list and children 1 to 12 as the pages. A retained EditState fragment holds the profile,
 * the current page index and some flags across activity recreation, and the page fragments are
 * found again by container id. Saving runs validateInputs, then an optional fingerprint
 * re-encryption, then a duplicate-name prompt, then applyAndFinish, which copies every page into
 * the profile and applies it. When the profile has an encrypted key and fingerprint support is
 * present, onCreate hides the form until a fingerprint dialog decrypts the credentials.
 */
package it.valrevan.openvpn;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ViewFlipper;

import it.valrevan.autoconnect.AutoConnectService;
import it.valrevan.ondemand.OnDemandService;
import it.valrevan.vpnclient.R;

import java.util.Arrays;

import javax.crypto.Cipher;

import unnamed.AdvancedPage;
import unnamed.AuthenticationPage;
import unnamed.CertificateFormPage;
import unnamed.ChoiceResources;
import unnamed.CodeListFragment;
import unnamed.ConnectionPage;
import unnamed.CryptoPage;
import unnamed.DeviceFeatures;
import unnamed.DialogListener;
import unnamed.DialogUtils;
import unnamed.DnsPage;
import unnamed.DnsSettingsPage;
import unnamed.Envelope;
import unnamed.FingerprintDialogFragment;
import unnamed.GeneralPage;
import unnamed.MessageDialog;
import unnamed.NotificationSettingsFragment;
import unnamed.PagesFragment;
import unnamed.ProfileManager;
import unnamed.ProxyPage;
import unnamed.RoutesPage;
import unnamed.RoutingPage;
import unnamed.ShortcutSettingsFragment;
import unnamed.VpnProfile2;
import unnamed.VpnSettings;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import unnamed.BaseFragment;

public final class EditActivity extends Envelope
        implements PagesFragment.PageSelectionListener {

    /**
     * Intent extra keys. The first carries a value that is looked up as a profile uuid, the second
     * a serialized profile, the third a flag that saves on start, and the fourth the page index to
     * open first.
     */
    private static final String EXTRA_PROFILE_NAME = "P01";
    private static final String EXTRA_PROFILE_HANDLER = "P02";
    private static final String EXTRA_SAVE_ON_OPEN = "P03";
    private static final String EXTRA_PAGE_INDEX = "P04";
    /**
     * Tag under which the retained EditState fragment is added in onCreate and found again after
     * recreation.
     */
    private static final String TAG = EditActivity.class.getName();

    /**
     * Kept in a retained fragment, so the profile being edited and the page position outlive
     * recreation of the activity.
     */
    private EditState state;
    /**
     * Used only in embedded mode, where pages are selected through it instead of through showPage.
     */
    private PagesFragment navigator;
    private EditText nameInput;
    private ViewFlipper pageFlipper;
    /**
     * Read once per creation from a boolean resource, so it can differ between screen
     * configurations. When true, Back and Home never return to a list inside the flipper.
     */
    private boolean embeddedMode;
    /**
     * Null before any page is shown and after onBackPressed returns to the list; validateInputs
     * only validates it when it is not null and is marked changed.
     */
    private CertificateFormPage currentPage;
    private CertificateFormPage pageSetup;
    private CertificateFormPage pageAuth;
    private CertificateFormPage pageRoutes;
    private CertificateFormPage pageDns;
    private AdvancedPage pageProxy;
    private RoutingPage pageCertificates;
    private CertificateFormPage pageTunnel;
    private CertificateFormPage pageMisc;
    private CertificateFormPage pageKeys;
    private CertificateFormPage pageRemote;
    private CertificateFormPage pageCrypto;
    private CertificateFormPage pageAdvanced;

    /**
     * Retained holder with no view. fingerprint is the hash the credentials were last encrypted or
     * decrypted with; it starts as an empty string, so any non-empty hash on the first save
     * triggers encryption. pageIndex is 0 to 11 for a page and -1 for the list. validationPending
     * makes the next page shown by showPage validate itself. startedOnPage makes Back close the
     * activity instead of returning to the list.
     */
    public static final class EditState extends BaseFragment {
        public ChoiceResources profile;
        String fingerprint;
        boolean validationPending;
        int pageIndex;
        boolean startedOnPage;

        public EditState() {
            this.fingerprint = "";
            // Retaining keeps this same instance, and the profile in it, across configuration
            // changes, which is why onCreate looks it up by tag rather than building a new one.
            this.setRetainInstance(true);
        }
    }

    @Override
    public final VpnProfile2 getBody() {
        return this.state.profile;
    }

    /**
     * Maps page index n (0 to 11) to child n+1 of the flipper and to its page field, because child
     * 0 is the list. For example, showPage(3) makes pageDns current and shows child 4. All changed
     * flags are cleared first, so only the page shown here counts as changed, which validateInputs
     * relies on.
     */
    private void showPage(final int pageNumber) {
        state.pageIndex = pageNumber;

        pageSetup.setChanged(false);
        pageAuth.setChanged(false);
        pageRoutes.setChanged(false);
        pageDns.setChanged(false);
        pageProxy.setChanged(false);
        pageCertificates.setChanged(false);
        pageTunnel.setChanged(false);
        pageMisc.setChanged(false);
        pageKeys.setChanged(false);
        pageRemote.setChanged(false);
        pageAdvanced.setChanged(false);
        pageCrypto.setChanged(false);

        switch (pageNumber) {
            case 0:
                currentPage = pageSetup;
                pageFlipper.setDisplayedChild(1);
                break;
            case 1:
                currentPage = pageAuth;
                pageFlipper.setDisplayedChild(2);
                break;
            case 2:
                currentPage = pageRoutes;
                pageFlipper.setDisplayedChild(3);
                break;
            case 3:
                currentPage = pageDns;
                // For this page only, its settings are written and then read back every time it is
                // shown.
                pageDns.saveSettings();
                pageDns.loadSettings();
                pageFlipper.setDisplayedChild(4);
                break;
            case 4:
                currentPage = pageProxy;
                pageFlipper.setDisplayedChild(5);
                break;
            case 5:
                currentPage = pageCertificates;
                pageFlipper.setDisplayedChild(6);
                break;
            case 6:
                currentPage = pageTunnel;
                pageFlipper.setDisplayedChild(7);
                break;
            case 7:
                currentPage = pageMisc;
                pageFlipper.setDisplayedChild(8);
                break;
            case 8:
                currentPage = pageKeys;
                pageFlipper.setDisplayedChild(9);
                break;
            case 9:
                currentPage = pageRemote;
                pageFlipper.setDisplayedChild(10);
                break;
            case 10:
                currentPage = pageCrypto;
                pageFlipper.setDisplayedChild(11);
                break;
            case 11:
                currentPage = pageAdvanced;
                pageFlipper.setDisplayedChild(12);
                break;
        }

        // The shown page is the only one marked changed, so validateInputs checks it directly and
        // skips it in the per-page list.
        currentPage.setChanged(true);

        // Set by validateInputs when it jumped to this page because the page failed; validating
        // again here shows its errors. Clearing the flag keeps later visits from validating on
        // arrival.
        if (state.validationPending) {
            currentPage.validate();
            state.validationPending = false;
        }

        // Outside embedded mode a page is opened from the list, so Home is turned on to go back;
        // onBackPressed turns it off again.
        if (!embeddedMode) {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Order matters: validate, optionally re-encrypt, check for duplicate names, then apply. The
     * encryption and overwrite dialogs are asynchronous: the first starts this method again, the
     * second finishes through continueSave.
     */
    private void saveProfile() {
        // Stops at the first invalid input. validateInputs has already moved to the failing page
        // or the name field.
        if (!validateInputs()) return;

        // Without fingerprint support no re-encryption happens, and the save goes straight to the
        // duplicate-name check.
        if (DeviceFeatures.isFingerprintAvailable(this)) {
            // The authentication page is written into the profile first, so the hash read next is
            // taken with this page's current values in place.
            pageAuth.saveSettings();

            final String fpHash = state.profile.getFingerprintHash();

            // An empty hash skips re-encryption entirely and lets the save continue.
            if (!(fpHash.length() == 0)) {
                // encrypt again when the hash changed or the stored key is empty
                if (!fpHash.equals(state.fingerprint)
                        || (state.profile.getEncryptedKey() != null && state.profile.getEncryptedKey().isEmpty())) {
                    // When the dialog is confirmed, the save starts again with the hash of the
                    // encrypted credentials, so no fingerprint is asked again and the
                    // duplicate-name prompt below still runs. If it is not confirmed, the
                    // activity stays open and nothing is saved.
                    try {
                        // The cipher is built before the dialog is created. If building it throws,
                        // the outer catch reports the error and nothing is saved.
                        FingerprintDialogFragment.newInstance(getString(R.string.fp_new_password),
                                state.profile.buildCipher(Cipher.ENCRYPT_MODE),
                                new DialogListener() {
                                    @Override
                                    public final void onResult(final Object dialog) {
                                        // Only an authenticated result continues the save; any
                                        // other result leaves the activity open with nothing
                                        // saved.
                                        if (((FingerprintDialogFragment) dialog).isAuthenticated()) {
                                            try {
                                                final Cipher cipher = ((FingerprintDialogFragment) dialog).getCipher();
                                                // A null cipher skips encryption, but the save still
                                                // restarts below.
                                                if (cipher != null) {
                                                    state.profile.encryptCredentials(cipher);
                                                }
                                            } catch (Exception e) {
                                                // With a cause, the text becomes "Error:", then the
                                                // message and the cause on separate lines. Copying
                                                // the two-item array only passes it as the format
                                                // arguments.
                                                String message = e.getMessage();

                                                if (e.getCause() != null) {
                                                    message = String.format("Error:\n%s\n%s",
                                                            Arrays.copyOf(new Object[]{message, String.valueOf(e.getCause())}, 2));
                                                }

                                                DialogUtils.showMessage(EditActivity.this,
                                                        EditActivity.this.getString(R.string.error),
                                                        (CharSequence) EditActivity.this.getString(R.string.error_message, message));
                                            }
                                            // Recording the current hash makes the repeated
                                            // saveProfile call pass the hash test. It runs whether
                                            // or not encryption succeeded, because the catch above
                                            // only shows a message.
                                            state.fingerprint = state.profile.getFingerprintHash();
                                            saveProfile();
                                        }
                                    }
                                }).show(getSupportFragmentManager(), "FAD");
                        // Returns at once; the save resumes only from the dialog listener.
                        return;
                    } catch (Exception e) {
                        // Catches failures from building the cipher or showing the dialog. The
                        // error and its cause are shown, and the save stops.
                        String message = e.getMessage();

                        if (e.getCause() != null) {
                            message = String.format("Error:\n%s\n%s", Arrays.copyOf(new Object[]{message, String.valueOf(e.getCause())}, 2));
                        }

                        DialogUtils.showMessage(this, getString(R.string.error), (CharSequence) getString(R.string.error_message, message));
                        return;
                    }
                }
            }
        }

        // Compares the untrimmed text of the name field with every stored profile name. A match on
        // another profile needs confirmation, because applyAndFinish deletes that profile.
        for (final VpnProfile2 vpnProfile : ProfileManager.helpers.getProfileList()) {
            if (vpnProfile.name.equals(nameInput.getText().toString())) {
                // The profile's own stored entry has the same uuid, so keeping the old name never
                // counts as a duplicate.
                if (!vpnProfile.uuid.equals(state.profile.uuid)) {
                    MessageDialog.newCancelableMessage(getString(R.string.warning),
                            (CharSequence) getString(R.string.over_warn_desc, vpnProfile.name),
                            new DialogListener() {
                                @Override
                                public final void onResult(final Object dialog) {
                                    if (((MessageDialog) dialog).isPositiveClicked()) {
                                        // On confirm, validation and encryption are not repeated,
                                        // since both already passed. A negative answer leaves the
                                        // activity open and nothing is saved.
                                        continueSave(EditActivity.this);
                                    }
                                }
                            }).show(getSupportFragmentManager(), "MDF");
                    return;
                }
            }
        }

        // No other profile uses the name, so the profile is applied at once.
        applyAndFinish();
    }

    /**
     * Static accessor that gives outside code the activity's retained state.
     */
    public static final EditState getState(EditActivity activity) {
        return activity.state;
    }

    /**
     * Static accessor for the authentication page fragment.
     */
    public static final CertificateFormPage getSecondPage(EditActivity activity) {
        return activity.pageAuth;
    }

    /**
     * Copies all pages into the profile, removes at most one other stored profile with the same
     * name, applies the profile and starts both background service launchers. It then finishes,
     * first asking about a reconnect when the profile is connected.
     */
    private void applyAndFinish() {
        // Must run first, because the search below compares against the name this copies from the
        // field.
        collectPageValues();

        for (VpnProfile2 vpnProfile : ProfileManager.helpers.getProfileList()) {
            if (!vpnProfile.uuid.equals(state.profile.uuid)
                    && vpnProfile.name.equals(state.profile.name)) {
                vpnProfile.deleteAndClean(this);
                // Stops at the first match, so only one same-named profile is deleted.
                break;
            }
        }

        state.profile.clearCredentials();
        state.profile.applyToSystem(this);
        AutoConnectService.ServiceLauncher.start(this);
        OnDemandService.ServiceLauncher.start(this);
        // RESULT_OK is set before any dialog, so the caller sees success even if the user then
        // declines the reconnect.
        setResult(Activity.RESULT_OK);

        // For a connected profile the user is asked whether to reconnect it. A positive answer
        // reconnects, and the activity finishes after either button.
        if (state.profile.stateListener.isConnected()) {
            MessageDialog.newCancelableMessage(getString(R.string.confirm),
                    (CharSequence) getString(R.string.restart_confirm, state.profile.name),
                    new DialogListener() {
                        @Override
                        public final void onResult(final Object dialog) {
                            if (((MessageDialog) dialog).isPositiveClicked()) {
                                state.profile.reconnect(EditActivity.this, "Reconfigure request by user");
                            }
                            EditActivity.this.finish();
                        }
                    }).show(getSupportFragmentManager(), "MDF");
        } else {
            finish();
        }
    }

    /**
     * Writes the trimmed-or-not raw name and then all twelve pages, shown or not, into the
     * profile, in list order.
     */
    private void collectPageValues() {
        state.profile.name = nameInput.getText().toString();

        pageSetup.saveSettings();
        pageAuth.saveSettings();
        pageRoutes.saveSettings();
        pageDns.saveSettings();
        pageProxy.saveSettings();
        pageCertificates.saveSettings();
        pageTunnel.saveSettings();
        pageMisc.saveSettings();
        pageKeys.saveSettings();
        pageRemote.saveSettings();
        pageCrypto.saveSettings();
        pageAdvanced.saveSettings();
    }

    /**
     * Static entry used by the overwrite prompt's listener to finish the save without validating
     * again.
     */
    public static final void continueSave(EditActivity activity) {
        activity.applyAndFinish();
    }

    /**
     * Checks the name first, then the shown page, then every other page in list order. The first
     * failing page is shown with validationPending set so it reports its errors, and false is
     * returned. When a page is open in list mode, the name is checked after that page, so page
     * errors appear first.
     */
    private boolean validateInputs() {
        if (embeddedMode || pageFlipper.getDisplayedChild() == 0) {
            nameInput.setError(null);

            final CharSequence text = (CharSequence) nameInput.getText().toString();
            final CharSequence initText = (CharSequence) nameInput.getText().toString();

            // trim whitespace from both ends of the name
            boolean checkingStart = false;
            // Trims characters at or below 0x20 from both ends, as String.trim does. For "  ab ",
            // start moves from 0 to 2 at 'a', then end moves from 4 to 3 and stops at 'b', leaving
            // "ab". For "   ", start passes end, leaving an empty range; for "", end is -1 and the
            // loop never runs.
            int start = 0, end = initText.length() - 1;
            for (; start <= end; ) {
                int charValue = text.charAt(!checkingStart ? start : end);
                boolean isWhiteSpace;

                if (charValue <= 0x20) {
                    isWhiteSpace = true;
                } else {
                    isWhiteSpace = false;
                }

                if (!checkingStart) {
                    if (!isWhiteSpace) {
                        checkingStart = true;
                    } else {
                        start++;
                    }
                } else {
                    if (!isWhiteSpace) {
                        break;
                    } else {
                        end--;
                    }
                }
            }

            // True when the trimmed name is empty, meaning the field is blank or holds only
            // whitespace.
            final boolean toValidate = ((CharSequence) text.subSequence(start, end + 1).toString()).length() == 0;

            if (toValidate) {
                nameInput.setError((CharSequence) getResources().getString(R.string.error_field_required));
                return false;
            }
        }

        // The shown page is validated only while marked changed; showPage sets the mark and
        // onBackPressed clears it.
        if (currentPage != null)
            if (currentPage.isChanged())
                if (!currentPage.validate())
                    return false;

        // Going back to the list makes the name error visible, also when the activity was started
        // on a page.
        if (!embeddedMode && pageFlipper.getDisplayedChild() != 0) {
            final CharSequence text = (CharSequence) nameInput.getText().toString();
            final CharSequence initText = (CharSequence) nameInput.getText().toString();

            // trim whitespace from both ends of the name
            boolean checkingStart = false;
            // Same trim as above, applied when the name field is not on screen.
            int start = 0, end = initText.length() - 1;
            for (; start <= end; ) {
                int charValue = text.charAt(!checkingStart ? start : end);
                boolean isWhiteSpace;

                if (charValue <= 0x20) {
                    isWhiteSpace = true;
                } else {
                    isWhiteSpace = false;
                }

                if (!checkingStart) {
                    if (!isWhiteSpace) {
                        checkingStart = true;
                    } else {
                        start++;
                    }
                } else {
                    if (!isWhiteSpace) {
                        break;
                    } else {
                        end--;
                    }
                }
            }

            final boolean toValidate = ((CharSequence) text.subSequence(start, end + 1).toString()).length() == 0;

            if (toValidate) {
                // Clearing startedOnPage lets onBackPressed return to the list instead of closing
                // the activity. The error is set after going back, on the field now shown.
                state.startedOnPage = false;
                onBackPressed();
                nameInput.setError((CharSequence) getResources().getString(R.string.error_field_required));
                return false;
            }
        }

        // Each remaining page is checked only when it is not the shown page, which was handled
        // above. The index passed matches showPage's order from 0 to 11, and embedded mode selects
        // the page through the navigator instead.
        if ((pageSetup != currentPage) && !pageSetup.validate()) {
            state.validationPending = true;
            if (embeddedMode) navigator.selectPage(0);
            else showPage(0);
            return false;
        }

        if ((pageAuth != currentPage) && !pageAuth.validate()) {
            state.validationPending = true;
            if (embeddedMode) navigator.selectPage(1);
            else showPage(1);
            return false;
        }

        if ((pageRoutes != currentPage) && !pageRoutes.validate()) {
            state.validationPending = true;
            if (embeddedMode) navigator.selectPage(2);
            else showPage(2);
            return false;
        }

        if ((pageDns != currentPage) && !pageDns.validate()) {
            state.validationPending = true;
            if (embeddedMode) navigator.selectPage(3);
            else showPage(3);
            return false;
        }

        if ((pageProxy != currentPage) && !pageProxy.validate()) {
            state.validationPending = true;
            if (embeddedMode) navigator.selectPage(4);
            else showPage(4);
            return false;
        }

        if ((pageCertificates != currentPage) && !pageCertificates.validate()) {
            state.validationPending = true;
            if (embeddedMode) navigator.selectPage(5);
            else showPage(5);
            return false;
        }

        if ((pageTunnel != currentPage) && !pageTunnel.validate()) {
            state.validationPending = true;
            if (embeddedMode) navigator.selectPage(6);
            else showPage(6);
            return false;
        }

        if ((pageMisc != currentPage) && !pageMisc.validate()) {
            state.validationPending = true;
            if (embeddedMode) navigator.selectPage(7);
            else showPage(7);
            return false;
        }

        if ((pageKeys != currentPage) && !pageKeys.validate()) {
            state.validationPending = true;
            if (embeddedMode) navigator.selectPage(8);
            else showPage(8);
            return false;
        }

        if ((pageRemote != currentPage) && !pageRemote.validate()) {
            state.validationPending = true;
            if (embeddedMode) navigator.selectPage(9);
            else showPage(9);
            return false;
        }

        if ((pageCrypto != currentPage) && !pageCrypto.validate()) {
            state.validationPending = true;
            if (embeddedMode) navigator.selectPage(10);
            else showPage(10);
            return false;
        }

        if ((pageAdvanced != currentPage) && !pageAdvanced.validate()) {
            state.validationPending = true;
            if (embeddedMode) navigator.selectPage(11);
            else showPage(11);
            return false;
        }

        // Name and all twelve pages passed.
        return true;
    }

    /**
     * In embedded mode, on the list, or when started directly on a page, Back closes the activity
     * as usual. Otherwise it goes from a page back to the list.
     */
    @Override
    public final void onBackPressed() {
        if (embeddedMode || pageFlipper.getDisplayedChild() == 0
                || state.startedOnPage) {
            super.onBackPressed();
            return;
        }

        VpnSettings.hideKeyboard((Activity) this);
        // Clearing the changed flag and currentPage stops validateInputs from treating a page that
        // is no longer shown as the current one.
        currentPage.setChanged(false);
        currentPage = null;
        // The list stays when the activity starts again.
        state.pageIndex = -1;

        // The slide-back animations are set only for this move to the list. They are then reset to
        // the push animations that onStart uses for opening a page.
        pageFlipper.setInAnimation(this, R.anim.side_in_left);
        pageFlipper.setOutAnimation(this, R.anim.side_out_right);
        pageFlipper.setDisplayedChild(0);

        pageFlipper.setInAnimation(this, R.anim.push_in_top);
        pageFlipper.setOutAnimation(this, R.anim.push_out_bottom);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public final void onCreate(final Bundle bundle) {
        // On recreation, the retained state and all fragments are looked up by tag and container
        // id instead of being built again, so the fields point at the surviving instances.
        super.onCreate(bundle);

        // Locale and theme are applied before setContentView, so the layout is inflated with them.
        VpnSettings.applyLocale(this);
        VpnSettings.applyTheme(this);

        embeddedMode = getResources().getBoolean(R.bool.screen_embeds_pager);

        this.setContentView(R.layout.activity_edit_openvpn);
        pageFlipper = (ViewFlipper) this.findViewById(R.id.page_flipper);
        nameInput = (EditText) this.findViewById(R.id.prof_name);

        if (bundle != null) {
            final FragmentManager fragmentManager = this.getSupportFragmentManager();
            this.state = (EditState) fragmentManager.findFragmentByTag(EditActivity.TAG);

            this.navigator = (PagesFragment) fragmentManager.findFragmentById(R.id.pages);

            // Each lookup id must match the container the same field is added to below; for
            // example pageDns is in R.id.certificate and pageAdvanced in R.id.crypto.
            this.pageSetup = (CertificateFormPage) fragmentManager.findFragmentById(R.id.connection);

            this.pageAuth = (CertificateFormPage) fragmentManager.findFragmentById(R.id.auth);

            this.pageRoutes = (CertificateFormPage) fragmentManager.findFragmentById(R.id.routes);

            this.pageDns = (CertificateFormPage) fragmentManager.findFragmentById(R.id.certificate);

            this.pageProxy = (AdvancedPage) fragmentManager.findFragmentById(R.id.advanced);

            this.pageCertificates = (RoutingPage) fragmentManager.findFragmentById(R.id.routing);

            this.pageTunnel = (CertificateFormPage) fragmentManager.findFragmentById(R.id.codes);

            this.pageMisc = (CertificateFormPage) fragmentManager.findFragmentById(R.id.dns);

            this.pageKeys = (CertificateFormPage) fragmentManager.findFragmentById(R.id.proxy);

            this.pageRemote = (CertificateFormPage) fragmentManager.findFragmentById(R.id.key);

            this.pageCrypto = (CertificateFormPage) fragmentManager.findFragmentById(R.id.general);

            this.pageAdvanced = (CertificateFormPage) fragmentManager.findFragmentById(R.id.crypto);
        } else {
            // create state
            this.state = new EditState();

            // create navigator fragment
            this.navigator = new PagesFragment();
            this.navigator.profileFlag = VpnProfile2.ProfileFlag.FLAG_PLAIN;

            // create segment fragments
            this.pageSetup = new ConnectionPage();
            this.pageAuth = new AuthenticationPage();
            this.pageRoutes = new RoutesPage();
            this.pageDns = new DnsSettingsPage();
            this.pageProxy = new AdvancedPage();
            this.pageProxy.enable = true;
            this.pageCertificates = new RoutingPage();
            this.pageCertificates.enable = true;
            this.pageTunnel = new CodeListFragment();
            this.pageMisc = new DnsPage();
            this.pageKeys = new ProxyPage();
            this.pageRemote = new ShortcutSettingsFragment();
            this.pageCrypto = new GeneralPage();
            // On API 26 and above the last page is a CryptoPage, below it a
            // NotificationSettingsFragment; either one goes in the same field and container.
            this.pageAdvanced = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new CryptoPage() : new NotificationSettingsFragment();

            // A single transaction adds the state fragment by tag and each page into its own
            // container. commit is asynchronous, so the fragments are attached later.
            this.getSupportFragmentManager().beginTransaction()
                    .add(this.state, TAG)
                    .add(R.id.pages, this.navigator)
                    .add(R.id.connection, (BaseFragment) this.pageSetup)
                    .add(R.id.auth, (BaseFragment) this.pageAuth)
                    .add(R.id.routes, (BaseFragment) this.pageRoutes)
                    .add(R.id.certificate, (BaseFragment) this.pageDns)
                    .add(R.id.advanced, this.pageProxy)
                    .add(R.id.routing, this.pageCertificates)
                    .add(R.id.codes, (BaseFragment) this.pageTunnel)
                    .add(R.id.dns, (BaseFragment) this.pageMisc)
                    .add(R.id.proxy, (BaseFragment) this.pageKeys)
                    .add(R.id.key, (BaseFragment) this.pageRemote)
                    .add(R.id.general, (BaseFragment) this.pageCrypto)
                    .add(R.id.crypto, (BaseFragment) this.pageAdvanced)
                    .commit();

            // receive data from intent
            if (this.getIntent().hasExtra(EXTRA_PROFILE_NAME)) {
                // The extra's value is used as a uuid to find the stored profile, and the result
                // of getParentCopy on it becomes the profile being edited.
                final CharSequence stringExtra = this.getIntent()
                        .getStringExtra(EXTRA_PROFILE_NAME);
                this.state.profile = (ChoiceResources) ProfileManager.helpers.findByUuid((String) stringExtra);
                this.state.profile = (ChoiceResources) this.state.profile.getParentCopy();
            } else if (this.getIntent().hasExtra(EXTRA_PROFILE_HANDLER)) {
                // Otherwise a whole profile may come serialized in the intent.
                this.state.profile = (ChoiceResources) this.getIntent().getSerializableExtra(EditActivity.EXTRA_PROFILE_HANDLER);
            }

            nameInput.setText((CharSequence) this.state.profile.name);
            // Without the extra the index is -1 and the activity starts on the list. Any index of
            // 0 or more marks it as started on a page, so Back then closes it.
            this.state.pageIndex = this.getIntent().getIntExtra(EXTRA_PAGE_INDEX, -1);
            if (state.pageIndex >= 0) {
                state.startedOnPage = true;
            }
            // Empty, so the first save with a non-empty hash re-encrypts.
            this.state.fingerprint = "";
            // The profile form stays hidden until the fingerprint dialog is confirmed, and
            // cancelling finishes the activity. If building the cipher fails, the form is shown
            // again with the error.
            if (!(this.state.profile.getEncryptedKey() == null)) {
                if (DeviceFeatures.isFingerprintAvailable(this)) {
                    this.findViewById(R.id.prof_container).setVisibility(View.INVISIBLE);
                    try {
                        FingerprintDialogFragment.newInstance(this.getString(R.string.fp_encrypted_key),
                                this.state.profile.buildCipher(Cipher.DECRYPT_MODE),
                                new DialogListener() {
                                    @Override
                                    public final void onResult(final Object dialog) {
                                        // After authentication the form is shown again. The hash
                                        // is recorded so that a save with unchanged credentials
                                        // skips re-encryption, and the authentication page reloads
                                        // from the decrypted profile.
                                        if (((FingerprintDialogFragment) dialog).isAuthenticated()) {
                                            EditActivity.this.findViewById(R.id.prof_container)
                                                    .setVisibility(View.VISIBLE);
                                            try {
                                                final Cipher cipher = ((FingerprintDialogFragment) dialog).getCipher();
                                                // A null cipher leaves the credentials as they were
                                                // and fingerprint empty, although the form is
                                                // already visible.
                                                if (cipher != null) {
                                                    state.profile.decryptCredentials(cipher);
                                                    state.fingerprint = state.profile.getFingerprintHash();
                                                    pageAuth.loadSettings();
                                                }
                                            } catch (Exception e) {
                                                String message = e.getMessage();
                                                if (e.getCause() != null) {
                                                    message = String.format("Error:\n%s\n%s",
                                                            Arrays.copyOf(new Object[]{message, String.valueOf(e.getCause())}, 2));
                                                }
                                                DialogUtils.showMessage(EditActivity.this,
                                                        EditActivity.this.getString(R.string.error),
                                                        (CharSequence) EditActivity.this.getString(R.string.error_message, message));
                                            }
                                        } else {
                                            EditActivity.this.finish();
                                        }
                                    }
                                }).show(getSupportFragmentManager(), "FAD");
                    } catch (Exception e) {
                        this.findViewById(R.id.prof_container).setVisibility(View.VISIBLE);
                        String message = e.getMessage();
                        if (e.getCause() != null) {
                            message = String.format("Error:\n%s\n%s",
                                    Arrays.copyOf(new Object[]{message, String.valueOf(e.getCause())}, 2));
                        }
                        DialogUtils.showMessage(this,
                                this.getString(R.string.error),
                                (CharSequence) this.getString(R.string.error_message, message));
                    }
                }
            }
        }

        // Runs in both branches, so the soft keyboard stays hidden on first creation and after
        // recreation.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_edit, menu);
        return true;
    }

    /**
     * Cancel finishes without saving, and Save starts saveProfile. Home goes from a page back to
     * the list but does nothing in embedded mode or on the list.
     */
    @Override
    public final boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_cancel:
                finish();
                return true;

            case R.id.action_save:
                saveProfile();
                return true;

            case android.R.id.home:
                if (embeddedMode || pageFlipper.getDisplayedChild() == 0)
                    return true;

                onBackPressed();
                return true;
        }

        // Unhandled items return false so other handlers can take them.
        return false;
    }

    /**
     * Restores the page position on every start. Embedded mode always selects a page, using 0 when
     * the stored index is -1 for the list.
     */
    @Override
    public final void onStart() {
        super.onStart();

        if (embeddedMode) {
            if (state.pageIndex == -1)
                state.pageIndex = 0;

            navigator.selectPage(state.pageIndex);

            pageFlipper.setInAnimation(this, R.anim.side_in_right_emb);
            pageFlipper.setOutAnimation(this, R.anim.side_out_left_emb);
        } else {
            // Animations are off so that restoring a page after recreation appears without a
            // transition; the push animations are set afterwards for later page openings.
            pageFlipper.setInAnimation(null);
            pageFlipper.setOutAnimation(null);

            if (state.pageIndex != -1)
                showPage(state.pageIndex);

            pageFlipper.setInAnimation(this, R.anim.push_in_top);
            pageFlipper.setOutAnimation(this, R.anim.push_out_bottom);
        }

        // The flag is removed before saving, so a later onStart on the same intent does not save
        // again. The name field is refilled from the profile first, so validation and the
        // duplicate check see the profile's name.
        if (this.getIntent().getBooleanExtra(EditActivity.EXTRA_SAVE_ON_OPEN, false)) {
            this.getIntent().removeExtra(EditActivity.EXTRA_SAVE_ON_OPEN);
            nameInput.setText((CharSequence) state.profile.name);
            saveProfile();
        }
    }

    /**
     * Called by the navigator when a page is chosen. The keyboard is hidden first so it does not
     * stay over the newly shown page.
     */
    @Override
    public final void onPageSelected(int index) {
        VpnSettings.hideKeyboard((Activity) this);
        showPage(index);
    }
}
