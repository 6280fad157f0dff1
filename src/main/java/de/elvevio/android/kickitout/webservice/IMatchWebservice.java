package de.elvevio.android.kickitout.webservice;

import de.elvevio.android.kickitout.model.FriendlyLounge;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.MatchPairingStats;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.transport.ConnectivityException;

import java.util.List;

public interface IMatchWebservice {
	public List<Team> getFriendlies(String loginToken, int maxLevel, int homeMatch,
			String country) throws ConnectivityException;

	/**
	 * Returns a boxed Integer, so callers must allow for null before unboxing.
	 */
	Integer offerFriendly(String loginToken, int homeMatch, String country)
			throws ConnectivityException;

	public Match registerForFriendly(String loginToken, int id,
			long buddyTeam) throws ConnectivityException;

	public List<Match> getNextLeagueMatches(String loginToken, int max)
			throws ConnectivityException;

	public Match get(long matchId, boolean useEvents, boolean half)
			throws ConnectivityException;

	public int inviteBuddy(String loginToken, long opponentId)
			throws ConnectivityException;

	public List<Match> getHistory(String loginToken, int count)
			throws ConnectivityException;

	/**
	 * Looks up history by team ids instead of the login token used by the other getHistory.
	 */
	public List<Match> getHistoryAgainst(long team1, long team2, int count)
			throws ConnectivityException;
	
	public MatchPairingStats getPairingStats(int team1, int team2)
			throws ConnectivityException;
	
	/**
	 * selfAwayHome is a boxed Boolean sent as the home flag, so it can be passed as null (sent
	 * like false); mode is a plain String passed as given.
	 */
	public List<Match> getHistory(long teamId, int count, Boolean selfAwayHome, String mode) 
			throws ConnectivityException;

	public List<FriendlyLounge> getFriendlyLounges () 
			throws ConnectivityException;

	/**
	 * home is boxed as well and may be passed as null, which leaves the home flag out.
	 */
	public int offerLoungeFriendly(FriendlyLounge lounge, Boolean home, int quality, int prestige)
			throws ConnectivityException;

	public List<Match> getHomeMatchHistory(String loginToken, int count) 
			throws ConnectivityException;
	
	Match notifyReady(String loginToken, long matchId,boolean half) throws ConnectivityException;

}
