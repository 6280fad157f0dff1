package de.elvevio.android.kickitout.webservice;

import de.elvevio.android.kickitout.model.FriendlyLounge;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.MatchPairingStats;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.transport.ConnectivityException;

import java.util.List;

public interface IMatchWebservice {
	public List<Team> getFriendlies(String loginToken, int level, int range,
			String posfilter) throws ConnectivityException;

	/**
	 * Returns a boxed Integer, so callers must allow for null before unboxing.
	 */
	Integer offerFriendly(String loginToken, int selectedSize, String noteText)
			throws ConnectivityException;

	public Match registerForFriendly(String loginToken, int teamId,
			long friendlyId) throws ConnectivityException;

	public List<Match> getNextLeagueMatches(String loginToken, int getAdditionalMatches)
			throws ConnectivityException;

	public Match get(long matchId, boolean withLineup, boolean withEvents)
			throws ConnectivityException;

	public int inviteBuddy(String loginToken, long opponentId)
			throws ConnectivityException;

	public List<Match> getHistory(String loginToken, int limit)
			throws ConnectivityException;

	/**
	 * Looks up history by team ids instead of the login token used by the other getHistory.
	 */
	public List<Match> getHistoryAgainst(long myTeamId, long otherTeamId, int limit)
			throws ConnectivityException;
	
	public MatchPairingStats getPairingStats(int myTeamId, int otherTeamId)
			throws ConnectivityException;
	
	/**
	 * played is a boxed Boolean, so it can be passed as null; isnot is a plain String filter.
	 */
	public List<Match> getHistory(long teamId, int limit, Boolean played, String isnot) 
			throws ConnectivityException;

	public List<FriendlyLounge> getFriendlyLounges () 
			throws ConnectivityException;

	/**
	 * canadd is boxed as well and may be passed as null.
	 */
	public int offerLoungeFriendly(FriendlyLounge lounge, Boolean canadd, int myteam_id, int formation)
			throws ConnectivityException;

	public List<Match> getHomeMatchHistory(String loginToken, int limit) 
			throws ConnectivityException;
	
	Match notifyReady(String loginToken, long matchId,boolean withPrematchInfo) throws ConnectivityException;

}
