/*
 * Caches the logged-in user's Team in a lazily created singleton, backed by a pipe-delimited CSV
 * copy in shared preferences, so a team is available at start-up before any network call. getTeam
 * refetches through the team web service when no team is held, after expire, or once four minutes
 * have passed. A successful fetch is written back locally. Connectivity failures are hidden while
 * an older team is held and are rethrown only when there is none.
 */
package de.elvevio.android.kickitout.game;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.webservice.AgbNotAcceptedException;
import de.elvevio.android.kickitout.webservice.ClientOutdatedException;
import de.elvevio.android.kickitout.webservice.CsvDeserializer;
import de.elvevio.android.kickitout.webservice.TeamBannedException;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.transport.ConnectivityException;

import java.util.Map;

public class MyTeamHolder {

	private static MyTeamHolder instance = null;
	private Team team = null;
	/**
	 * Seconds; 240 means four minutes.
	 */
	private static final int TEAMUPDATE_INTERVAL = 240;
	private static final String MYTEAM = "MYTEAM";
	private long lastUpdate;
	
	public static synchronized MyTeamHolder getInstance() {
		if(instance==null)
			instance = new MyTeamHolder();
		return instance;
	}

	{
		lastUpdate = 0l;
	}
	
	public MyTeamHolder() {
		// A missing "t" entry leaves team null, so the first getTeam fetches.
		String csvTeam = KickItOutApplication.getInstance().getSharedPreferences(MYTEAM, 0).getString("t", null);
		if(csvTeam!=null) {
			CsvDeserializer desr = new CsvDeserializer('|');
			// Keys from an empty Team give the column order used to map the CSV fields.
			Map<String,String> values = desr.deserialize(csvTeam, new Team(null).getSerializationKeysPrivate());
			Log.d("KiO","fetched team from preferences");
			team = new Team(values);
		}
	}
	
	public void persistLocally() {
		SharedPreferences prefs = KickItOutApplication.getInstance().getSharedPreferences(MYTEAM, 0);
		SharedPreferences.Editor editor=prefs.edit();
		// commit writes synchronously, so the stored copy is current when this returns.
		editor.putString("t", team.getCsvSerialized());
		editor.commit();
	}
	
	public void removePersisted() {
		SharedPreferences prefs = KickItOutApplication.getInstance().getSharedPreferences(MYTEAM, 0);
		SharedPreferences.Editor editor=prefs.edit();
		// Putting null under "t" removes the entry, so the next constructor run starts without a
		// team.
		editor.putString("t", null);
		editor.commit();
	}
	
	private synchronized void update() throws ClientOutdatedException, ConnectivityException, TeamBannedException, AgbNotAcceptedException {
		
		String loginToken = LoginTokenProvider.get();
		if(!TextUtils.isEmpty(loginToken)) {

			// A null response replaces the held team, so shallUpdate stays true and the next
			// getTeam fetches again.
			team = TeamCsvWebservice.getInstance().getTeam(
					loginToken,
					KickItOutApplication.getInstance().getClientVersionCode(),
					KickItOutApplication.getInstance().getAndroidId(),
					null,
					GameState.getInstance().tablet,
					"",
					""
			);
			if(team!=null) {
		        Log.d("KiO","updated team, id= " + team.getId());
		        persistLocally();
			} else {
				Log.e("KiO","team not loaded");
			}
		}
        // Stamped even without a login token; shallUpdate still forces a fetch while team is null.
        lastUpdate = System.currentTimeMillis();
	}
	
	public Team getCachedTeam() {
		return team;
	}

	public synchronized Team getTeam() throws ClientOutdatedException, ConnectivityException, TeamBannedException, AgbNotAcceptedException {
		if(shallUpdate()) {
			Log.d("KiO","refreshing cached team (lastUpdate="+lastUpdate+")" + (team==null ? " team is null":""));
			try {
				update();
			} catch(ConnectivityException e) {
				if(team==null) {
					Log.w("KiO","could not load team due to connectivity exception",e);
					throw e;
				}
			}
		}
		return team;
	}

	public boolean shallUpdate() {
		return team==null || lastUpdate==0 || System.currentTimeMillis()-lastUpdate>TEAMUPDATE_INTERVAL*1000;
	}

	public static int calcTeamLevel(int teamPoints) {
		// Example: 125 points give 12.5, which rounds to 13; 124 points give 12.
		return (int) Math.round( (teamPoints * 1.0d) / 10.0d);
	}
	
	public synchronized void expire() {
		lastUpdate = 0;
	}

	public synchronized void clear() {
		// Clears memory only; removePersisted clears the stored copy. shallUpdate becomes true.
		team = null;
	}
}
