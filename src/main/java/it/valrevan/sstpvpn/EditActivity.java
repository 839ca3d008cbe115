/*
 * Hosts the editor for one VPN profile, split into ten setting pages held in a ViewFlipper whose
 * child 0 is the page list on phones, while on tablets the list stays beside the page. On a fresh
 * start onCreate builds the pages and a retained State fragment, then loads the profile from the
 * intent: a copy of a stored profile or a serialized one. If the profile has an encrypted key and
 * the device has a fingerprint sensor, a fingerprint dialog must decrypt the credentials before
 * the form is shown. Saving runs tryConnect, then validateInput, an optional fingerprint
 * re-encryption, a prompt when another profile has the same name, and finally connect. connect
 * writes every page into the shared profile, applies it and closes the activity.
 */
package it.valrevan.sstpvpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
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
import java.util.HashMap;

import javax.crypto.Cipher;

import unnamed.AdvancedPage;
import unnamed.BaseFragment;
import unnamed.CertificateFormFragment2;
import unnamed.CertificateSettings;
import unnamed.ConnectionPage;
import unnamed.CryptoPage;
import unnamed.DeviceFeatures;
import unnamed.DialogListener;
import unnamed.DialogUtils;
import unnamed.DnsPage;
import unnamed.CertificateFormPage;
import unnamed.Envelope;
import unnamed.FingerprintDialogFragment;
import unnamed.GeneralPage;
import unnamed.GlobalDefaultsFragment;
import kotlin.jvm.internal.Intrinsics;
import unnamed.MessageDialog;
import unnamed.NotificationSettingsFragment;
import unnamed.PagesFragment;
import unnamed.ProfileManager;
import unnamed.ProxyPage;
import unnamed.RoutingPage;
import unnamed.ShortcutSettingsFragment;
import unnamed.VpnProfile2;
import unnamed.VpnSettings;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Implements PageSelectionListener so that onPageSelected can receive a page tag; every page edits
 * the same profile object held by State, so only State outlives a configuration change.
 */
public final class EditActivity extends Envelope implements PagesFragment.PageSelectionListener {
    /**
     * Tag under which the State fragment is added, and later found again on re-creation.
     */
    private static final String TAG = EditActivity.class.getName();
    public static final Companion COMPANION = new Companion((byte) 0);
    private EditText nameField;
    /**
     * Child 0 is the list; showPage maps page tags onto children 1 to 10.
     */
    private ViewFlipper flipper;
    /**
     * Page last opened by showPage, or null after Back returns to the list; validateInput checks
     * it first and skips it in the later checks.
     */
    private CertificateFormPage currentPage;
    private PagesFragment navigator;
    private CertificateFormPage pageIdentity;
    private CertificateFormPage pageAddress;
    private CertificateFormPage pageAuth;
    private AdvancedPage pageCertificate;
    private RoutingPage pageRoutes;
    private CertificateFormPage pageDns;
    private CertificateFormPage pageProxy;
    private CertificateFormPage pageMtu;
    private CertificateFormPage pageAdvanced;
    private CertificateFormPage pageFinish;
    /**
     * Read from the screen_embeds_pager resource, so it follows the screen configuration and
     * decides between navigator-driven and flipper-driven navigation.
     */
    private boolean isTablet;
    private State state;

    @Override
    public final VpnProfile2 getBody() {
        return state.profile;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        final Context context = (Context) this;
        // Locale and theme are applied before setContentView so that the inflated layout already
        // uses them.
        VpnSettings.applyLocale(context);
        VpnSettings.applyTheme((Activity) this);
        this.isTablet = this.getResources().getBoolean(R.bool.screen_embeds_pager);
        this.setContentView(R.layout.activity_edit);
        flipper = (ViewFlipper) this.findViewById(R.id.flipper);
        nameField = (EditText) this.findViewById(R.id.persistentName);
        // On re-creation the FragmentManager has restored every fragment, so they are looked up by
        // tag or container id; creating new ones here would add a second set.
        if (bundle != null) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            // Because State retains its instance, this lookup returns the same profile, flags and
            // savedKey as before the change.
            this.state = (State) fragmentManager.findFragmentByTag(TAG);
            this.navigator = (PagesFragment) fragmentManager.findFragmentById(R.id.pages);
            this.pageIdentity = (CertificateFormPage) fragmentManager.findFragmentById(R.id.connection);
            this.pageAddress = (CertificateFormPage) fragmentManager.findFragmentById(R.id.auth);
            this.pageAuth = (CertificateFormPage) fragmentManager.findFragmentById(R.id.certificate);
            this.pageCertificate = (AdvancedPage) fragmentManager.findFragmentById(R.id.advanced);
            this.pageRoutes = (RoutingPage) fragmentManager.findFragmentById(R.id.routing);
            this.pageDns = (CertificateFormPage) fragmentManager.findFragmentById(R.id.dns);
            this.pageProxy = (CertificateFormPage) fragmentManager.findFragmentById(R.id.proxy);
            this.pageMtu = (CertificateFormPage) fragmentManager.findFragmentById(R.id.key);
            this.pageAdvanced = (CertificateFormPage) fragmentManager.findFragmentById(R.id.general);
            this.pageFinish = (CertificateFormPage) fragmentManager.findFragmentById(R.id.crypto);
        } else {
            this.state = new State();
            this.navigator = new PagesFragment();
            navigator.profileFlag = VpnProfile2.ProfileFlag.FLAG_ENCRYPTED;
            this.pageIdentity = (CertificateFormPage) new ConnectionPage();
            this.pageAddress = (CertificateFormPage) (new CertificateFormFragment2());
            this.pageAuth = (CertificateFormPage) (new GlobalDefaultsFragment());
            this.pageCertificate = new AdvancedPage();
            pageCertificate.enable = false;
            this.pageRoutes = new RoutingPage();
            pageRoutes.enable = false;
            this.pageDns = (CertificateFormPage) (new DnsPage());
            this.pageProxy = (CertificateFormPage) (new ProxyPage());
            this.pageMtu = (CertificateFormPage) new ShortcutSettingsFragment();
            this.pageAdvanced = (CertificateFormPage) (new GeneralPage());
            // The last page depends on the API level: from Android O (API 26) it is CryptoPage,
            // below it NotificationSettingsFragment.
            this.pageFinish = (CertificateFormPage) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new CryptoPage() : new NotificationSettingsFragment());
            // A single transaction adds State without a container (it has no view) and then each
            // page into its own container, so all of them are attached together when it commits.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().
                    add((BaseFragment) this.state, TAG).
                    add(R.id.pages, (BaseFragment) this.navigator);
            transaction = transaction.add(R.id.connection, (BaseFragment) this.pageIdentity);
            transaction = transaction.add(R.id.auth, (BaseFragment) this.pageAddress);
            transaction = transaction.add(R.id.certificate, (BaseFragment) this.pageAuth);
            transaction = transaction.add(R.id.advanced, (BaseFragment) this.pageCertificate);
            transaction = transaction.add(R.id.routing, (BaseFragment) this.pageRoutes);
            transaction = transaction.add(R.id.dns, (BaseFragment) this.pageDns);
            transaction = transaction.add(R.id.proxy, (BaseFragment) this.pageProxy);
            transaction = transaction.add(R.id.key, (BaseFragment) this.pageMtu);
            transaction = transaction.add(R.id.general, (BaseFragment) this.pageAdvanced);
            transaction.add(R.id.crypto, (BaseFragment) this.pageFinish).commit();
            Intent intent = this.getIntent();
            // P01 carries the uuid of a stored profile, P02 a whole serialized profile that is
            // edited as it is.
            if (intent.hasExtra("P01")) {
                this.state.profile = (CertificateSettings) ProfileManager.ProfileQueries.findByUuid(intent.getStringExtra("P01"));
                // Edit a copy so the stored profile stays untouched until saved
                this.state.profile = (CertificateSettings) this.state.profile.getParentCopy();
            } else if (intent.hasExtra("P02")) {
                this.state.profile = (CertificateSettings) intent.getSerializableExtra("P02");
            }

            this.nameField.setText((CharSequence) this.state.profile.name);
            // P04 is the page tag to open at start; the default -1 means the list.
            this.state.requestedPage = this.getIntent().getIntExtra("P04", -1);
            if (this.state.requestedPage >= 0) {
                // A page opened from the intent makes Back close the activity instead of returning
                // to the list, because onBackPressed checks fromIntent.
                this.state.fromIntent = true;
            }

            // Baseline for tryConnect: an empty savedKey differs from any non-empty credential
            // hash, so a profile that was never decrypted here is always re-encrypted on save.
            this.state.savedKey = "";
            // The form is hidden only while the fingerprint dialog is pending, so that encrypted
            // credentials are not shown or edited.
            if (this.state.profile.getEncryptedKey() != null && DeviceFeatures.isFingerprintAvailable(context)) {
                this.findViewById(R.id.edit_content).setVisibility(View.INVISIBLE);

                try {
                    // The dialog receives a cipher in decrypt mode and returns it through onResult
                    // once the fingerprint is accepted.
                    FingerprintDialogFragment.newInstance(this.getString(R.string.fp_encrypted_key), this.state.profile.buildCipher(Cipher.DECRYPT_MODE),
                            (DialogListener) (new DialogListener() {
                        @Override
                        public final void onResult(Object result) {
                            FingerprintDialogFragment dialog = (FingerprintDialogFragment) result;
                            // After authentication the form is shown again, the credentials are
                            // decrypted with the returned cipher, and their hash is stored as
                            // savedKey so an unchanged save asks no new fingerprint; the address
                            // page then reloads so its fields show the decrypted values.
                            if (dialog.isAuthenticated()) {
                                EditActivity.this.findViewById(R.id.edit_content).setVisibility(View.VISIBLE);

                                try {
                                    Cipher cipher = dialog.getCipher();
                                    // With a null cipher the form is visible but nothing is
                                    // decrypted and savedKey stays empty.
                                    if (cipher != null) {
                                        EditActivity.getState(EditActivity.this).profile.decryptCredentials(cipher);
                                        EditActivity.getState(EditActivity.this).savedKey =
                                                EditActivity.getState(EditActivity.this).profile.getFingerprintHash();
                                        EditActivity.getAddressPage(EditActivity.this).loadSettings();
                                        return;
                                    }
                                } catch (Exception ex) {
                                    String message = ex.getMessage();
                                    // With a cause, the message becomes "Error:", the message and
                                    // the cause on three lines; for example a message "bad key"
                                    // with cause X gives "Error:\nbad key\nX".
                                    if (ex.getCause() != null) {
                                        Object[] args = new Object[]{message, String.valueOf(ex.getCause())};
                                        message = String.format("Error:\n%s\n%s", Arrays.copyOf(args, 2));
                                    }

                                    DialogUtils.showMessage(EditActivity.this, EditActivity.this.getString(R.string.error),
                                            (CharSequence) EditActivity.this.getString(R.string.error_message, message));
                                    return;
                                }
                            } else {
                                // A dismissed or failed fingerprint closes the editor, since the
                                // profile cannot be edited without its credentials.
                                EditActivity.this.finish();
                            }

                        }
                    })).show(getSupportFragmentManager(), "FAD");
                } catch (Exception ex) {
                    // No dialog to authenticate in: the form is shown again, with the credentials
                    // still encrypted.
                    this.findViewById(R.id.edit_content).setVisibility(View.VISIBLE);
                    String message = ex.getMessage();
                    if (ex.getCause() != null) {
                        Object[] args = new Object[]{message, String.valueOf(ex.getCause())};
                        message = String.format("Error:\n%s\n%s", Arrays.copyOf(args, 2));
                    }

                    DialogUtils.showMessage(this, this.getString(R.string.error), (CharSequence) this.getString(R.string.error_message, message));
                }
            }
        }

        // Keeps the soft keyboard hidden when the activity opens, even if a text field takes
        // focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_edit, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up is only shown on phones with a page open; in that case it behaves like Back
                // and returns to the list.
                if (this.isTablet || this.flipper.getDisplayedChild() == 0) {
                    return true;
                }

                this.onBackPressed();
                return true;
            case R.id.action_cancel:
                // Cancel leaves without saving; setResult is not called, so the caller gets the
                // default result.
                this.finish();
                return true;
            case R.id.action_save:
                // Save goes through the whole validation and encryption chain in tryConnect.
                this.tryConnect();
                return true;
            default:
                return false;
        }
    }

    @Override
    public final void onBackPressed() {
        // On phones Back first returns from an open page to the list; on tablets, from the list,
        // or for a page opened through P04, it falls through to the default Back.
        if (!this.isTablet && this.flipper.getDisplayedChild() != 0 && !this.state.fromIntent) {
            VpnSettings.hideKeyboard((Activity) this);
            // The page loses its changed flag before currentPage is cleared, so validateInput will
            // not treat it as the current edited page.
            this.currentPage.setChanged(false);
            this.currentPage = null;
            // The list stays when the activity starts again.
            this.state.requestedPage = -1;
            Context context = (Context) this;
            // Slide animations are used for the move back, then the push animations are restored
            // for the next page opened.
            this.flipper.setInAnimation(context, R.anim.side_in_left);
            this.flipper.setOutAnimation(context, R.anim.side_out_right);
            this.flipper.setDisplayedChild(0);
            this.flipper.setInAnimation(context, R.anim.push_in_top);
            this.flipper.setOutAnimation(context, R.anim.push_out_bottom);
            ActionBar actionBar = this.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
            return;
        }
        super.onBackPressed();
    }

    @Override
    public final void onStart() {
        super.onStart();
        Context context;
        ViewFlipper animatedFlipper;
        int outAnimation;
        if (this.isTablet) {
            // A tablet always shows a page, so the list position -1 becomes page 0.
            if (this.state.requestedPage == -1) {
                this.state.requestedPage = 0;
            }

            this.navigator.selectPage(this.state.requestedPage);
            ViewFlipper tabletFlipper = this.flipper;
            context = (Context) this;
            tabletFlipper.setInAnimation(context, R.anim.side_in_right_emb);
            animatedFlipper = this.flipper;
            outAnimation = R.anim.side_out_left_emb;
        } else {
            // Animations are removed first so that reopening the saved page after a restart
            // appears without a transition.
            this.flipper.setInAnimation(null);
            this.flipper.setOutAnimation(null);
            if (this.state.requestedPage != -1) {
                this.showPage(this.state.requestedPage);
            }

            ViewFlipper phoneFlipper = this.flipper;
            context = (Context) this;
            phoneFlipper.setInAnimation(context, R.anim.push_in_top);
            animatedFlipper = this.flipper;
            outAnimation = R.anim.push_out_bottom;
        }

        animatedFlipper.setOutAnimation(context, outAnimation);
        // P03 asks for an immediate save; the extra is removed so a later onStart does not save
        // again, and the name field is refilled from the profile so the name check passes with the
        // stored name.
        if (this.getIntent().getBooleanExtra("P03", false)) {
            this.getIntent().removeExtra("P03");
            this.nameField.setText((CharSequence) this.state.profile.name);
            this.tryConnect();
        }

    }

    /**
     * Static accessors used by the anonymous dialog listeners to reach the activity's state and
     * address page.
     */
    public static final State getState(EditActivity activity) {
        return activity.state;
    }

    public static final CertificateFormPage getAddressPage(EditActivity activity) {
        return activity.pageAddress;
    }

    private final void showPage(int pageTag) {
        // Recording the tag lets onStart reopen the same page after the activity is restarted.
        this.state.requestedPage = pageTag;
        // Every page is marked unchanged and only the new current page is marked changed, so at
        // most one page carries the flag that validateInput checks.
        this.pageIdentity.setChanged(false);
        this.pageAddress.setChanged(false);
        this.pageAuth.setChanged(false);
        this.pageCertificate.setChanged(false);
        this.pageRoutes.setChanged(false);
        this.pageDns.setChanged(false);
        this.pageProxy.setChanged(false);
        this.pageMtu.setChanged(false);
        this.pageFinish.setChanged(false);
        this.pageAdvanced.setChanged(false);
        // Page tags map onto flipper children: tags 0 and 1 go to children 1 and 2, tags 3 to 5
        // keep their number, and tags 7 to 11 go to children 6 to 10; for example tag 7 shows
        // child 6, the DNS page.
        switch (pageTag) {
            case 0:
                this.currentPage = this.pageIdentity;
                this.flipper.setDisplayedChild(1);
                break;
            case 1:
                this.currentPage = this.pageAddress;
                this.flipper.setDisplayedChild(2);
                break;
            case 3:
                this.currentPage = this.pageAuth;
                // This page writes its fields into the profile and reads them back at once, so it
                // shows the profile values as they now stand after the other pages.
                this.pageAuth.saveSettings();
                this.pageAuth.loadSettings();
                this.flipper.setDisplayedChild(3);
                break;
            case 4:
                this.currentPage = (CertificateFormPage) this.pageCertificate;
                this.flipper.setDisplayedChild(4);
                break;
            case 5:
                this.currentPage = (CertificateFormPage) this.pageRoutes;
                this.flipper.setDisplayedChild(5);
                break;
            case 7:
                this.currentPage = this.pageDns;
                this.flipper.setDisplayedChild(6);
                break;
            case 8:
                this.currentPage = this.pageProxy;
                this.flipper.setDisplayedChild(7);
                break;
            case 9:
                this.currentPage = this.pageMtu;
                this.flipper.setDisplayedChild(8);
                break;
            case 10:
                this.currentPage = this.pageAdvanced;
                this.flipper.setDisplayedChild(9);
                break;
            case 11:
                this.currentPage = this.pageFinish;
                this.flipper.setDisplayedChild(10);
        }

        this.currentPage.setChanged(true);
        // pendingNavigation is set by validateInput just before it opens a failing page;
        // validating here makes that page show its errors, and the flag is cleared so a later
        // manual visit does not.
        if (this.state.pendingNavigation) {
            // Show the validation errors of the page that failed
            this.currentPage.validate();
            this.state.pendingNavigation = false;
        }

        // On phones the up arrow appears while a page is open, and onBackPressed removes it again.
        if (!this.isTablet) {
            ActionBar actionBar = this.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

    }

    @Override
    public final void onPageSelected(int position) {
        // The keyboard of the page being left is hidden before the next page is shown.
        VpnSettings.hideKeyboard((Activity) this);
        this.showPage(position);
    }

    /**
     * Checks run in a fixed order: the name field when it is visible, the current page if it is
     * marked changed, the name again when a phone page hides it, then every other page from tag 0
     * to tag 11; the first failure opens the failing page and returns false, and only if every
     * check passes does it return true.
     */
    private final boolean validateInput() {
        if (this.isTablet || this.flipper.getDisplayedChild() == 0) {
            this.nameField.setError((CharSequence) null);
            // The name is trimmed for this check, so a name made only of spaces counts as empty.
            if (TextUtils.isEmpty((CharSequence) this.nameField.getText().toString().trim())) {
                this.nameField.setError((CharSequence) this.getResources().getString(R.string.error_field_required));
                return false;
            }
        }

        if (this.currentPage != null) {
            if (this.currentPage.isChanged()) {
                if (!this.currentPage.validate()) {
                    return false;
                }
            }
        }

        // On a phone with a page open, the name is not visible, so Back is used to return to the
        // list before setting the error on the field, also when the page came from the intent.
        if (!this.isTablet && this.flipper.getDisplayedChild() != 0 && TextUtils.isEmpty((CharSequence) this.nameField.getText().toString().trim())) {
            // fromIntent is cleared so that onBackPressed does return to the list, where the error
            // on the name field can be seen.
            this.state.fromIntent = false;
            this.onBackPressed();
            this.nameField.setError((CharSequence) this.getResources().getString(R.string.error_field_required));
            return false;
        } else {
            // Each other page is compared by identity with currentPage so the page checked above
            // is not checked twice; on a failure, tablets navigate through the navigator and
            // phones call showPage directly, both with pendingNavigation set.
            if (pageIdentity != this.currentPage && !this.pageIdentity.validate()) {
                this.state.pendingNavigation = true;
                if (this.isTablet) {
                    this.navigator.selectPage(0);
                } else {
                    this.showPage(0);
                }

                return false;
            } else if (this.pageAddress != this.currentPage && !this.pageAddress.validate()) {
                this.state.pendingNavigation = true;
                if (this.isTablet) {
                    this.navigator.selectPage(1);
                } else {
                    this.showPage(1);
                }

                return false;
            } else if (this.pageAuth != this.currentPage && !this.pageAuth.validate()) {
                this.state.pendingNavigation = true;
                if (this.isTablet) {
                    this.navigator.selectPage(3);
                } else {
                    this.showPage(3);
                }

                return false;
            } else if (this.pageCertificate != this.currentPage && !this.pageCertificate.validate()) {
                this.state.pendingNavigation = true;
                if (this.isTablet) {
                    this.navigator.selectPage(4);
                } else {
                    this.showPage(4);
                }

                return false;
            } else if (this.pageRoutes != this.currentPage && !this.pageRoutes.validate()) {
                this.state.pendingNavigation = true;
                if (this.isTablet) {
                    this.navigator.selectPage(5);
                } else {
                    this.showPage(5);
                }

                return false;
            } else if (this.pageDns != this.currentPage && !this.pageDns.validate()) {
                this.state.pendingNavigation = true;
                if (this.isTablet) {
                    this.navigator.selectPage(7);
                } else {
                    this.showPage(7);
                }

                return false;
            } else if (this.pageProxy != this.currentPage && !this.pageProxy.validate()) {
                this.state.pendingNavigation = true;
                if (this.isTablet) {
                    this.navigator.selectPage(8);
                } else {
                    this.showPage(8);
                }

                return false;
            } else if (this.pageMtu != this.currentPage && !this.pageMtu.validate()) {
                this.state.pendingNavigation = true;
                if (this.isTablet) {
                    this.navigator.selectPage(9);
                } else {
                    this.showPage(9);
                }

                return false;
            } else if (this.pageAdvanced != this.currentPage && !this.pageAdvanced.validate()) {
                this.state.pendingNavigation = true;
                if (this.isTablet) {
                    this.navigator.selectPage(10);
                } else {
                    this.showPage(10);
                }

                return false;
            } else if (this.pageFinish != this.currentPage && !this.pageFinish.validate()) {
                this.state.pendingNavigation = true;
                if (this.isTablet) {
                    this.navigator.selectPage(11);
                } else {
                    this.showPage(11);
                }

                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Each step may stop and resume from a dialog callback: fingerprint encryption calls
     * tryConnect again, and the duplicate-name prompt calls connect, so nothing is saved until the
     * last step runs.
     */
    private final void tryConnect() {
        if (!this.validateInput()) {
            return;
        }

        // Without a fingerprint sensor the encryption step is skipped and the profile goes
        // straight to the name check.
        if (DeviceFeatures.isFingerprintAvailable((Context) this)) {
            // The address page is saved first so that the hash is computed from the credentials as
            // they are now edited.
            pageAddress.saveSettings();
            String fingerHash = this.state.profile.getFingerprintHash();
            // An empty hash skips encryption, so profiles without these credentials never see a
            // fingerprint dialog.
            if (!fingerHash.isEmpty()) {
                // Re-encrypt the credentials when they changed or the stored key is empty
                if (!Intrinsics.areEqual(fingerHash, this.state.savedKey)
                        || (this.state.profile.getEncryptedKey() != null && this.state.profile.getEncryptedKey().isEmpty())) {
                    try {
                        // The cipher is created in encrypt mode; the dialog hands it back once the
                        // fingerprint is accepted.
                        FingerprintDialogFragment.newInstance(this.getString(R.string.fp_new_password),
                                this.state.profile.buildCipher(Cipher.ENCRYPT_MODE), (DialogListener) (new DialogListener() {
                            @Override
                            public final void onResult(Object result) {
                                FingerprintDialogFragment dialog = (FingerprintDialogFragment) result;
                                if (dialog.isAuthenticated()) {
                                    try {
                                        Cipher cipher = dialog.getCipher();
                                        if (cipher != null) {
                                            EditActivity.getState(EditActivity.this).profile.encryptCredentials(cipher);
                                        }
                                    } catch (Exception ex) {
                                        String message = ex.getMessage();
                                        if (ex.getCause() != null) {
                                            Object[] args = new Object[]{message, String.valueOf(ex.getCause())};
                                            message = String.format("Error:\n%s\n%s", Arrays.copyOf(args, 2));
                                        }

                                        DialogUtils.showMessage(EditActivity.this,
                                                EditActivity.this.getString(R.string.error),
                                                (CharSequence) EditActivity.this.getString(R.string.error_message,
                                                message));
                                    }

                                    // Runs after authentication even when encryption threw; the
                                    // error is shown and the connect still goes ahead. Without
                                    // authentication nothing happens. With the hash of the
                                    // credentials taken, tryConnect asks no fingerprint again
                                    // and still asks before replacing a profile of the same name.
                                    EditActivity.getState(EditActivity.this).savedKey =
                                            EditActivity.getState(EditActivity.this).profile.getFingerprintHash();
                                    EditActivity.this.tryConnect();
                                }
                            }
                        }
                        )).show(getSupportFragmentManager(), "FAD");
                    } catch (Exception ex) {
                        // When the dialog cannot be built, the error is shown and the save stops
                        // here.
                        String message = ex.getMessage();
                        if (ex.getCause() != null) {
                            Object[] args = new Object[]{message, String.valueOf(ex.getCause())};
                            message = String.format("Error:\n%s\n%s", Arrays.copyOf(args, 2));
                        }

                        DialogUtils.showMessage(this, this.getString(R.string.error),
                                (CharSequence) this.getString(R.string.error_message, message));
                    }

                    // This path goes on only from the dialog callback, so nothing below runs now.
                    return;
                }
            }
        }

        // Names are compared on the untrimmed field text against every other profile uuid, and
        // only the first match produces the overwrite prompt; declining it does nothing and leaves
        // the form open.
        for (VpnProfile2 profile : ProfileManager.ProfileQueries.getProfileList()) {
            if (Intrinsics.areEqual(profile.name, this.nameField.getText().toString())
                    && !Intrinsics.areEqual(profile.uuid, this.state.profile.uuid)) {
                MessageDialog.newCancelableMessage(this.getString(R.string.warning),
                        (CharSequence) this.getString(R.string.over_warn_desc, profile.name), (DialogListener) (new DialogListener() {
                    @Override
                    public final void onResult(Object result) {
                        if (((MessageDialog) result).isPositiveClicked()) {
                            EditActivity.connectAfterPrompt(EditActivity.this);
                        }

                    }
                }
                )).show(getSupportFragmentManager(), "MDF");
                return;
            }
        }

        this.connect();
    }

    private final void connect() {
        // The fields are written first, so the name compared below is the one just taken from the
        // field.
        this.saveFields();
        // Remove another profile that already uses this name
        for (VpnProfile2 profile : ProfileManager.ProfileQueries.getProfileList()) {
            if (!Intrinsics.areEqual(profile.uuid, this.state.profile.uuid)
                    && Intrinsics.areEqual(profile.name, this.state.profile.name)) {
                // Only the first other profile with this name is deleted before the loop stops.
                profile.deleteAndClean((Context) this);
                break;
            }
        }

        // Credentials are cleared from the edited profile before it is applied.
        this.state.profile.clearCredentials();
        this.state.profile.applyToSystem(this);
        // Both services are started after the profile is applied.
        AutoConnectService.ServiceLauncher.start(this);
        OnDemandService.ServiceLauncher.start(this);
        // The result is set to OK before the restart prompt, so the caller gets OK whatever answer
        // is given.
        this.setResult(Activity.RESULT_OK);
        // If this profile is connected, the user chooses whether to reconnect with the new
        // settings; the activity closes after either answer.
        if (this.state.profile.stateListener.isConnected()) {
            MessageDialog.newCancelableMessage(this.getString(R.string.confirm),
                    (CharSequence) this.getString(R.string.restart_confirm, this.state.profile.name),
                    (DialogListener) (new DialogListener() {
                    @Override
                    public final void onResult(Object result) {
                        if (((MessageDialog) result).isPositiveClicked()) {
                            EditActivity.getState(EditActivity.this).profile.reconnect((Context) EditActivity.this,
                                    "Reconfigure request by user");
                        }

                        EditActivity.this.finish();
                    }
                })).show(getSupportFragmentManager(), "MDF");
            return;
        }

        this.finish();
    }

    private final void saveFields() {
        // The name is stored exactly as typed, untrimmed; then every page writes its fields into
        // the same shared profile.
        this.state.profile.name = this.nameField.getText().toString();
        this.pageIdentity.saveSettings();
        this.pageAddress.saveSettings();
        this.pageAuth.saveSettings();
        this.pageCertificate.saveSettings();
        this.pageRoutes.saveSettings();
        this.pageDns.saveSettings();
        this.pageProxy.saveSettings();
        this.pageMtu.saveSettings();
        this.pageAdvanced.saveSettings();
        this.pageFinish.saveSettings();
    }

    /**
     * Static bridge so the overwrite prompt listener can call the private connect.
     */
    public static final void connectAfterPrompt(EditActivity activity) {
        activity.connect();
    }

    /**
     * Fragment with no view, added under TAG, that holds the editing state across configuration
     * changes: the profile being edited, the page tag to reopen (-1 for the list), the flag that
     * makes showPage validate a failed page, whether the page came from the intent, and the hash
     * of the credentials last decrypted or encrypted.
     */
    public static final class State extends BaseFragment {
        public CertificateSettings profile;
        int requestedPage;
        boolean pendingNavigation;
        boolean fromIntent;
        String savedKey = "";
        private HashMap savedValues;

        @Override
        public final void onDestroyView() {
            super.onDestroyView();
            if (this.savedValues != null) {
                this.savedValues.clear();
            }

        }

        public State() {
            super();
            // A retained instance is what lets onCreate find the same State, with its profile,
            // after re-creation instead of building a new one.
            this.setRetainInstance(true);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }
    }
}
