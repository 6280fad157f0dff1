/*
 * Builds and runs the team registration form. onCreate fills spinners for top and bottom colours
 * (chosen at random), difficulty, scenario (only when isKng) and country (preselected from the
 * device locale). onResume unchecks both checkboxes, and onCheckedChanged enables the register
 * button only while both are checked. doRegister checks the cleaned team name, turns each spinner
 * position into a value from the Settings arrays and passes everything to tryToRegister. The login
 * button opens a dialog on tablets and LoginActivity on other devices.
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;

import de.elvevio.android.kickitout.adapter.CountryImageViewAdapter;
import de.elvevio.android.kickitout.adapter.DressBottomViewAdapter;
import de.elvevio.android.kickitout.adapter.DressTopViewAdapter;
import de.elvevio.android.kickitout.adapter.ResourceStringsAdapter;
import de.elvevio.android.kickitout.view.FBSpinner;
import de.elvevio.android.kickitout.view.SmallFBSpinner;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;

import java.util.Arrays;

public class RegisterActivity extends BaseKickitoutActivity implements
		OnClickListener, OnCheckedChangeListener {
	private FBSpinner scenarioSpinner;
	private Handler handler = new Handler();
	private boolean acceptedAgb;
	/**
	 * Token of a previous team, read from the "oldTeam" extra and passed unchanged to
	 * tryToRegister; it stays empty when the intent has no extras, and getStringExtra gives null
	 * when extras exist without that key.
	 */
	private String oldTeamLoginToken = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		if (isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		if (getIntent().getExtras() != null) {
			oldTeamLoginToken = getIntent().getStringExtra("oldTeam");
		}

		SmallFBSpinner dressTopSpinner = (SmallFBSpinner) findViewById(R.id.spinnerColorTop);
		dressTopSpinner.setAdapter(new DressTopViewAdapter(this,
				android.R.layout.simple_spinner_item));
		// nextInt(count) yields 0..count-1, so with 10 colours any position from 0 to 9 can start
		// selected.
		dressTopSpinner.setSelection(rnd.nextInt(dressTopSpinner.getCount()));

		SmallFBSpinner dressBottomSpinner = (SmallFBSpinner) findViewById(R.id.spinnerColorBottom);
		dressBottomSpinner.setAdapter(new DressBottomViewAdapter(this,
				android.R.layout.simple_spinner_item));
		dressBottomSpinner.setSelection(rnd.nextInt(dressBottomSpinner
				.getCount()));

		SmallFBSpinner difficultySpinner = (SmallFBSpinner) findViewById(R.id.spinnerDifficulty);
		ResourceStringsAdapter difficultyAdapter = new ResourceStringsAdapter(
				this, 0);
		// The array order fixes the positions (easy 0, intermediate 1, hard 2), and doRegister
		// sends that position as the difficulty.
		difficultyAdapter.setStringIds(new int[] {
				R.string.easy, 
				R.string.intermediate, 
				R.string.hard});
		difficultySpinner.setAdapter(difficultyAdapter);

		if (isKng()) {
			scenarioSpinner = (FBSpinner) findViewById(R.id.spinnerScenario);
			ResourceStringsAdapter scenarioAdapter = new ResourceStringsAdapter(
					this, 0);
			// Adapter positions follow Settings.SCENARIOS, so a spinner selection indexes straight
			// back into that array in doRegister and doContinue.
			int[] stringIds = new int[Settings.SCENARIOS.length];
			for (int i = 0; i < Settings.SCENARIOS.length; i++) {
				stringIds[i] = Settings.SCENARIOS[i].getStrResId();
			}
			scenarioAdapter.setStringIds(stringIds);
			scenarioSpinner.setAdapter(scenarioAdapter);
			scenarioSpinner.setSelection(0);
			// Disabled, so the user cannot move the selection off the first scenario set just
			// above.
			scenarioSpinner.setEnabled(false);
		}

		SmallFBSpinner countrySpinner = (SmallFBSpinner) findViewById(R.id.spinnerCountry);
		CountryImageViewAdapter countryAdapter = new CountryImageViewAdapter(this, android.R.layout.simple_spinner_item);
		countryAdapter.setCountries(Settings.TEAM_REGISTRATION_COUNTRIES);
		countrySpinner.setAdapter(countryAdapter);
		// The locale country is lower-cased before lookup, e.g. "DE" becomes "de"; when it is not
		// among the adapter's countries, indexOf returns -1 and the default selection stays.
		String country = getResources().getConfiguration().locale.getCountry().toLowerCase();
		int idx = Arrays.asList(countryAdapter.getCountries()).indexOf(country);
		if (idx >= 0) {
			countrySpinner.setSelection(idx);
		}

		
		Button b = (Button) findViewById(R.id.ButtonRegister);
		b.setOnClickListener(new AnimatedButtonListener(this, this));
		// Starts disabled; only onCheckedChanged turns it on, once both checkboxes are checked.
		b.setEnabled(false);

		b = (Button) findViewById(R.id.ButtonLogin);
		b.setOnClickListener(new AnimatedButtonListener(this, this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Every resume resets both checkboxes and disables register, so the user must tick both
		// boxes again after returning to this screen.
		CheckBox cbx = (CheckBox) findViewById(R.id.CheckBox01);
		cbx.setChecked(false);
		cbx.setOnCheckedChangeListener(this);
		cbx = (CheckBox) findViewById(R.id.CheckBox02);
		cbx.setChecked(false);
		cbx.setOnCheckedChangeListener(this);
		Button link = (Button) findViewById(R.id.ButtonRegister);
		link.setEnabled(false);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.ButtonLogin) {
			if (isTablet()) {
				de.elvevio.android.tools.DialogTools.showLoginDialog(this);
			} else {
				Intent i = new Intent(this, LoginActivity.class);
				startActivity(i);
			}
		} else if (v.getId() == R.id.ButtonRegister) {
			doRegister();
		}
	}

	/**
	 * Stores the login token for the selected scenario's id, then opens KickitoutActivity;
	 * finish() removes this screen from the back stack.
	 */
	private void doContinue() {
		int pos = scenarioSpinner.getSelection();
		LoginTokenProvider
				.saveLoginToken(getTokenForScenario(Settings.SCENARIOS[pos]
						.getId()));
		Intent i = new Intent(this, KickitoutActivity.class);
		startActivity(i);
		finish();
	}

	private synchronized void doRegister() {

		// Main screen mode is saved as 0 before any validation, so this happens even when the name
		// check below rejects the input.
		final SharedPreferences settings = getSharedPreferences("KickItOutPrefs", 0);
		saveMainScreenMode(settings, 0);

		Button link = (Button) findViewById(R.id.ButtonRegister);
		EditText teamNameField = (EditText) findViewById(R.id.EditTextTeamName);
		// Disallowed characters are removed from the field itself before trimming. The length rule
		// applies to the cleaned text: " Kickers1 " trims to 8 characters and passes, while 7
		// characters show a warning and return with the button state unchanged.
		GUITools.removeUnallowedChars(teamNameField);
		final String teamName = teamNameField.getText().toString().trim();

		if (teamName.length() < 8) {
			de.elvevio.android.tools.DialogTools.showWarning(this,
					getResources().getString(R.string.warn_minletters));
			return;
		}

		SmallFBSpinner dressTopSpinner = (SmallFBSpinner) findViewById(R.id.spinnerColorTop);
		// Spinner positions are used directly as indexes, so the colour adapters must list their
		// entries in Settings.COLORS order.
		final String colorTop = Settings.COLORS[dressTopSpinner
				.getSelection()];

		SmallFBSpinner dressBottomSpinner = (SmallFBSpinner) findViewById(R.id.spinnerColorBottom);
		final String colorBottom = Settings.COLORS[dressBottomSpinner
				.getSelection()];

		SmallFBSpinner country = (SmallFBSpinner) findViewById(R.id.spinnerCountry);
		final String countryString = Settings.COUNTRIES[country
				.getSelection()];

		SmallFBSpinner difficultySpinner = (SmallFBSpinner) findViewById(R.id.spinnerDifficulty);
		final int difficulty = difficultySpinner.getSelection();
		
		EditText tv = (EditText) findViewById(R.id.EditTextBonusCode);
		final String bonusCode = tv.getText().toString().trim();

		// Stays empty unless isKng, because scenarioSpinner is only set up in that case.
		String scenarionNr1 = "";
		if (isKng()) {
			scenarionNr1 = Settings.SCENARIOS[scenarioSpinner.getSelection()]
					.getId();
		}
		final String scenarionNr = scenarionNr1;

		// Disabled before the request so a second tap cannot submit the same registration again.
		link.setEnabled(false);

		final String androidId = KickItOutApplication.getInstance()
				.getAndroidId();
		tryToRegister(link, teamNameField, teamName, colorTop, colorBottom,
				countryString, difficulty, bonusCode, scenarionNr, androidId, oldTeamLoginToken);
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean b) {
		CheckBox cb1 = (CheckBox) findViewById(R.id.CheckBox01);
		CheckBox cb2 = (CheckBox) findViewById(R.id.CheckBox02);
		Button link = (Button) findViewById(R.id.ButtonRegister);
		// Both boxes must be checked; any other combination disables register and clears
		// acceptedAgb.
		if (cb1.isChecked() && cb2.isChecked()) {
			link.setEnabled(true);
			acceptedAgb = true;
		} else {
			link.setEnabled(false);
			acceptedAgb = false;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the menu key stops the options menu from opening; every other key goes to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// don't open menu
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
