/*
 * Declares the tournament and league queries of the remote game service. These cover paged
 * tournament lists per type, single tournaments, scorers, tables and matches, league and
 * league-cup lookups, team registration and the ready notification. Paged calls take limit before
 * offset. Only registerTeamForTournament, notifyReady, getMyLeagueCups, one getLeagues overload,
 * getLeague(String, int) and getTournaments take a login token. Every method declares
 * ConnectivityException.
 */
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

public interface ITournamentWebservice {
    /**
     * Each of the four type-specific lists takes limit before offset.
     */
    List<Tournament> getRCTournaments(int limit, int offset) throws ConnectivityException;
    List<Tournament> getUCTournaments(int limit, int offset) throws ConnectivityException;
    List<Tournament> getCMCTournaments(int limit, int offset) throws ConnectivityException;
    List<Tournament> getGCTournaments(int limit, int offset) throws ConnectivityException;
    /**
     * The four flags run uc, gc, rc, cmc, which is not the order of the four methods above.
     */
    List<Tournament> getSpecialTournaments(int limit, int offset, boolean uc, boolean gc, boolean rc, boolean cmc) throws ConnectivityException;
    /**
     * teamId is an int here, while getLeague takes a long teamId.
     */
    List<Tournament> getWonTournaments(int teamId, int limit, int offset) throws ConnectivityException;
    Tournament getTournamentById(int tId) throws ConnectivityException;
    List<Scorer> getScorer(int tournamentId) throws ConnectivityException;
    int registerTeamForTournament(String loginToken, int tId, String deviceId) throws ConnectivityException;
    List<TableEntry> getTable(int tId) throws  ConnectivityException;
    /**
     * Takes a long tournament id, while registerTeamForTournament and getTable take an int tId.
     */
    Match notifyReady(String loginToken, long tournamentId) throws  ConnectivityException;

    List<Match> getTournamentMatches(int tournamentId, boolean myselfFilter) throws  ConnectivityException;

    /**
     * The three ints are season, division and group, in that order.
     */
    List<League> getLeagues(String leagueDefinition, int season, int division, int group) throws  ConnectivityException;

    /**
     * Overload of getLeagues that takes the login token and a country String. Here the ints are
     * mode, limit, offset, not season, division, group.
     */
    List<League> getLeagues(String loginToken, String country, int mode, int limit, int offset) throws  ConnectivityException;

    List<LeagueCup> getMyLeagueCups(String loginToken, int limit, int offset) throws  ConnectivityException;

    List<LeagueCup> getLeagueCupsForLeague(long leagueId) throws  ConnectivityException;

    /**
     * getLeague is overloaded as a long team id without a token, or a token with an int leagueId.
     * A lone int argument widens to the long overload.
     */
    List<League> getLeague(long teamId) throws  ConnectivityException;

    List<LeagueDefinition> getLeagueDefinitions() throws  ConnectivityException;

    List<League> getLeague(String loginToken, int leagueId) throws  ConnectivityException;

    List<League> getLeagueForLeagueCup(long leagueCupId) throws  ConnectivityException;

    /**
     * Flag order is registered, running, leagues, tablet, unlike getSpecialTournaments, which takes
     * uc, gc, rc, cmc. Swapped booleans still compile.
     */
    List<Tournament> getTournaments(String loginToken, int maxCount, boolean registered, boolean running, boolean leagues, boolean tablet, Location location) throws  ConnectivityException;
}
