/*
 * Lets the user choose a VPN profile and an action (disconnect, connect or pause) as a
 * Locale/Tasker setting, and returns it as a plug-in bundle with a blurb. onCreate builds the two
 * spinners and restores an earlier choice; finish encodes the current selection. The action list
 * depends on the profile: while the first, all-profiles entry is selected, entry 1 (connect) is
 * removed. Because of this, an action position means different things for different profiles, and
 * finish and the restore code both follow that rule.
 */
package it.valrevan.vpnclient.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import it.valrevan.vpnclient.ActivityHelper;
import it.valrevan.vpnclient.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Activity for the edit setting user interface (UI) for the plug-in.
 */
public final class EditSettingActivity extends PluginActivityBase {

	private Spinner profileSpinner = null;
	private Spinner settingSpinner = null;

	private ArrayAdapter<ProfileItem> profileAdapter = null;
	/**
	 * This is the full action list from resources, kept so that entry 1 can be put back;
	 * settingItems is the mutable copy the adapter shows.
	 */
	private String[] settingNames = null;
	private ArrayList<String> settingItems = new ArrayList<String>();
	private ArrayAdapter<String> settingAdapter = null;

	@Override
	public void finish() {
		if (!isCancelled()) {
			String blurb = null;

			String vpnId = profileAdapter.getItem(profileSpinner.getSelectedItemPosition()).vpnId;
			String displayName = profileAdapter.getItem(profileSpinner
					.getSelectedItemPosition()).displayName;

			boolean connected = false;
			boolean pause = false;

			// With a specific profile, positions 0, 1 and 2 mean disconnect, connect and pause.
			// With the first entry the list has only two items, so 1 means pause and 0 means
			// disconnect; connect is not offered for all profiles.
			if (profileSpinner.getSelectedItemPosition() > 0) {
				if (settingSpinner.getSelectedItemPosition() == 2) {
					connected = true;
					pause = true;
				} else if (settingSpinner.getSelectedItemPosition() == 1) {
					connected = true;
				}
			} else {
				if (settingSpinner.getSelectedItemPosition() == 1) {
					connected = true;
					pause = true;
				}
			}

			final Intent returnIntent = new Intent();

			final Bundle bundle = PluginBundles.create(getApplicationContext(), vpnId, connected, pause);

			returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);

			blurb = buildBlurb(getApplicationContext(), displayName, connected, pause);

			returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);

			// The result is set before super.finish() so the host receives it; a cancelled edit
			// leaves it unset.
			setResult(RESULT_OK, returnIntent);
		}

		super.finish();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActivityHelper.applyTheme(this);

		PluginIntents.validate(getIntent());

		final Bundle localeBundle = getIntent().getBundleExtra(
				"com.twofortyfouram.locale.intent.extra.BUNDLE");

		PluginIntents.validate(localeBundle);

		setContentView(R.layout.plugin_edit_setting);

		profileSpinner = (Spinner) findViewById(R.id.profile);
		settingSpinner = (Spinner) findViewById(R.id.setting);

		profileAdapter = new ArrayAdapter<ProfileItem>(this, android.R.layout.simple_spinner_item,
				ProfileItem.loadAll(this));
		profileAdapter
		.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		profileSpinner.setAdapter(profileAdapter);
		profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> adapterView,
					final View view, final int position, final long id) {
				// determine setting spinner content depending on
				// profile spinner
				if (position == 0) {
					// Selecting the first profile removes index 1 (connect) while all three items
					// are present; choosing a real profile again reinserts settingNames[1] at
					// index 1. The size checks keep repeated selections from removing or adding
					// the entry twice.
					if (settingItems.size() > 2) {
						settingItems.remove(1);
						settingAdapter.notifyDataSetChanged();
					}
				} else {
					if (settingItems.size() == 2) {
						settingItems.add(1, settingNames[1]);
						settingAdapter.notifyDataSetChanged();
					}
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> arg0) {
			}
		});

		settingNames = this.getResources()
				.getStringArray(R.array.plugin_display_setting);
		// settingItems starts empty and is filled once here; after that, the profile listener only
		// shrinks or grows it.
		settingItems.addAll(Arrays.asList(settingNames));

		settingAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, settingItems);
		settingAdapter
		.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		settingSpinner.setAdapter(settingAdapter);

		if (null == savedInstanceState) {
			/*
			 * If this Activity was started by an Intent from Locale, then it
			 * will have a Bundle addressed to the plug-in
			 */

			if (PluginBundles.isValid(localeBundle)) {
				final String vpnId = localeBundle
						.getString("it.valrevan.vpnclient.plugin.extra.STRING_VPN_ID");
				final boolean connected = localeBundle
						.getBoolean("it.valrevan.vpnclient.plugin.extra.BOOLEAN_STATE");
				final boolean pause = localeBundle
						.getBoolean("it.valrevan.vpnclient.plugin.extra.BOOLEAN_PAUSE");

				// The action index depends on the profile just selected, mirroring finish. For
				// example, a pause bundle selects 2 for a specific profile and 1 for all profiles.
				profileSpinner.setSelection(findProfilePosition(profileAdapter, vpnId));
				// set setting
				if (profileSpinner.getSelectedItemPosition() > 0) {
					if (pause) {
						settingSpinner.setSelection(2);
					} else if (connected) {
						settingSpinner.setSelection(1);
					} else {
						settingSpinner.setSelection(0);
					}
				} else {
					if (pause) {
						settingSpinner.setSelection(1);
					} else {
						settingSpinner.setSelection(0);
					}
				}
			}
		}
	}

	/**
	 * @return 0 if the VPN ID wasn't found in the Spinner, otherwise its position
	 */
	/* package */ int findProfilePosition(final ArrayAdapter<ProfileItem> profileAdapter,  final String vpnId) {

		// A null or empty id selects the first entry. Otherwise the result is the first matching
		// item from index 1 on, or 0 when none matches.
		if (null == vpnId || vpnId.isEmpty()) {
			return 0;
		}

		// Start counting from 1 to skip the first, fake profile item 'Any'
		for (int i = 1 ; i < profileAdapter.getCount() ; i++) {
			final ProfileItem item = profileAdapter.getItem(i);

			if (vpnId.equals(item.vpnId)) {
				return i;
			}
		}

		// The VPN ID wasn't found in the Spinner, re-use 'Any'
		return 0;
	}

	static /* package */String buildBlurb(final Context context, final String displayName,
			final boolean connected, final boolean paused) {

		if (paused) {
			// The action verb comes first, then the profile name; pause wins over connect because
			// a pause bundle has both flags set.
			return context.getString(R.string.pause) + " " + displayName;
		} else if (connected) {
			return context.getString(R.string.connect) + " " + displayName;
		} else {
			return context.getString(R.string.disconnect) + " " + displayName;
		}
	}
}
