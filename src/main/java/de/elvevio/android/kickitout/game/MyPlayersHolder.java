/*
 * Keeps one shared cached list of the logged-in user's team players and derives squad statistics
 * from it. getPlayers refetches from the team web service when the list is empty, never loaded,
 * expired via expire, or older than ten minutes. update replaces the list only on a non-empty
 * result, then starts prefilling face bitmaps with the team colours. The statistics read a copy
 * from getCachedPlayers and never trigger a fetch, so they reflect whatever was last loaded or
 * passed to setPlayers. countDistinctPersonalities must run before getBestPersonality returns
 * anything but null.
 */
package de.elvevio.android.kickitout.game;

import android.text.TextUtils;
import android.util.Log;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.Vector2;
import de.elvevio.android.kickitout.simulation.PlayerQCalculator;
import de.elvevio.android.kickitout.webservice.AgbNotAcceptedException;
import de.elvevio.android.kickitout.webservice.ClientOutdatedException;
import de.elvevio.android.kickitout.webservice.TeamBannedException;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.tools.FaceBitmapProducer;
import de.elvevio.android.tools.PlayerFilter;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MyPlayersHolder {

	private static final int MAX_PLAYER_COUNT = 40;
	/**
	 * Seconds; it is multiplied by 1000 when compared with millisecond timestamps, so 600 means
	 * ten minutes.
	 */
	private static final int PLAYERUPDATE_INTERVAL = 600;
	private List<Player> players = Collections.emptyList();
	/**
	 * Zero means never loaded or expired, and getPlayers treats it as stale.
	 */
	private long lastUpdate = 0l;
	private static MyPlayersHolder instance = new MyPlayersHolder();
	
	/**
	 * Set only as a side effect of countDistinctPersonalities.
	 */
	private String bestPersonality;
	
	public static MyPlayersHolder getInstance() {
		
		return instance;
	}
	
	public void update() throws ConnectivityException {
		String loginToken = LoginTokenProvider.get();
		if(TextUtils.isEmpty(loginToken))
			return;
		// A null or empty result keeps the previous list, but lastUpdate is still stamped below;
		// getPlayers still refetches while the list is empty.
		List<Player> pl = TeamCsvWebservice.getInstance().getTeamPlayers(loginToken);
		if(pl!=null && !pl.isEmpty()) {
			players = pl;
			// Team errors other than connectivity are swallowed so the player refresh still
			// counts; a ConnectivityException from getTeam leaves update before lastUpdate is
			// stamped.
			try {
				// the team colours are needed to prefill the face cache
				Team t = MyTeamHolder.getInstance().getTeam();
				if(t!=null) {
					FaceBitmapProducer.prefillFaceCacheAsyncMini(KickItOutApplication.getInstance().getContext(), pl, t.get("color1"), t.get("color2"));
				}
			} catch (ClientOutdatedException e) {
				// ignore
			} catch (TeamBannedException e) {
				// ignore
			} catch (AgbNotAcceptedException e) {
				//ignore
			}
		}
		Log.d("KiO","updated players, we have " + (pl!=null ? pl.size() : 0) + " players");
		lastUpdate = System.currentTimeMillis();
	}
	
	public List<Player> getPlayers() throws ConnectivityException {
		// Example: lastUpdate 1,000,000 ms and now 1,600,001 ms gives 600,001 > 600,000, so the
		// list is refreshed.
		if(players.isEmpty() || lastUpdate==0 || System.currentTimeMillis()-lastUpdate>PLAYERUPDATE_INTERVAL*1000) {
			Log.d("KiO","refreshing cached players (lastUpdate="+lastUpdate+")" + (players.isEmpty() ? " players empty":""));
			update();
		}
		return players;
	}
	
	/**
	 * Best-effort warm-up; on a connectivity failure the existing list stays as it is.
	 */
	public void loadIfNeeded() {
	
		try {
			getPlayers();
		} catch (ConnectivityException e1) {
			// ignore;
		}
	}

	/**
	 * A fresh ArrayList, so callers can add or remove entries without changing the cache; the
	 * Player objects themselves are shared.
	 */
	public List<Player> getCachedPlayers() {
		List<Player> pl = new ArrayList<Player>();
		pl.addAll(players);
	    
		return pl;
	}

	public int calcTeamQ() {
		List<Player> pl = new ArrayList<Player>();
		pl.addAll(getCachedPlayers());
		if(pl.size()==0)
			return 0;
		
		double teamQSum = 0;
		int teamQAmount = 0;
    	for(Player p : pl) {
    		// Only players with positionZ 0 are averaged, each rated at its own field position;
    		// qualities 60 and 71 average 65.5, which rounds to 66.
    		if(p.getPositionZ()==0) {
    			teamQSum += PlayerQCalculator.calculatePlayerGameQuality(KickItOutApplication.getInstance().getContext(), p, p.getPositionOnField());
    			teamQAmount++;
    		}
    	}
    	if(teamQAmount==0)
    		return 0;
    	
    	return (int) Math.round(teamQSum/(double)teamQAmount);
	}

	public int calcTeamSalary() {
		
		// Returns the total salary of every cached player, not an average.
		List<Player> pl = getCachedPlayers();
		if(pl.size()==0)
			return 0;
		
		int teamCostSum = 0;
		int teamCostAmount = 0;
    	for(Player p : pl) {
    		teamCostSum += p.getSalary();
    		teamCostAmount++;
    	}
    	if(teamCostAmount==0)
    		return 0;
    	
    	return teamCostSum;
	}
	
	public int countSetupPlayers() {
		List<Player> pp = getCachedPlayers();
		int count = 0;
		for(Player p : pp) {
			if(p.isSetup())
				count++;
		}
		return count;
	}
	
	public Player findPlayerOnPosition(Vector2 pos) {
		Player player_at_pos = null;
		List<Player> pp = getCachedPlayers();
		for(Player p : pp) {
			// Only players with positionZ 0 qualify; each earlier match is taken off the field via
			// removeFromField, so the last matching player in the list wins.
			if(pos.equals(p.getPositionOnField())) {
				if(p.getPositionZ()==0) {
					if(player_at_pos!=null)
						player_at_pos.removeFromField();
					player_at_pos = p;
				}
			}
		}
		
		return player_at_pos;
	}
	
	public Player getBestGoalgetter() {
		Player bestGoalgetter = null;
		List<Player> pp = getCachedPlayers();
		for(Player p : pp) {
			// Ties keep the earlier player; if nobody has scored, the first player is returned,
			// and null only for an empty list.
			if(bestGoalgetter==null || (p.getGoals()>bestGoalgetter.getGoals() && p.getGoals()>0))
				bestGoalgetter = p;
		}
		return bestGoalgetter;
	}
	
	public Player getBestPlayer() {
		Player bestPlayer = null;
		List<Player> pp = getCachedPlayers();
		for(Player p : pp) {
			// Strictly greater, so among equal Q values the first player in the list is kept.
			if(bestPlayer==null || p.getQ()>bestPlayer.getQ())
				bestPlayer = p;
		}
		return bestPlayer;
	}

	public int countPlayers() {
		return players.size();
	}

	public boolean canHaveAnotherPlayer() {
		// With a limit of 40, this is true for up to 39 players.
		return countPlayers()<MAX_PLAYER_COUNT;
	}

	public int calcAveragePlayerAge() {

		List<Player> pp = getCachedPlayers();
		int ps = pp.size();
		if(ps==0)
			return 0;
		int sum = 0;
		for(Player p : pp) {
			sum += p.getAge();
		}
		// Integer division truncates: ages 20, 21 and 23 sum to 64, and 64/3 gives 21.
		return sum/pp.size();
	}

	public int calcAveragePlayerQ() {
		List<Player> pp = getCachedPlayers();
		int ps = pp.size();
		if(ps==0)
			return 0;
		int sum = 0;
		for(Player p : pp) {
			sum += p.getQ();
		}
		return sum/pp.size();
	}

	public int countDistinctPersonalities() {
		Map<String,Integer> mostPersonality = new HashMap<String,Integer>();
		List<Player> pp = getCachedPlayers();
		for(Player p : pp) {
			// Null personalities are never inserted, so they are neither counted nor included in
			// the distinct total.
			if(mostPersonality.containsKey(p.getPersonality()))
				mostPersonality.put(p.getPersonality(), mostPersonality.get(p.getPersonality())+1);
			else if(p.getPersonality()!=null)
				mostPersonality.put(p.getPersonality(), 1);
		}
		int max = 0;
		for(String key : mostPersonality.keySet()) {
			// When counts tie, the key that HashMap iteration yields first becomes
			// bestPersonality.
			if(mostPersonality.get(key)>max) {
				max = mostPersonality.get(key);
				bestPersonality = key;
			}
		}
		return mostPersonality.keySet().size();
	}

	public int getYoungestPlayerAge() {
		List<Player> pp = getCachedPlayers();
		if(pp.size()==0)
			return 0;
		int age = 99;
		for(Player p : pp) {
			if(age>p.getAge())
				age = p.getAge();
		}
		return age;
	}
	
	public int getOldestPlayerAge() {
		List<Player> pp = getCachedPlayers();
		if(pp.size()==0)
			return 0;
		int age = 0;
		for(Player p : pp) {
			if(age<p.getAge())
				age = p.getAge();
		}
		return age;
	}

	public void expire() {
		// Forces the next getPlayers to refetch; the cached list stays readable meanwhile.
		lastUpdate = 0;
	}

	public Player findCachedPlayer(int playerId) {
		List<Player> pp = getCachedPlayers();
		for(Player p : pp) {
			if(p.getId()==playerId)
				return p;
		}
		return null;
	}

	public void setPlayers(List<Player> players) {
		// lastUpdate is left alone; an empty list still makes the next getPlayers refetch.
		this.players = players;
	}

	public List<Player> findPlayersForTraining() {
		List<Player> pp = getCachedPlayers();
		List<Player> pt = new ArrayList<Player>();
		for(Player p : pp) {
			if(p.trainingPossible())
				pt.add(p);
		}
		Log.d("KiO","found " + pt.size() + " possible players for training");
		return pt;
	}

	public int calcMascotMoralePropability() {
		int avgQ = calcAveragePlayerQ();
		if(avgQ==0)
			return 0;
		int maxProp = 0;
		List<Player> pp = getCachedPlayers();
		for(Player p : pp) {
			if(p.isSetup() && p.isSuperstitious()) {
				// Summed, not a maximum: with avgQ 50, superstitious setup players of Q 60 and 40
				// give 6 + 4 = 10.
				int prop = (5*p.getQ())/avgQ;
				maxProp += prop;
			}
		}
		return maxProp;
	}

	public int calcSetupPlayersAverageHealth() {
		int sum = 0;
		int count = 0;
		List<Player> pp = getCachedPlayers();
		for(Player p : pp) {
			// Setup membership comes from CurrentSetupHolder here, while countSetupPlayers uses
			// Player.isSetup.
			if(CurrentSetupHolder.isPlayerSetup(p.getId())) {
				count++;
				sum+=p.getHealth();
			}
		}
		if(count==0)
			return 0;
		return sum/count;
	}

	public boolean hasAnyTiredPlayer() {
		List<Player> pp = getCachedPlayers();
		for(Player p : pp) {
			// Any health below 100 counts as tired.
			if(p.getHealth()<100)
				return true;
		}
		return false;
	}

	public List<Player> getCachedPlayersFiltered(PlayerFilter filterCallback) {
		List<Player> pp = new ArrayList<Player>(getCachedPlayers());
		Iterator<Player> it = pp.iterator();
		while(it.hasNext()) {
			Player p = it.next();
			// A null filter keeps every player.
			if(filterCallback==null || filterCallback.visible(p)) {
				// ok
			} else {
				it.remove();
			}
		}
		return pp;
	}

	public String getBestPersonality() {
		return bestPersonality;
	}

	public int countPlayersWithPersonality(String personality) {
		int count = 0;
		List<Player> pp = getCachedPlayers();
		for(Player p : pp) {
			// Case-insensitive; a null argument throws NullPointerException.
			if(personality.equalsIgnoreCase(p.getPersonality()))
				count++;
		}
		return count;
	}
}
