/*
 * Lets the user edit a profile's notification options through eleven check boxes and three
 * ringtone pickers. onCreateView binds the widgets and wires each ringtone check box to show or
 * hide its label. It also wires each label to open the system ringtone picker under request code
 * 1, 2 or 3. On a first creation it takes the profile from the host Envelope activity and calls
 * loadSettings to fill the widgets. onActivityResult stores the picked Uri in the matching field
 * and retitles its label. saveSettings clears all eleven profile values and then writes back only
 * the checked ones.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import it.valrevan.vpnclient.R;

import java.util.HashMap;
import kotlin.jvm.internal.Intrinsics;
import androidx.fragment.app.FragmentActivity;

/**
 * A settings page that follows the CertificateFormPage contract of loadSettings, saveSettings,
 * validate and the changed flag, which the host drives.
 */
public final class NotificationSettingsFragment extends BaseFragment implements CertificateFormPage {
    public static final Companion companion = new Companion((byte) 0);
    private HashMap viewCache;
    /**
     * The profile shared with the host; it is assigned only on a first creation and kept across
     * recreation because the instance is retained.
     */
    private VpnProfile2 settings;
    /**
     * Only set from outside through setChanged; nothing in this class flips it.
     */
    private boolean changed;
    /**
     * Constant, so validate returns true on every call and this page never blocks saving.
     */
    private final boolean valid = true;
    private CheckBox soundEnabled;
    private CheckBox vibrateEnabled;
    private CheckBox ledEnabled;
    private CheckBox lightEnabled;
    private CheckBox ringtoneEnabled;
    private CheckBox ringtone2Enabled;
    private CheckBox ringtone3Enabled;
    private CheckBox flag2Enabled;
    private CheckBox flag3Enabled;
    private CheckBox flag4Enabled;
    private CheckBox flag5Enabled;
    private TextView ringtoneLabel;
    private TextView ringtone2Label;
    private TextView ringtone3Label;
    /**
     * The latest pick for the first ringtone slot, kept apart from its check box so that
     * unchecking and rechecking does not lose the choice.
     */
    private Uri ringtoneUri;
    private Uri ringtone2Uri;
    private Uri ringtone3Uri;

    public NotificationSettingsFragment() {
        // Retaining the instance keeps settings and the three Uris alive when the activity is
        // recreated, which is why onCreateView reloads only when there is no saved state.
        setRetainInstance(true);
    }

    /**
     * Static accessor used by the anonymous listeners in onCreateView; the other two label getters
     * serve the second and third slots the same way.
     */
    public static final TextView getRingtoneLabel(NotificationSettingsFragment fragment) {
        return fragment.ringtoneLabel;
    }

    /**
     * Resolve (optional) ringtone title from (optional) Uri.
     */
    private String resolveRingtoneTitle(Uri uri) {
        // Starts from the "none" title, so a null Uri or any failure in the lookup below still
        // yields readable text.
        String result = getString(R.string.preference_notification_ringtone_none);
        if (uri != null) {
            try {
                FragmentActivity hostActivity = getActivity();
                // If the ringtone cannot be resolved, the exception is caught and the title stays
                // at the "none" fallback.
                Ringtone ringtone = RingtoneManager.getRingtone((Context) hostActivity, uri);
                result = ringtone.getTitle((Context) hostActivity);
            } catch (Exception e) {
            }
        }
        return result;
    }

    public static final TextView getRingtone2Label(NotificationSettingsFragment fragment) {
        return fragment.ringtone2Label;
    }

    public static final TextView getRingtone3Label(NotificationSettingsFragment fragment) {
        return fragment.ringtone3Label;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte b) {
            this();
        }
    }

    @Override
    public final void saveSettings() {
        // Clearing every value first means a box left unchecked ends up null in the profile
        // instead of keeping an earlier TRUE or Uri.
        settings.setVibrateSetting(null);
        settings.setLightSetting(null);
        settings.setVibrateEnabled(null);
        settings.setRingtoneUri(null);
        settings.setLightsEnabled(null);
        settings.setDefaultVibrate(null);
        settings.setConnectedSound(null);
        settings.setDefaultLights(null);
        settings.setDisconnectedVibrate(null);
        settings.setDisconnectedSound(null);
        settings.setDisconnectedLights(null);
        // Each box writes the same profile property that loadSettings reads it from (for example
        // soundEnabled goes to VibrateSetting); keep both methods paired when adding or moving a
        // box.
        if (this.soundEnabled.isChecked()) {
            settings.setVibrateSetting(Boolean.TRUE);
        }
        if (this.vibrateEnabled.isChecked()) {
            settings.setLightSetting(Boolean.TRUE);
        }
        // A checked ringtone box with no picked Uri stores null, so the next loadSettings finds
        // getRingtoneUri() == null and shows the box unchecked.
        if (this.ringtoneEnabled.isChecked()) {
            settings.setRingtoneUri(this.ringtoneUri);
        }
        if (this.ledEnabled.isChecked()) {
            settings.setVibrateEnabled(Boolean.TRUE);
        }
        if (this.lightEnabled.isChecked()) {
            settings.setLightsEnabled(Boolean.TRUE);
        }
        if (this.ringtone2Enabled.isChecked()) {
            settings.setConnectedSound(this.ringtone2Uri);
        }
        if (this.flag2Enabled.isChecked()) {
            settings.setDefaultVibrate(Boolean.TRUE);
        }
        if (this.flag3Enabled.isChecked()) {
            settings.setDefaultLights(Boolean.TRUE);
        }
        if (this.ringtone3Enabled.isChecked()) {
            settings.setDisconnectedSound(this.ringtone3Uri);
        }
        if (this.flag4Enabled.isChecked()) {
            settings.setDisconnectedVibrate(Boolean.TRUE);
        }
        if (this.flag5Enabled.isChecked()) {
            settings.setDisconnectedLights(Boolean.TRUE);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_settings_notifications, parent, false);
        this.soundEnabled = (CheckBox) view.findViewById(R.id.notification_sound_enabled);
        this.vibrateEnabled = (CheckBox) view.findViewById(R.id.notification_vibration_enabled);
        this.ringtoneEnabled = (CheckBox) view.findViewById(R.id.notification_ringtone_enabled);
        this.ringtoneLabel = (TextView) view.findViewById(R.id.notification_ringtone_label);
        this.ledEnabled = (CheckBox) view.findViewById(R.id.notification_led_enabled);
        this.lightEnabled = (CheckBox) view.findViewById(R.id.notification_light_enabled);
        this.ringtone2Enabled = (CheckBox) view.findViewById(R.id.notification_ringtone_enabled2);
        this.ringtone2Label = (TextView) view.findViewById(R.id.notification_ringtone_label2);
        this.flag2Enabled = (CheckBox) view.findViewById(R.id.notification_flag_enabled2);
        this.flag3Enabled = (CheckBox) view.findViewById(R.id.notification_flag_enabled3);
        this.ringtone3Enabled = (CheckBox) view.findViewById(R.id.notification_ringtone_enabled3);
        this.ringtone3Label = (TextView) view.findViewById(R.id.notification_ringtone_label3);
        this.flag4Enabled = (CheckBox) view.findViewById(R.id.notification_flag_enabled4);
        this.flag5Enabled = (CheckBox) view.findViewById(R.id.notification_flag_enabled5);
        // Registered before loadSettings runs, so when loading changes the box's state, this also
        // shows or hides the matching label.
        this.ringtoneEnabled.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                int visibility;
                TextView label = NotificationSettingsFragment.getRingtoneLabel(NotificationSettingsFragment.this);
                if (z) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
                label.setVisibility(visibility);
            }
        });
        this.ringtoneLabel.setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The request code tells onActivityResult which of the three slots the picked
                // ringtone belongs to.
                Intent intent = new Intent("android.intent.action.RINGTONE_PICKER");
                NotificationSettingsFragment.this.startActivityForResult(intent, 1);
            }
        });
        this.ringtone2Enabled.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                int visibility;
                TextView label = NotificationSettingsFragment.getRingtone2Label(NotificationSettingsFragment.this);
                if (z) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
                label.setVisibility(visibility);
            }
        });
        this.ringtone2Label.setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Intent intent = new Intent("android.intent.action.RINGTONE_PICKER");
                NotificationSettingsFragment.this.startActivityForResult(intent, 2);
            }
        });
        this.ringtone3Enabled.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                int visibility;
                TextView label = NotificationSettingsFragment.getRingtone3Label(NotificationSettingsFragment.this);
                if (z) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
                label.setVisibility(visibility);
            }
        });
        this.ringtone3Label.setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Intent intent = new Intent("android.intent.action.RINGTONE_PICKER");
                NotificationSettingsFragment.this.startActivityForResult(intent, 3);
            }
        });
        // Only on a first creation is the profile fetched and pushed into the widgets; on
        // recreation the retained fields are reused and the widgets are not refilled here.
        if (savedInstanceState == null) {
            FragmentActivity hostActivity = getActivity();
            // A host that is not an Envelope becomes null and then throwNpe raises a
            // NullPointerException.
            if (!(hostActivity instanceof Envelope)) {
                hostActivity = null;
            }
            Envelope envelope = (Envelope) hostActivity;
            if (envelope == null) {
                Intrinsics.throwNpe();
            }
            this.settings = envelope.getBody();
            loadSettings();
        }
        return view;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK, so a cancelled picker leaves the stored Uri and its label
        // unchanged.
        if (resultCode == -1) {
            Uri selectedRingtone;
            TextView label = null;
            Uri uri;
            // Cases 1 and 2 hand their label and Uri to the shared setText after the switch; case
            // 3 does the same work inline and returns, and unknown codes are ignored.
            switch (requestCode) {
                case 1:
                    if (data != null) {
                        // A missing result Intent or extra gives a null Uri, which the label shows
                        // as the "none" title.
                        selectedRingtone = (Uri) data.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI");
                    } else {
                        selectedRingtone = null;
                    }
                    this.ringtoneUri = selectedRingtone;
                    label = this.ringtoneLabel;
                    uri = this.ringtoneUri;
                    break;
                case 2:
                    if (data != null) {
                        selectedRingtone = (Uri) data.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI");
                    } else {
                        selectedRingtone = null;
                    }
                    this.ringtone2Uri = selectedRingtone;
                    label = this.ringtone2Label;
                    uri = this.ringtone2Uri;
                    break;
                case 3:
                    if (data != null) {
                        uri = (Uri) data.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI");
                    } else {
                        uri = null;
                    }
                    this.ringtone3Uri = uri;
                    this.ringtone3Label.setText((CharSequence) resolveRingtoneTitle(this.ringtone3Uri));
                    return;
                default:
                    return;
            }
            label.setText((CharSequence) resolveRingtoneTitle(uri));
        }
    }

    @Override
    public final void setChanged(boolean z) {
        this.changed = z;
    }

    @Override
    public final boolean isChanged() {
        return this.changed;
    }

    @Override
    public final boolean validate() {
        return this.valid;
    }

    @Override
    public final void loadSettings() {
        boolean z = true;
        // Below Jelly Bean the sound box is hidden and not set from the profile, but saveSettings
        // still reads its checked state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Comparing with TRUE treats both null and FALSE as unchecked.
            this.soundEnabled.setChecked(Intrinsics.areEqual(this.settings.getVibrateSetting(), Boolean.TRUE));
        } else {
            this.soundEnabled.setVisibility(View.GONE);
        }
        this.vibrateEnabled.setChecked(Intrinsics.areEqual(this.settings.getLightSetting(), Boolean.TRUE));
        // The ringtone box is checked exactly when the profile holds a Uri; the same rule is used
        // for the second and third slots.
        this.ringtoneEnabled.setChecked(this.settings.getRingtoneUri() != null);
        this.ringtoneUri = this.settings.getRingtoneUri();
        this.ringtoneLabel.setText((CharSequence) resolveRingtoneTitle(this.ringtoneUri));
        this.ledEnabled.setChecked(Intrinsics.areEqual(this.settings.getVibrateEnabled(), Boolean.TRUE));
        this.lightEnabled.setChecked(Intrinsics.areEqual(this.settings.getLightsEnabled(), Boolean.TRUE));
        this.ringtone2Enabled.setChecked(this.settings.getConnectedSound() != null);
        this.ringtone2Uri = this.settings.getConnectedSound();
        this.ringtone2Label.setText((CharSequence) resolveRingtoneTitle(this.ringtone2Uri));
        this.flag2Enabled.setChecked(Intrinsics.areEqual(this.settings.getDefaultVibrate(), Boolean.TRUE));
        this.flag3Enabled.setChecked(Intrinsics.areEqual(this.settings.getDefaultLights(), Boolean.TRUE));
        // The same null test as the two other ringtone slots, written through the z flag.
        CheckBox checkBox = this.ringtone3Enabled;
        VpnProfile2 vpnProfile2 = this.settings;
        if (vpnProfile2.getDisconnectedSound() == null) {
            z = false;
        }
        checkBox.setChecked(z);
        this.ringtone3Uri = this.settings.getDisconnectedSound();
        this.ringtone3Label.setText((CharSequence) resolveRingtoneTitle(this.ringtone3Uri));
        this.flag4Enabled.setChecked(Intrinsics.areEqual(this.settings.getDisconnectedVibrate(), Boolean.TRUE));
        this.flag5Enabled.setChecked(Intrinsics.areEqual(this.settings.getDisconnectedLights(), Boolean.TRUE));
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }
}
