/*
 * Caches the achievement list of the team held in MyTeamHolder's cache and fetches it from the web
 * service whenever the base holder's time-to-live check asks for it.
 */
package de.elvevio.android.kickitout.game;

import de.elvevio.android.kickitout.model.Achievement;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.transport.ConnectivityException;

import java.util.List;

public class AchievementsHolder extends CacheableObjectHolder<List<Achievement>> {

	protected static AchievementsHolder instance;

	public static AchievementsHolder getInstance() {
		if (instance == null) {
			instance = new AchievementsHolder();
		}
		return instance;
	}
	
	@Override
	protected List<Achievement> fetchObject() throws ConnectivityException {
		// Relies on MyTeamHolder already holding a cached team, since that team's id is read
		// without a check.
		return TeamCsvWebservice.getInstance().getAchievements(MyTeamHolder.getInstance().getCachedTeam().getId());
	}

}
