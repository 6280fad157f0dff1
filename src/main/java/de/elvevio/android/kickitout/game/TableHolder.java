/*
 * Caches the league table of one tournament, with a 600-second lifetime reported to the base
 * cache. Asking for a different tournament drops the cached table first.
 */
package de.elvevio.android.kickitout.game;

import de.elvevio.android.kickitout.model.TableEntry;
import de.elvevio.android.kickitout.webservice.TournamentCsvWebservice;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.List;

public class TableHolder extends CacheableObjectHolder<List<TableEntry>> {

	protected static TableHolder instance;
	private int tournamentId;
	private List<TableEntry> table = new ArrayList<TableEntry>();
	
	public static TableHolder getInstance() {
		if (instance==null)
			instance = new TableHolder();
		return instance;
	}
	
	@Override
	protected int getTtlSec() {
		return 600;
	}
	
	/**
	 * Invalidates cache if different tournament id
	 * @param tournamentId
	 * @throws ConnectivityException 
	 */
	public List<TableEntry> getForTournament(int tournamentId) throws ConnectivityException {
		// The id starts at 0, so a first request for tournament 0 does not reset the cache.
		if (tournamentId != this.tournamentId) {
			// The reset comes before the new id is stored and the fetch, because fetchObject reads
			// the tournamentId field.
			reset();
			this.tournamentId = tournamentId;
		}
		return get();
	}

	@Override
	protected List<TableEntry> fetchObject() throws ConnectivityException {
		table = TournamentCsvWebservice.getInstance().getTable(tournamentId);
		return table;
	}

	
}
