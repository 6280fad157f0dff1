/*
 * Keeps the logged-in team's buddy list from the server, refetching it when it is more than a
 * minute old, and fills each buddy with team details that TeamsCache already holds. Each refresh
 * also queues every buddy's team id for TeamsCache to fetch later, so later reads can enrich more
 * buddies. Apart from that, it tracks locally which team ids were invited and which buddies are
 * checked, with the number of checks capped by maxCheckCount. Removal calls go to the server and
 * then reload the whole list.
 */
package de.elvevio.android.kickitout.game;

import android.util.Log;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.TeamBuddy;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BuddiesCache {

	private static final String LOG_TAG = "KioBuddiesCache";
	/**
	 * getBuddies multiplies this by 1000, so a list older than 60 000 ms is refetched.
	 */
	private static final int UPDATE_THRESHOLD_SEC = 60;
	private static final int BUDDIES_MAX = 100;
	private static BuddiesCache instance;
	private List<TeamBuddy> buddies;
	private long lastUpdate;
	private Set<Long> invitedBuddies = new HashSet<Long>();
	private Set<Integer> checkedBuddies = new HashSet<Integer>();
	/**
	 * Starts at 999, so checkBuddy is in practice unlimited until setMaxCheckCount lowers it.
	 */
	private int maxCheckCount = 999;

	public static synchronized BuddiesCache getInstance() {
		if (instance==null) instance = new BuddiesCache();
		return instance;
	}

	private BuddiesCache() {
		Log.d(LOG_TAG, "initializing buddiesCache");
	}

	public void updateBuddiesFromServer() {
		try {
			Log.d(LOG_TAG, "updating buddies from server ");
			buddies = TeamCsvWebservice.getInstance().getBuddies(LoginTokenProvider.get(), BUDDIES_MAX);		
			List<Long> teamIdsToBePrefetched = new ArrayList<Long>();
			for (TeamBuddy buddy: buddies) {
				// A non-numeric teamIdFriend makes parseLong throw NumberFormatException, which
				// the connectivity catch below does not handle.
				long buddyId = Long.parseLong(buddy.get("teamIdFriend"));
				teamIdsToBePrefetched.add(buddyId);
			}
			TeamsCache.getInstance().putTeamsInfosIntoCacheLater(teamIdsToBePrefetched);
			// Set only on success, so after a connectivity failure the next getBuddies call tries
			// the server again at once.
			lastUpdate = System.currentTimeMillis();
			enrichBuddies();
		}	catch (ConnectivityException e) {
			KickItOutApplication.getInstance().showConnectivityWarningUsingHandler();
			// On failure the old list is replaced by an empty one, so callers get no buddies
			// rather than stale ones.
			buddies = new ArrayList<TeamBuddy>();
		}
	}

	public void removeBuddy(long buddyId) {
		try {
			TeamCsvWebservice.getInstance().removeBuddy(LoginTokenProvider.get(), buddyId);
			updateBuddiesFromServer();
		} catch (ConnectivityException e) {
			KickItOutApplication.getInstance().showConnectivityWarningUsingHandler();
		}
	}
	
	public void removeInactiveBuddies() {
		try {
			// Sends the same remove request as removeBuddy but with 0 as the buddy id, then
			// reloads the same way.
			TeamCsvWebservice.getInstance().removeBuddy(LoginTokenProvider.get(), 0);
			updateBuddiesFromServer();
		} catch (ConnectivityException e) {
			KickItOutApplication.getInstance().showConnectivityWarningUsingHandler();
		}
	}

	/**
	 * Refetches when there is no list yet or the last success is over 60 s old. It enriches on
	 * every call, so teams that TeamsCache loaded since the refresh are filled in.
	 */
	public synchronized List<TeamBuddy> getBuddies() {
		if (this.buddies==null 
				|| lastUpdate + UPDATE_THRESHOLD_SEC * 1000 < System.currentTimeMillis() ) {
			updateBuddiesFromServer();
		}
		enrichBuddies();
		return this.buddies;
	}

	private void enrichBuddies() {
		if (this.buddies==null) return;
		for (TeamBuddy buddy: this.buddies) {
			long buddyId = buddy.getBuddyId();
			Team info = TeamsCache.getInstance().getCachedTeam(buddyId);
			if (info!=null) {
				buddy.fillFromTeam(info);
			}

		}
	}

	public boolean hasInvitedAsBuddy(long teamId) {
		return invitedBuddies.contains(teamId);
	}

	public void notifyInvitedAsBuddy(long teamId) {
		invitedBuddies.add(teamId);
	}

	public List<TeamBuddy> getFilledBuddies() {
		List<TeamBuddy> filled = new ArrayList<TeamBuddy>();
		for (TeamBuddy b: getBuddies()) {
			// Buddies whose team name is "?" are left out of the result.
			if (! "?".equals(b.getBuddyTeamName())) {
				filled.add(b);
			}
		}
		return filled;
	}

	public boolean hasBuddy(int teamId) {
		return findBuddyById(teamId) !=null;
	}

	/**
	 * Goes through getBuddies, so a lookup may trigger a server refresh; returns null when no
	 * buddy has this id.
	 */
	public TeamBuddy findBuddyById(int teamId) {
		for (TeamBuddy buddy: getBuddies()) {
			if (buddy.getBuddyId()==teamId) {
				return buddy;
			}
		}
		return null;
	}

	/**
	 * The request is dropped without notice once maxCheckCount ids are checked.
	 */
	public void checkBuddy(int teamId) {
		if (canCheckAnother()) {
			checkedBuddies.add(teamId);
		}
	}
	
	public void uncheckBuddy(int teamId) {
		checkedBuddies.remove(teamId);
	}

	/**
	 * Returns the live set, so changes made by the caller bypass the maxCheckCount cap.
	 */
	public Set<Integer> getCheckedBuddies() {
		return checkedBuddies;
	}

	public boolean isBuddyChecked(int teamId) {
		return checkedBuddies.contains(teamId);
	}

	public void setMaxCheckCount(int maxCheckCount) {
		this.maxCheckCount = maxCheckCount;
	}

	public int getMaxCheckCount() {
		return maxCheckCount;
	}

	public boolean canCheckAnother() {
		return checkedBuddies.size() < maxCheckCount;
	}
}
