/*
 * Caches the coach actions that the web service returns when called with 0 as the second argument,
 * and answers whether any cached action is usable.
 */
package de.elvevio.android.kickitout.game;

import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.model.CoachAction;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.transport.ConnectivityException;

import java.util.List;

public class CoachActionsHolder extends CacheableObjectHolder<List<CoachAction>> {

	protected static CoachActionsHolder instance;

	public static CoachActionsHolder getInstance() {
		if (instance == null) {
			instance = new CoachActionsHolder();
		}
		return instance;
	}
	
	@Override
	protected List<CoachAction> fetchObject() throws ConnectivityException {
		return TeamCsvWebservice.getInstance().getAvailableCoachActions(LoginTokenProvider.get(), 0);
	}
	
	/**
	 * Reads only the cached list and never fetches, so it returns false until get or update has
	 * loaded the actions.
	 */
	public boolean hasAnyAllowed() {
		if (getCached()==null || getCached().isEmpty()) return false;
		for (CoachAction a: getCached()) {
			if (a.isUsable()) return true;
		}
		return false;
	}

}
