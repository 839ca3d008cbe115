/*
 * Lets the user pick a VPN profile and a connection state (disconnected, connected or paused) as a
 * Locale/Tasker condition, and hands the choice back to the host app. onCreate fills two spinners
 * and, on a fresh start, restores an earlier choice from the incoming plug-in bundle. finish turns
 * the current selection back into a bundle plus a readable blurb. The first profile entry stands
 * for no specific profile, and the condition spinner renames it, so both spinners work on the
 * shared profiles list.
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

import java.util.List;

/**
 * Activity for editing the VPN condition of the plug-in.
 */
public final class EditConditionActivity extends PluginActivityBase {

	private Spinner profileSpinner = null;
	private Spinner conditionSpinner = null;

	/**
	 * This is the same list the profile adapter wraps, so renaming its first item in place and
	 * notifying the adapter updates the spinner label.
	 */
	private List<ProfileItem> profiles = null;
	private ArrayAdapter<ProfileItem> profileAdapter = null;
	private ArrayAdapter<String> conditionAdapter = null;

	@Override
	public void finish() {
		if (!isCancelled()) {
			String blurb = null;

			// The selected item's vpnId goes into the bundle as it is; when the edit is reopened,
			// findProfilePosition maps a null or empty id back to the first entry.
			String vpnId = profileAdapter.getItem(profileSpinner.getSelectedItemPosition()).vpnId;
			String displayName = profileAdapter.getItem(profileSpinner
					.getSelectedItemPosition()).displayName;

			boolean connected = false;
			boolean pause = false;

			// Condition positions map to flags as follows: 0 gives disconnected (false, false), 1
			// gives connected (true, false) and 2 gives paused (true, true). onCreate applies the
			// reverse mapping.
			if (conditionSpinner.getSelectedItemPosition() == 2) {
				connected = true;
				pause = true;
			} else if (conditionSpinner.getSelectedItemPosition() == 1) {
				connected = true;
			}

			final Intent returnIntent = new Intent();

			final Bundle bundle = PluginBundles.create(getApplicationContext(), vpnId, connected, pause);

			returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);

			blurb = buildBlurb(getApplicationContext(), displayName, connected, pause);

			returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);

			// The result has to be set before super.finish() so that the host receives the bundle
			// and blurb; a cancelled edit leaves the result unset.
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

		// Both the launching intent and its Locale bundle go to the validator before any value is
		// read from them.
		PluginIntents.validate(getIntent());

		final Bundle localeBundle = getIntent().getBundleExtra(
				"com.twofortyfouram.locale.intent.extra.BUNDLE");

		PluginIntents.validate(localeBundle);

		setContentView(R.layout.plugin_edit_condition);

		profileSpinner = (Spinner) findViewById(R.id.profile);
		conditionSpinner = (Spinner) findViewById(R.id.condition);

		// available profiles; the first item stands for all/any profiles
		profiles = ProfileItem.loadAll(this);
		profileAdapter = new ArrayAdapter<ProfileItem>(this, android.R.layout.simple_spinner_item,
				profiles);
		profileAdapter
		.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		profileSpinner.setAdapter(profileAdapter);

		// connection state condition; the label of the first profile item
		// depends on the selected condition
		conditionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				this.getResources().getStringArray(
						R.array.plugin_display_condition));
		conditionAdapter
		.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		conditionSpinner.setAdapter(conditionAdapter);
		conditionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> adapterView,
					final View view, final int position, final long id) {
				// rename the first profile item depending on
				// condition spinner
				if (position == 0) {
					// Position 0 (disconnected) labels the first profile 'all' and the other
					// conditions label it 'any'; notifyDataSetChanged is needed because the item
					// is changed in place.
					profiles.get(0).displayName = getString(R.string.all);
					profileAdapter.notifyDataSetChanged();
				} else {
					profiles.get(0).displayName = getString(R.string.any);
					profileAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> arg0) {
			}
		});

		// Only a fresh start restores from the bundle; after recreation the spinners keep the
		// state Android restored for them.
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

				profileSpinner.setSelection(findProfilePosition(profileAdapter, vpnId));
				// set condition
				if (pause) {
					conditionSpinner.setSelection(2);
				} else if (connected) {
					conditionSpinner.setSelection(1);
				} else {
					conditionSpinner.setSelection(0);
				}
			}
		}
	}

	/**
	 * @return 0 if the VPN ID wasn't found in the Spinner, otherwise its position
	 */
	/* package */int findProfilePosition(final ArrayAdapter<ProfileItem> profileAdapter, final String vpnId) {

		// A null or empty id means no specific profile and selects the first entry. For example,
		// items [Any, A, B] with B's id return 2, and an unknown id returns 0.
		if (null == vpnId || vpnId.isEmpty()) {
			return 0;
		}

		// start counting from 1, skipping 'Any'
		for (int i = 1; i < profileAdapter.getCount(); i++) {
			final ProfileItem item = profileAdapter.getItem(i);

			if (vpnId.equals(item.vpnId)) {
				return i;
			}
		}

		// the VPN ID wasn't found in the Spinner, re-use 'Any'
		return 0;
	}

	static /* package */String buildBlurb(final Context context, final String displayName,
			final boolean connected, final boolean paused) {

		// The status word is appended to the name, and paused takes precedence over connected
		// because a paused bundle has both flags set.
		if (paused) {
			return displayName
					+ " " + context.getString(R.string.paused); //$NON-NLS-1$
		} else if (connected) {
			return displayName
					+ " " + context.getString(R.string.connected); //$NON-NLS-1$
		} else {
			return displayName + " " + context.getString(R.string.disconnected); //$NON-NLS-1$
		}
	}
}
