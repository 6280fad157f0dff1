/*
 * Caches the team's challenge list from the web service through the base holder's time-to-live
 * logic, and exposes the first challenge while it is still running.
 */
package de.elvevio.android.kickitout.game;

import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.model.Challenge;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.transport.ConnectivityException;

import java.util.List;

public class ChallengesHolder extends CacheableObjectHolder<List<Challenge>> {

	protected static ChallengesHolder instance;

	public static ChallengesHolder getInstance() {
		if (instance == null) {
			instance = new ChallengesHolder();
		}
		return instance;
	}

	@Override
	protected List<Challenge> fetchObject() throws ConnectivityException {
		return TeamCsvWebservice.getInstance().getChallenges(LoginTokenProvider.get());
	}
	
	public Challenge getFirstActiveChallenge() {
		List<Challenge> challenges = getCached();
		if (challenges != null && challenges.size() > 0) {
			Challenge currentChallenge = challenges.get(0);
			// Only the first cached challenge is checked; a timeout of 0 counts as active, and any
			// other timeout must lie ahead of the current epoch milliseconds.
			if (currentChallenge.getTimeout()==0 || currentChallenge.getTimeout() > System.currentTimeMillis()) {
				return currentChallenge;
			}
		}
		return null;
	}

}
