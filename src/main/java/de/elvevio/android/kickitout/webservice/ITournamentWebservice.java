package de.elvevio.android.kickitout.webservice;

import android.location.Location;

import de.elvevio.android.kickitout.model.League;
import de.elvevio.android.kickitout.model.LeagueCup;
import de.elvevio.android.kickitout.model.LeagueDefinition;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Scorer;
import de.elvevio.android.kickitout.model.TableEntry;
import de.elvevio.android.kickitout.model.Tournament;
import de.elvevio.android.transport.ConnectivityException;

import java.util.List;

/**
 * Tournament and league server calls; all of them declare ConnectivityException.
 */
public interface ITournamentWebservice {
    List<Tournament> getRCTournaments(int count, int mode) throws ConnectivityException;
    List<Tournament> getUCTournaments(int count, int mode) throws ConnectivityException;
    List<Tournament> getCMCTournaments(int count, int mode) throws ConnectivityException;
    List<Tournament> getGCTournaments(int count, int mode) throws ConnectivityException;
    List<Tournament> getSpecialTournaments(int count, int mode, boolean pokal, boolean cmc, boolean uc, boolean gc) throws ConnectivityException;
    List<Tournament> getWonTournaments(int teamId, int count, int mode) throws ConnectivityException;
    Tournament getTournamentById(int id) throws ConnectivityException;
    List<Scorer> getScorer(int type) throws ConnectivityException;
    int registerTeamForTournament(String loginToken, int id, String myGroup) throws ConnectivityException;
    List<TableEntry> getTable(int type) throws  ConnectivityException;
    Match notifyReady(String loginToken, long id) throws  ConnectivityException;

    List<Match> getTournamentMatches(int id, boolean my) throws  ConnectivityException;

    List<League> getLeagues(String loginToken, int anzlig, int dir, int level) throws  ConnectivityException;

    /**
     * Overload of getLeagues that takes a search String. Here the ints are start, anzlig, level,
     * not anzlig, dir, level.
     */
    List<League> getLeagues(String loginToken, String search, int start, int anzlig, int level) throws  ConnectivityException;

    List<LeagueCup> getMyLeagueCups(String loginToken, int anz, int direction) throws  ConnectivityException;

    List<LeagueCup> getLeagueCupsForLeague(long id) throws  ConnectivityException;

    /**
     * Overloaded with getLeague(String, int); a single int argument widens to this long version.
     */
    List<League> getLeague(long type) throws  ConnectivityException;

    List<LeagueDefinition> getLeagueDefinitions() throws  ConnectivityException;

    List<League> getLeague(String loginToken, int type) throws  ConnectivityException;

    List<League> getLeagueForLeagueCup(long id) throws  ConnectivityException;

    /**
     * Flag order is pokal, cmc, gc, uc, unlike getSpecialTournaments, which takes pokal, cmc, uc,
     * gc. Swapped booleans still compile.
     */
    List<Tournament> getTournaments(String loginToken, int harm, boolean pokal, boolean cmc, boolean gc, boolean uc, Location location) throws  ConnectivityException;
}
