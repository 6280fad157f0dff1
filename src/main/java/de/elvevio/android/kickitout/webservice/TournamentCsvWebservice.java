/*
 * Queries tournaments, leagues, league cups, tables, matches and scorers, and sends tournament
 * registration and ready notifications. Every method fills a parameter map, calls a named server
 * function and turns the reply lines into model objects through deserializer and the model's map
 * constructor. Several methods share one server function and differ only in their parameters:
 * getTournaments serves the general, by-id, won and special listings, and getLeagues serves the
 * league and cup lookups, chosen by mode, id, team or league definition. A login token is added
 * only where createLoginTokenOnlyParameters is used. The singleton also keeps lastCalled, which
 * getTournaments uses to log repeated calls.
 */
package de.elvevio.android.kickitout.webservice;

import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import de.elvevio.android.kickitout.model.League;
import de.elvevio.android.kickitout.model.LeagueCup;
import de.elvevio.android.kickitout.model.LeagueDefinition;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.Scorer;
import de.elvevio.android.kickitout.model.TableEntry;
import de.elvevio.android.kickitout.model.Tournament;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TournamentCsvWebservice extends BaseCsvWebservice implements ITournamentWebservice {

	private static TournamentCsvWebservice instance=new TournamentCsvWebservice();
	
	public static TournamentCsvWebservice getInstance() {
		return instance;
	}
	/**
	 * Holds the time in milliseconds at the end of the previous getTournaments call, and stays 0
	 * until a first call completes. It lives on the singleton, so every caller shares it.
	 */
	private long lastCalled;
	
	@Override
	public List<Tournament> getTournaments(String loginToken, int maxCount,
			boolean registered, boolean running, boolean leagues, boolean tablet, Location location)
			 throws ConnectivityException {
		List<Tournament> ret = new ArrayList<Tournament>();
		Map<String, String> headers=createLoginTokenOnlyParameters(loginToken);
		headers.put("maxCount", Integer.toString(maxCount));
		// Booleans are sent as "1" or "0".
		headers.put("registered", registered?"1":"0");
		headers.put("running", running ? "1":"0");
		headers.put("leagues", leagues ? "1":"0");
		headers.put("domain", "Android");
		headers.put("tablet", tablet ? "1":"0");
		// Coordinates are sent only when a Location is given. A null location leaves out longitude
		// and latitude.
		if (location!=null) {
			headers.put("longitude", Double.toString(location.getLongitude()));
			headers.put("latitude", Double.toString(location.getLatitude()));
		}
		
		
		List<String> result=client.callMultiResult("getTournaments", headers);
		for (String row:result) {
			Map<String,String> props=deserializer.deserialize(row, new Tournament(null));
			Tournament item=new Tournament(props);
			ret.add(item);
		}

		// warn with the call stack when called again within a second
		if (lastCalled!=0 && (System.currentTimeMillis()-lastCalled<1000)) {
		
			// This runs only when an earlier call exists and this one ends under 1000 ms after it.
			// With the previous call at 5000 ms and now at 5600 ms, the gap is 600 and a warning
			// is logged; at 6200 ms the gap is 1200 and nothing is logged. The list is returned
			// either way.
			StackTraceElement[] stes = Thread.currentThread().getStackTrace();
			String msg = "";
			for (StackTraceElement ste : stes) {
				msg+=ste.toString()+" ";
			}
			String MYTAG="KiO";
			Log.w(MYTAG, "repetitive calls to getTournaments, "+msg);
		}
		// The timestamp is updated after the request and parsing. A call that throws
		// ConnectivityException leaves the previous timestamp in place.
		lastCalled=System.currentTimeMillis();
		return ret;
	}

	@Override
	public Tournament getTournamentById(int tId) throws ConnectivityException {
		// Uses the same getTournaments function with only an id and no login token, and reads a
		// single result line instead of a list.
		Map<String, String> headers=new HashMap<String, String>();
		headers.put("id", Integer.toString(tId));
		String row=client.callSingleResult("getTournaments", headers);
		Map<String,String> props=deserializer.deserialize(row, new Tournament(null));
		Tournament item=new Tournament(props);
		return item;
	}
	
	@Override
	public List<TableEntry> getTable(int tId)
			throws ConnectivityException {
		List<TableEntry> ret = new ArrayList<TableEntry>();
		Map<String, String> headers=new HashMap<String, String>();
		// The tournament id is sent under the key t.
		headers.put("t", Integer.toString(tId));
		
		List<String> result=client.callMultiResult("table", headers);
		for (String row:result) {
			Map<String,String> props=deserializer.deserialize(row, new TableEntry(null));
			TableEntry item=new TableEntry(props);
			ret.add(item);
		}
		
		return ret;
	}

	@Override
	public List<Match> getTournamentMatches(int tournamentId, boolean myselfFilter) throws ConnectivityException {
		List<Match> ret = new ArrayList<Match>();
		Map<String, String> headers=new HashMap<String, String>();
		headers.put("id", Integer.toString(tournamentId));
		
		// Matches come from getTournament, singular, keyed by id, with no login token.
		List<String> result=client.callMultiResult("getTournament", headers);
		for (String row:result) {
			Map<String,String> props=deserializer.deserialize(row, new Match(null));
			Match item=new Match(props);
			ret.add(item);
		}
		
		return ret;
	}
	
	@Override
	public int registerTeamForTournament(String loginToken, int tId, String deviceId)
			throws ConnectivityException {
		Map<String, String> headers=createLoginTokenOnlyParameters(loginToken);
		headers.put("tournament", Integer.toString(tId));
		// The device id is sent under the key device.
		headers.put("device", deviceId);
		// Registration goes through getSecureClient. The first '|' field of the reply is returned
		// through parseIntSafe with 0 as the second argument.
		String res=getSecureClient().callSingleResult("registerForTournament",headers);
		
		TextUtils.SimpleStringSplitter sss=new TextUtils.SimpleStringSplitter('|');
		sss.setString(res);
		String reason=sss.next();
		return parseIntSafe(reason,0);
	}

	@Override
	public List<League> getLeagues(String loginToken, String country,
			int mode, int limit, int offset) throws ConnectivityException {
		List<League> ret = new ArrayList<League>();
		Map<String, String> headers=createLoginTokenOnlyParameters(loginToken);
		// leagues is always "1" here. mode, limit, offset and country are passed on unchanged.
		headers.put("leagues", "1");
		headers.put("mode", Integer.toString(mode));
		headers.put("limit", Integer.toString(limit));
		headers.put("offset", Integer.toString(offset));
		headers.put("country", country);
		
		List<String> result=client.callMultiResult("getLeagues",headers );
		for (String row:result) {
			Map<String,String> props=deserializer.deserialize(row, new League(null));
			League item=new League(props);
			ret.add(item);
		}
		return ret;
	}
	@Override
	public List<LeagueCup> getMyLeagueCups(String loginToken, int limit,
			int offset) throws ConnectivityException {
		List<LeagueCup> ret = new ArrayList<LeagueCup>();
		Map<String, String> headers=createLoginTokenOnlyParameters(loginToken);
		// Sends a fixed mode 4 plus the login token, with limit and offset passed through.
		headers.put("mode", "4");
		headers.put("limit", Integer.toString(limit));
		headers.put("offset", Integer.toString(offset));
		
		List<String> result=client.callMultiResult("getLeagues",headers );
		for (String row:result) {
			Map<String,String> props=deserializer.deserialize(row, new LeagueCup(null));
			LeagueCup item=new LeagueCup(props);
			ret.add(item);
		}
		return ret;
	}
	
	@Override
	public List<LeagueCup> getLeagueCupsForLeague(long leagueId) throws ConnectivityException {
		List<LeagueCup> ret = new ArrayList<LeagueCup>();
		Map<String, String> headers=new HashMap<String, String>();
		// Sends mode 5 with the league id as id, and no login token.
		headers.put("mode", "5");
		headers.put("id", Long.toString(leagueId));
		List<String> result=client.callMultiResult("getLeagues",headers );
		for (String row:result) {
			Map<String,String> props=deserializer.deserialize(row, new LeagueCup(null));
			LeagueCup item=new LeagueCup(props);
			ret.add(item);
		}
		return ret;
	}

	@Override
	public List<League> getLeagueForLeagueCup(long leagueCupId) throws ConnectivityException {
		List<League> ret = new ArrayList<League>();
		Map<String, String> headers=new HashMap<String, String>();
		// Sends mode 6 with the league cup id as id, and no login token.
		headers.put("mode", "6");
		headers.put("id", Long.toString(leagueCupId));
		List<String> result=client.callMultiResult("getLeagues",headers );
		for (String row:result) {
			Map<String,String> props=deserializer.deserialize(row, new LeagueCup(null));
			League item=new League(props);
			ret.add(item);
		}
		return ret;
	}
	
	@Override
	public List<League> getLeague(String loginToken, int leagueId)
		throws ConnectivityException {
		List<League> ret = new ArrayList<League>();
		Map<String, String> headers=createLoginTokenOnlyParameters(loginToken);
		// No mode parameter is sent here, only the login token and the league id.
		headers.put("id", Integer.toString(leagueId));
		
		List<String> result=client.callMultiResult("getLeagues",headers );
		for (String row:result) {
			Map<String,String> props=deserializer.deserialize(row, new League(null));
			League item=new League(props);
			ret.add(item);
		}
		return ret;
	}
	@Override
	public List<League> getLeague(long teamId) throws ConnectivityException {
		List<League> ret = new ArrayList<League>();
		Map<String, String> headers=new HashMap<String, String>();
		headers.put("team", Long.toString(teamId));
		// Sends mode 3 keyed by team, without a login token.
		headers.put("mode", "3");
		
		List<String> result=client.callMultiResult("getLeagues",headers );
		for (String row:result) {
			Map<String,String> props=deserializer.deserialize(row, new League(null));
			League item=new League(props);
			ret.add(item);
		}
		return ret;
	}
	
	@Override
	public List<Scorer> getScorer(int tournamentId) throws ConnectivityException {
		List<Scorer> ret = new ArrayList<Scorer>();
		Map<String, String> headers=new HashMap<String, String>();
		headers.put("tournament", Integer.toString(tournamentId));
		// max is fixed at 25, and nocache is always "1".
		headers.put("max", "25");
		headers.put("nocache", "1");
		
		List<String> result=client.callMultiResult("scorer",headers );
		for (String row:result) {
			Map<String,String> props=deserializer.deserialize(row, new Scorer(null));
			Scorer item=new Scorer(props);
			ret.add(item);
		}
		return ret;
	}

	@Override
	public List<Tournament> getWonTournaments(int id, int limit, int offset) throws ConnectivityException {
		List<Tournament> ret = new ArrayList<Tournament>();
		Map<String, String> headers=new HashMap<String, String>();
		// Filters getTournaments by winner id, paged by limit and offset, with no login token.
		headers.put("winner", Integer.toString(id));
		headers.put("limit", Integer.toString(limit));
		headers.put("offset", Integer.toString(offset));
		
		List<String> result=client.callMultiResult("getTournaments",headers );
		for (String row:result) {
			Map<String,String> props=deserializer.deserialize(row, new Tournament(null));
			Tournament item=new Tournament(props);
			ret.add(item);
		}
		return ret;
	}

	@Override
	public List<Tournament> getUCTournaments(int limit, int offset) throws ConnectivityException {
		// Each of the four wrappers below turns on exactly one flag of getSpecialTournaments; here
		// the flag is uc.
		return getSpecialTournaments(limit,offset,true,false,false,false);
	}
	@Override
	public List<Tournament> getGCTournaments(int limit, int offset) throws ConnectivityException {
		return getSpecialTournaments(limit,offset,false,true,false,false);
	}
	@Override
	public List<Tournament> getRCTournaments(int limit, int offset) throws ConnectivityException {
		return getSpecialTournaments(limit,offset,false,false,true,false);
	}
	@Override
	public List<Tournament> getCMCTournaments(int limit, int offset) throws ConnectivityException {
		return getSpecialTournaments(limit,offset,false,false,false,true);
	}

	
	@Override
	public List<Tournament> getSpecialTournaments(int limit, int offset, boolean uc, boolean gc,
			boolean rc, boolean cmc) throws ConnectivityException {
		List<Tournament> ret = new ArrayList<Tournament>();
		Map<String, String> headers=new HashMap<String, String>();
		// A flag is sent as "1" only when it is true. False flags are left out rather than sent as
		// "0", unlike the booleans in getTournaments. Several true flags are all sent in one
		// request.
		if (uc) headers.put("uc", "1");
		if (gc) headers.put("gc", "1");
		if (rc) headers.put("rc", "1");
		if (cmc) headers.put("cmc", "1");
		headers.put("limit", Integer.toString(limit));
		headers.put("offset", Integer.toString(offset));
		
		List<String> result=client.callMultiResult("getTournaments",headers );
		for (String row:result) {
			Map<String,String> props=deserializer.deserialize(row, new Tournament(null));
			Tournament item=new Tournament(props);
			ret.add(item);
		}
		return ret;
	}

	@Override
	public List<LeagueDefinition> getLeagueDefinitions() throws ConnectivityException {
		List<LeagueDefinition> ret = new ArrayList<LeagueDefinition>();
		Map<String, String> headers=new HashMap<String, String>();
		
		// The request has no parameters at all.
		List<String> result=client.callMultiResult("leagueDefinitions",headers );
		for (String row:result) {
			Map<String,String> props=deserializer.deserialize(row, new LeagueDefinition(null));
			LeagueDefinition item=new LeagueDefinition(props);
			ret.add(item);
		}
		return ret;
	}
	@Override
	public List<League> getLeagues(String leagueDefinition, int season, int division, int group) throws ConnectivityException {
		List<League> ret = new ArrayList<League>();
		Map<String, String> headers=new HashMap<String, String>();
		// This query sends no login token, and the league definition is passed through as given.
		headers.put("ld", leagueDefinition);
		headers.put("season", Integer.toString(season));
		headers.put("division", Integer.toString(division));
		headers.put("group", Integer.toString(group));
		
		List<String> result=client.callMultiResult("getLeagues",headers );
		for (String row:result) {
			Map<String,String> props=deserializer.deserialize(row, new League(null));
			League item=new League(props);
			ret.add(item);
		}
		return ret;
	}


	@Override
	public Match notifyReady(String loginToken, long tournamentId) throws ConnectivityException {
		Map<String, String> headers=createLoginTokenOnlyParameters(loginToken);
		headers.put("tournament", Long.toString(tournamentId));

		List<String> result=getSecureClient().callMultiResult("notifyReady",headers);
		
		// The call goes through getSecureClient and expects a list. An empty reply gives null;
		// otherwise only the first line becomes the Match, and any further lines are ignored.
		if (result.size()==0) return null;
		Map<String,String> props=deserializer.deserialize(result.get(0), new Match(null));
		return new Match(props);
	}
}
