package de.elvevio.android.kickitout.game;

import android.util.Log;

import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.model.Clan;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.transport.ConnectivityException;

import java.util.Collections;
import java.util.List;

public class ClansHolder extends CacheableObjectHolder<List<Clan>> {

	protected static ClansHolder instance;

	public static ClansHolder getInstance() {
		if (instance == null) {
			instance = new ClansHolder();
		}
		return instance;
	}

	@Override
	protected List<Clan> fetchObject() {
		// Connectivity errors are logged and the previously cached list (or an empty list if none)
		// is kept as a normal result. get does not try again until the ttl has passed.
		try {
			return TeamCsvWebservice.getInstance().getClans(LoginTokenProvider.get(), "season");
		} catch (ConnectivityException e) {
			Log.e("KiO", "could not get clans", e);
			List<Clan> cached = getCached();
			return cached != null ? cached : Collections.<Clan>emptyList();
		}
	}

	/**
	 * Matches on the abbreviation, reads only the cache, and returns null for a null argument or
	 * no match.
	 */
	public Clan findClanById(String abbreviation) {
		if (abbreviation==null) return null;
		for (Clan clan: getCached()) {
			if (clan.getAbbreviation()!=null && clan.getAbbreviation().equals(abbreviation)) {
				return clan;
			}
		}
		return null;
	}

}
