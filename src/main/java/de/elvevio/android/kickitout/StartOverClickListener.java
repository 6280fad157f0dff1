/*
 * Click listener that calls startOver on the given main menu; used as the yes action of the
 * start-over confirmation.
 */
package de.elvevio.android.kickitout;

import android.view.View;

class StartOverClickListener implements View.OnClickListener {
	final MainMenuActivity mainMenu;

	StartOverClickListener(MainMenuActivity mainMenu) {
		this.mainMenu = mainMenu;
	}

	@Override
	public void onClick(View view) {
		mainMenu.startOver();
	}
}
