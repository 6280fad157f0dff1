/*
 * Terms acceptance screen. The accept button is enabled only while both checkboxes are ticked.
 * Pressing it sends the acceptance to the server in the background. On success the cached team is
 * expired and the main activity replaces this one; on failure a connectivity warning is shown.
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import de.elvevio.android.kickitout.game.MyTeamHolder;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.tools.AnimatedButtonListener;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.transport.ConnectivityException;

public class AgbActivity extends BaseKickitoutActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.agb);

		// Tablets are locked to landscape and phones to portrait.
		if (isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		GUITools.setTypeface((TextView) findViewById(R.id.TextViewAGBHeader), getAssets());
		Button btnAccept = (Button) findViewById(R.id.ButtonAccept);
		GUITools.setTypeface(btnAccept, getAssets());
		btnAccept.setOnClickListener(new AnimatedButtonListener(this, this));

		// Both boxes start unchecked and report clicks to onClick(), which recomputes whether the
		// accept button is enabled.
		CheckBox cb1 = (CheckBox) findViewById(R.id.CheckBox01);
		cb1.setChecked(false);
		cb1.setOnClickListener(this);
		CheckBox cb2 = (CheckBox) findViewById(R.id.CheckBox02);
		cb2.setChecked(false);
		cb2.setOnClickListener(this);
	}

	Handler h = new Handler();

	/**
	 * Overridden with an empty body, so refresh requests on this screen load nothing.
	 */
	@Override
	protected void updateAsync() {
	}

	public void acceptAgb() {
		executeInBackground(() -> {
			try {
				Log.i("KiO", "accepting AGB...");

				boolean result = TeamCsvWebservice.getInstance().acceptAgb(LoginTokenProvider.get());
				if (result) {
					Log.i("KiO", "accepted AGB, forcing team reload");
					// Expiring the team cache makes the next read fetch the team again, with the
					// acceptance included.
					MyTeamHolder.getInstance().expire();
					runOnUiThread(() -> {
								// and now we want to go to main view
								Intent i = new Intent(AgbActivity.this, KickitoutActivity.class);

								startActivity(i);
								// finish() removes this screen, so going back from the main view
								// doesn't return to the terms.
								finish();
					});
				} else {
					Log.w("KiO", "acceptAGB did not work");

					showConnectivityWarningUsingHandler();

				}
			} catch (ConnectivityException e) {
				showConnectivityWarningUsingHandler();
			}
		});

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ButtonAccept) {
			acceptAgb();

		} else {

			CheckBox cb1 = (CheckBox) findViewById(R.id.CheckBox01);
			CheckBox cb2 = (CheckBox) findViewById(R.id.CheckBox02);
			Button btnAccept = (Button) findViewById(R.id.ButtonAccept);
			// The button is enabled only while both boxes are checked, and is disabled again as
			// soon as either one is unchecked.
			btnAccept.setEnabled(cb1.isChecked() && cb2.isChecked());
		}

	}
}
