/*
 * Hosts the tournament setup screen and hands loading and rendering to
 * OrganizeTournamentController through update and updateUI. When the controller finishes, the
 * activity opens TournamentActivity and closes itself. Adding buddies opens BuddyActivity in
 * selection mode with request code 1, and a successful result makes the controller fill in the
 * invited buddies.
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.os.Bundle;

import de.elvevio.android.kickitout.ui.OrganizeTournamentController;

public class OrganizeTournamentActivity extends BaseKickitoutActivity {

	private OrganizeTournamentController controller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.organize_tournament);
		controller = new OrganizeTournamentController(this, findViewById(R.id.layout_root));
		// The controller is initialised before its callbacks are set.
		controller.init();
		controller.setOnFinish(new Runnable() {

			@Override
			public void run() {
				startActivity(new Intent(OrganizeTournamentActivity.this, TournamentActivity.class));
				finish();
			}
		});

		controller.setOnAddBuddies(new Runnable() {

			@Override
			public void run() {
				Intent buddiesIntent = new Intent(OrganizeTournamentActivity.this, BuddyActivity.class);
				buddiesIntent.putExtra("SELECTED_BUDDIES", true);
				startActivityForResult(buddiesIntent, 1);
			}
		});
	}

	@Override
	protected void update() {
		controller.update();
		super.update();
	}

	@Override
	protected void updateUI() {
		controller.updateUI();
		super.updateUI();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 1 is handled; data must be non-null, though none of its contents are
		// passed to the controller.
		if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
			controller.fillInvitedBuddies();
		}
	}

}
