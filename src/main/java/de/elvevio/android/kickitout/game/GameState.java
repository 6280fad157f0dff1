/*
 * Keeps process-wide game state in one eagerly created singleton. The constructor initialises
 * Paper with the application context, so KickItOutApplication must be available before the first
 * access. Most fields live only in memory and are lost with the process; the current match goes
 * through PersistedGameState, and the league locks are stored in the Paper book. Several accessors
 * have side effects: isChallengeUpdated clears its flag, and isCurrentlyOfferingFriendly expires
 * the friendly offer after a timeout.
 */
package de.elvevio.android.kickitout.game;

import android.text.TextUtils;
import android.util.Log;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.model.FriendlyLounge;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.Vector2;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds game related state as well as any data that is not tied to an activity.
 * Not anything more complicated than that.
 *
 */
public class GameState {

	private static final String LOG_TAG = "KiO";
	
	/**
	 * Upper quality limit of the lounge the user offers a friendly in; maySaveSquad compares squad
	 * strength against it.
	 */
	private int currentFriendlyLoungeMaxQ;
	
	private static GameState instance = new GameState();
	
	private int fansAmount;
		
	// not persisted
	private boolean currentlyOfferingFriendly = false;
	
	public Vector2 playerPosTargetPos;

	/**
	 * getUsedCoachActions hands out this same map, so callers update it in place.
	 */
	private Map<Long,Integer> usedCoachActions = new HashMap<>();
	
	/** when did we last set currentlyOfferingFriendly */
	private long lastSetOfferFriendly=0;
	/** how long a friendly offer is considered valid */
	private static final int FRIENDLY_OFFER_TIMEOUT_SEC = 120;
	
	
	private int unreadMessagesCount=0;
	
	public long lastBuddyInvite=0;
	
	/**
	 * Server time minus client time in ms; stays 0 until notifyServerTimestamp is called.
	 */
	private long serverTimeDiff=0;
	
	/** message of the last failed extension activation. */
	public String extensionActivationFailure="";
	
	/** message of the last successful extension activation. */
	public String extensionActivationSuccess="";

	public boolean participatingInLeague=false;

	public String leagueName="";
	
	public String playersPosition="GOAL";
	
	private static final String DBKEY_CURRENTMATCH = "currentMatch";
	
	private boolean challengeUpdated=false;
	
	/** position player is moving to in current match */
	public Vector2 targetPosition=null;
	
	public int playerPosChange=0;

	public long lastCoachActionMatchId=0;
	
	/** match ids the user has declared ready to play for */
	private Set<Long> declaredReady = new HashSet<Long>();

	/** true if running on a tablet **/
	public boolean tablet=false;

	/** set of matchIds for which the result has been shown on screen **/
	private Set<Long> shownMatchIds = new HashSet<Long>();

	private TournamentState tournamentState;

	private Set<String> newChatMessageByChannel = new HashSet<>();

	private boolean sendNextResultToWearable;

	/**
	 * Starts at, and setTrafficAmount never goes below, MIN_TRAFFIC_AMOUNT.
	 */
	private int trafficAmount=10;

	private final static int MIN_TRAFFIC_AMOUNT = 10;
	
	private GameState() {
		tournamentState = TournamentState.getInstance();
		Paper.init(KickItOutApplication.getInstance().getContext());
	}
	
	public static GameState getInstance() {
		return instance;
	}
	
	/**
	 * Null clears the stored match and returns true. A match is accepted only if it is already
	 * played or starts within 180 seconds; a countdown of 120 stores it, while 300 returns false
	 * and leaves the previous current match in place.
	 */
	public boolean setCurrentMatch(Match match) {
		if (match==null) {
			PersistedGameState.getInstance().remove(DBKEY_CURRENTMATCH);
			return true;
		} else {
			if (match.isPlayed() || match.getCountdownSeconds()<60*3) {
				Log.v(LOG_TAG, "making this the current match because it starts soon: "+match);
				PersistedGameState.getInstance().remove(DBKEY_CURRENTMATCH);
				PersistedGameState.getInstance().putMatch(DBKEY_CURRENTMATCH, match);
				return true;
			} else {
				return false;
			}
		}
		
	}
	
	public Match getCurrentMatch() {
		return PersistedGameState.getInstance().getMatch(DBKEY_CURRENTMATCH);
	}
	
	
	/**
	 * Clamped at zero, so extra read notifications cannot make the count negative.
	 */
	public void notifyReadOneNewMessage() {
		if (unreadMessagesCount>0) {
			unreadMessagesCount--;
		}
	}
	
	/**
	 * Minutes come from integer division and truncate: a lock 150,000 ms away gives 2, 59,999 ms
	 * gives 0, and a lock in the past gives 0.
	 */
	public int getLeagueFriendlyLockMinutes() {
		if (getLeagueFriendlyLock() == null) {
			return 0;
		}
		Date now = new Date();
		long msLocked = getLeagueFriendlyLock().getTime()-now.getTime();
		long minutes = msLocked/1000/60;
		if (minutes < 0) {
			return 0;
		}
		return (int)minutes;
	}
	
	public int getLeagueTournamentLockMinutes() {
		if (getLeagueTournamentLock() == null) {
			return 0;
		}
		Date now = new Date();
		long msLocked = getLeagueTournamentLock().getTime()-now.getTime();
		long minutes = msLocked/1000/60;
		if (minutes < 0) {
			return 0;
		}
		return (int)minutes;
	}
	
	/**
	 * Used to calibrate the server time difference.
	 * @param timestamp server timestamp
	 */
	public void notifyServerTimestamp(long timestamp) {
		// The offset is server minus client time. For a server 1000 ms ahead this is +1000, which
		// correctTimestamp adds.
		serverTimeDiff = timestamp-System.currentTimeMillis();
	}

	/**
	 * since the client has a wrong time, it may not be able to fix all timestamps based on DB times. This methods helps
	 * in fixing server time based on what the server told us.
	 * @param timestamp
	 * @return
	 */
	public long correctTimestamp(long timestamp) {
		return timestamp+serverTimeDiff;
	}
	
	/**
	 * The timestamp is refreshed on every call, including when the offer is withdrawn.
	 */
	public void setCurrentlyOfferingFriendly(boolean currentlyOfferingFriendly) {
		this.currentlyOfferingFriendly = currentlyOfferingFriendly;
		lastSetOfferFriendly=System.currentTimeMillis();
	}

	/**
	 * Reading the flag expires it: if it was set at time t, a call at t+121,000 ms exceeds the
	 * 120,000 ms window, clears the flag and returns false.
	 */
	public boolean isCurrentlyOfferingFriendly() {
		if (lastSetOfferFriendly+FRIENDLY_OFFER_TIMEOUT_SEC*1000 < System.currentTimeMillis()) {
			currentlyOfferingFriendly=false;
		}
		return currentlyOfferingFriendly;
	}


	/**
	 * A single slot: a later call overwrites the earlier player id and target position.
	 */
	public void addPlayerPosChange(int playerId, Vector2 targetPos) {
		playerPosChange=playerId;
		playerPosTargetPos=targetPos;
	}

	
	/**
	 * Ids accumulate for the life of the process; adding the same id again has no effect.
	 */
	public void notifyDeclaredReady(long matchId) {
		declaredReady.add(matchId);
	}
	
	public boolean isDeclaredReady(long matchId) {
		return declaredReady.contains(matchId);
	}
	
	public int getUnreadMessagesCount() {
		return unreadMessagesCount;
	}
	
	public void resetUnreadMessagesCount() {
		unreadMessagesCount=0;
	}

	public void setUnreadMessagesCount(int unreadMessagesCount) {
		this.unreadMessagesCount = unreadMessagesCount;
		Log.d(LOG_TAG, "unread messages count = "+unreadMessagesCount);
	}

	public void setCurrentFriendlyLoungeMaxQ(int friendlyLoungeMaxQ) {
		currentFriendlyLoungeMaxQ=friendlyLoungeMaxQ;
		
	}
	
	public int getCurrentFriendlyLoungeMaxQ() {
		return currentFriendlyLoungeMaxQ;
	}
	
	/**
	 * Read-and-clear: true is returned only once per notifyChallengeUpdated.
	 */
	public boolean isChallengeUpdated() {
		if(challengeUpdated) {
			challengeUpdated=false;
			return true;
		} else {
			return false;
		}
	}
	
	public void notifyChallengeUpdated() {
		challengeUpdated=true;
	}

	/**
	 * With a current tournament, overall must lie within [minQ, maxQ], and tournaments with maxQ
	 * below 100 also need health of at least 80. Then an unexpired friendly offer caps overall at
	 * the lounge's max quality. With minQ 40 and maxQ 60, overall 55 and health 70 are rejected
	 * for health.
	 */
	public boolean maySaveSquad(int overall,int health) {
		if (tournamentState.getCurrentTournament()!=null) {
			if (overall < tournamentState.getCurrentTournament().getMinQ() || overall>tournamentState.getCurrentTournament().getMaxQ()) {
				Log.d(LOG_TAG, "strength does not fit current tournament restrictions");
				return false;
			} else if (tournamentState.getCurrentTournament().getMaxQ()<100 && health<80) {
				Log.d(LOG_TAG, "health<80");
				return false;
			}
		}
		if (isCurrentlyOfferingFriendly() && overall>getCurrentFriendlyLoungeMaxQ()) {
			Log.d(LOG_TAG, "strength does not fit current friendly restrictions");
			return false;
		}
		return true;
	}

	/**
	 * Any other inventory falls back to the team's own count of matches until the next training.
	 */
	public int getNextTrainingPossibleInMatches(Team team) {
		if (CachedInventory.getInstance().findInventoryEntityByType("Training Field", "2") != null
				|| CachedInventory.getInstance().findInventoryEntityByType("Training Center")!=null) {
			// a level 2 training field or a training center allow training right away
			return 0;
		} else {
			return team.getNextTraining();
		}
	}
	
	public boolean trainingPossible(Team team) {
		return getNextTrainingPossibleInMatches(team) <= 0;
	}

	/**
	 * Reads the persisted match on each call; no current match means no id matches.
	 */
	public boolean isCurrentMatchId(long matchId) {
		Match m = PersistedGameState.getInstance().getMatch(GameState.DBKEY_CURRENTMATCH);
		if (m==null) return false;
		return m.getId() == matchId;
	}

	public int getTrainingIntervalMatches() {
		return 2;
	}

	/**
	 * Refused while a friendly offer is active. Both the prestige and quality ranges are inclusive
	 * at each end.
	 */
	public boolean isFriendlyLoungeAllowed(FriendlyLounge lounge, int prestige, int quality) {
		if (isCurrentlyOfferingFriendly()) {
			return false;
		}
		tournamentState.getCurrentTournament();
		if (prestige<=lounge.getInt("maxPrestige") && prestige>=lounge.getInt("minPrestige")) {
			if (quality>=lounge.getInt("minQ") && quality<=lounge.getInt("maxQ")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets the flag that sentResultToWearable clears.
	 */
	public void sendNextResultToWearable() {
		this.sendNextResultToWearable=true;
	}

	public void sentResultToWearable() {
		this.sendNextResultToWearable=false;
	}

	public boolean isSendNextResultToWearable() {
		return sendNextResultToWearable;
	}

	public void notifyMatchShown(long matchId) {
		Log.i(getClass().getSimpleName(), "notify match shown: "+matchId);
		shownMatchIds.add(matchId);
	}

	public boolean isMatchShown(long matchId) {
		return shownMatchIds.contains(matchId);
	}

	public void notifyNewChatMessage(String channel) {
		newChatMessageByChannel.add(channel);
	}

	/**
	 * Prefix match over all flagged channels; an empty prefix matches any entry.
	 */
	public boolean isNewChatMessage(String channelPrefix) {
		for (String c: newChatMessageByChannel) {
			if (c.startsWith(channelPrefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only non-empty, all-digit channel names count as buddy chats and are returned as numeric
	 * ids.
	 */
	public Collection<Long> getNewBuddyChats() {
		Collection<Long> result = new ArrayList<>();
		for (String c:newChatMessageByChannel) {
			if (!TextUtils.isEmpty(c) && TextUtils.isDigitsOnly(c)) {
				result.add(Long.parseLong(c));
			}
		}
		return result;
	}

	/**
	 * Removes only an entry exactly equal to the argument, not every channel that starts with it.
	 */
	public void clearNewChatMessageNotification(String channelPrefix) {
		newChatMessageByChannel.remove(channelPrefix);
	}

	public void clearAllNewChatMessageNotifications() {
		newChatMessageByChannel.clear();
	}
	
	public Map<Long,Integer> getUsedCoachActions() {
		return usedCoachActions;
	}

	/**
	 * Values below 10 are raised to 10. Fans equal traffic only above 50: 5 gives traffic 10 and
	 * fans 0, while 80 gives 80 and 80.
	 */
	public void setTrafficAmount(int trafficAmount) {
		if (trafficAmount<MIN_TRAFFIC_AMOUNT)
			trafficAmount=10;
		this.trafficAmount = trafficAmount;

		this.fansAmount = trafficAmount<=50?0:trafficAmount;
	}

	public int getTrafficAmount() {
		return trafficAmount;
	}
	
	public int getFansAmount() {
		return this.fansAmount;
	}



	/**
	 * Stored in the Paper book, so locks survive restarts; the getters return null when no lock
	 * was written.
	 */
	public void setLeagueTournamentLock(Date date) {
		Paper.book().write("leagueTournamentLock", date);
	}

	public Date getLeagueTournamentLock() {
		Date lock = Paper.book().read("leagueTournamentLock", null);
		return lock;
	}

	public Date getLeagueFriendlyLock() {
		Date lock = Paper.book().read("leagueFriendlyLock", null);
		return lock;
	}

	public void setLeagueFriendlyLock(Date date) {
		Paper.book().write("leagueFriendlyLock", date);
	}
}
