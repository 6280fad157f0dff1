/*
 * Loads the player's achievements in update() and redraws them in updateUI(), with buttons leading
 * to the top lists and stats screens.
 */
package de.elvevio.android.kickitout;

import android.os.Bundle;
import android.view.ViewGroup;

import de.elvevio.android.kickitout.game.AchievementsHolder;
import de.elvevio.android.kickitout.model.Achievement;
import de.elvevio.android.transport.ConnectivityException;

import java.util.Collections;
import java.util.List;

public class AchievementsActivity extends BaseKickitoutActivity {

	private List<Achievement> achievements = Collections.emptyList();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.achievements);
		bindAnimatedButton(R.id.ButtonToplists, TopListActivity.class);
		bindAnimatedButton(R.id.ButtonArchivist, StatsActivity.class);
	}

	@Override
	protected void update() {
		// If the load fails with a ConnectivityException, the previous list is kept, which starts
		// out as an empty list, so updateUI() never gets null.
		try {
			achievements = AchievementsHolder.getInstance().get();
		} catch (ConnectivityException e) {
			e.printStackTrace();
		}
		super.update();
	}

	@Override
	protected void updateUI() {
		ViewGroup c = (ViewGroup) findViewById(R.id.container);
		// The container is cleared first so repeated updates don't add the achievements twice.
		c.removeAllViews();
		fillAchievementsInContainer(achievements, c, true);
	}

}
