/*
 * Client for the match-related server calls: friendlies, single matches with events, match
 * histories, upcoming league matches, the ready notification, buddy invites, pairing stats and
 * friendly lounges. Each method builds a String parameter map, often starting from
 * createLoginTokenOnlyParameters. It sends the map by call name through the inherited client or
 * getSecureClient(). Each reply line is deserialized against a prototype built with null, and the
 * resulting map is wrapped in a new model object. Status-style replies are read from their first
 * pipe-separated field with parseIntSafe, using 0 as the fallback. get and the three getHistory
 * variants are synchronized on the instance.
 */
package de.elvevio.android.kickitout.webservice;

import android.text.TextUtils;
import android.util.Log;

import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.game.MyTeamHolder;
import de.elvevio.android.kickitout.model.FriendlyLounge;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.model.MatchEvent;
import de.elvevio.android.kickitout.model.MatchPairingStats;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MatchCsvWebservice extends BaseCsvWebservice implements IMatchWebservice {
    /**
     * Created when the class loads, so getInstance returns this object from the first call on.
     */
    private static MatchCsvWebservice instance = new MatchCsvWebservice();

    public static MatchCsvWebservice getInstance() {
        return instance;
    }

    /**
     * homeMatch is sent shifted by one as lounge, so 0 becomes 1 and 1 becomes 2. Teams keep the
     * reply's line order, and an empty reply gives an empty list.
     */
    public List<Team> getFriendlies(String loginToken, int maxLevel, int homeMatch, String country) throws ConnectivityException
    {
        List<Team> teams = new ArrayList<Team>();
        Map<String, String> map = createLoginTokenOnlyParameters(loginToken);
        map.put("level", "0");
        map.put("lounge", String.valueOf(homeMatch + 1));
        map.put("country", country);
        List<String> res;

        res = client.callMultiResult("getFriendlies", map);

        for (String s : res) {
            // A Team built with null serves as the deserialization template, and the map it yields
            // builds the Team that is kept.
            Map<String, String> teamMap = deserializer.deserialize(s, new Team(null));
            Team team = new Team(teamMap);
            teams.add(team);
        }

        return teams;
    }

    public Integer offerFriendly(String loginToken, int homeMatch, String country) throws ConnectivityException
    {
        Map<String, String> map = createLoginTokenOnlyParameters(loginToken);
        map.put("lounge", String.valueOf(homeMatch + 1));
        map.put("country", country);
        String s = client.callSingleResult("offerFriendly", map);

        // A reply starting with error returns 0, the same fallback passed to parseIntSafe below,
        // so callers get 0 for both cases.
        if (s.startsWith("error")) {
            return 0;
        }

        // Only the field before the first pipe is read, so a reply of 42|x is parsed from 42
        // alone.
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
        splitter.setString(s);

        String firstVal = splitter.next();
        return parseIntSafe(firstVal, 0);
    }

    public Match registerForFriendly(String loginToken, int id, long buddyTeam) throws ConnectivityException
    {
        Map<String, String> map = createLoginTokenOnlyParameters(loginToken);
        map.put("id", String.valueOf(id));
        map.put("buddy", Long.toString(buddyTeam));

        List<String> res = client.callMultiResult("registerForFriendly", map);

        // only the first line is evaluated
        for (String m : res) {
            // A first line starting with gone or error yields null, as does an empty reply.
            if (m.startsWith("gone") || m.startsWith("error")) {
                return null;
            }

            Map<String, String> matchMap = deserializer.deserialize(m, new Match(null));
            return new Match(matchMap);
        }

        return null;
    }

    /**
     * Sends only the id, plus events=1 when useEvents is set, and no login token. Being
     * synchronized, it runs one at a time with the getHistory calls on the same instance.
     */
    public synchronized Match get(long id, boolean useEvents, boolean half) throws ConnectivityException {
        Match m;

        Map<String, String> map = new HashMap<>();
        map.put("id", Long.toString(id));

        if (useEvents) {
            map.put("events", "1");
        }

        List<String> res = client.callMultiResult("getFriendly", map);
        List<MatchEvent> k = new ArrayList<>();

        // An empty reply yields null rather than a Match.
        if (res.size() == 0) {
            return null;
        }

        // First line holds the match, the following lines its events
        String s = res.get(0);
        Map<String, String> matchMap = deserializer.deserialize(s, new Match(null));
        m = new Match(matchMap);

        // With useEvents, a three-line reply becomes a Match holding two events. Without it, lines
        // after the first are ignored.
        if (useEvents == true) {
            m.setEvents(new ArrayList<MatchEvent>());

            for (int l = 1; l < res.size(); l++) {
                String event = res.get(l);
                Map<String, String> eventMap = deserializer.deserialize(event, new MatchEvent(null));
                MatchEvent e = new MatchEvent(eventMap);
                m.getEvents().add(e);
            }
        }

        return m;
    }



    /**
     * home is always 0 here, while getHomeMatchHistory sends home=1 to the same matchHistory call.
     */
    public synchronized List<Match> getHistory(String loginToken, int count) throws ConnectivityException {
        List<Match> matches = new ArrayList<Match>();
        Map<String, String> map = createLoginTokenOnlyParameters(loginToken);
        map.put("count", Integer.toString(count));
        map.put("home", "0");
        List<String> res = client.callMultiResult("matchHistory", map);

        for (String s : res) {
            Map<String, String> matchMap = deserializer.deserialize(s, new Match(null));
            Match match = new Match(matchMap);
            matches.add(match);
        }

        return matches;
    }

    public synchronized List<Match> getHistory(long team, int count, Boolean selfAwayHome, String mode) throws ConnectivityException {
        List<Match> matches = new ArrayList<Match>();
        Map<String, String> map = new HashMap<String, String>();
        map.put("count", Integer.toString(count));
        map.put("team", Long.toString(team));
        map.put("mode", mode);
        // null or Boolean.FALSE sends home=0; any other value sends 1.
        map.put("home", selfAwayHome == null || selfAwayHome == Boolean.FALSE ? "0" : "1");
        List<String> res = client.callMultiResult("matchHistory", map);

        for (String s : res) {
            Map<String, String> matchMap = deserializer.deserialize(s, new Match(null));
            Match match = new Match(matchMap);
            matches.add(match);
        }

        return matches;
    }

    /**
     * Sends team, opponent and count only, with no home, mode or login token.
     */
    public synchronized List<Match> getHistoryAgainst(long team1, long team2, int count) throws ConnectivityException {
        List<Match> matches = new ArrayList<Match>();
        Map<String, String> map = new HashMap<String, String>();
        map.put("count", Integer.toString(count));
        map.put("team", Long.toString(team1));
        map.put("opponent", Long.toString(team2));

        List<String> res = client.callMultiResult("matchHistory", map);

        for (String s : res) {
            Map<String, String> matchMap = deserializer.deserialize(s, new Match(null));
            Match match = new Match(matchMap);
            matches.add(match);
        }

        return matches;
    }

    public List<Match> getHomeMatchHistory(String loginToken, int count) throws ConnectivityException {
        List<Match> matches = new ArrayList<Match>();
        Map<String, String> map = createLoginTokenOnlyParameters(loginToken);
        map.put("count", Integer.toString(count));
        map.put("home", "1");
        List<String> res = client.callMultiResult("matchHistory", map);

        for (String s : res) {
            Map<String, String> matchMap = deserializer.deserialize(s, new Match(null));
            Match match = new Match(matchMap);
            matches.add(match);
        }

        return matches;
    }

    /**
     * Same per-line parsing as the histories, sent as nextLeagueMatch with a max limit.
     */
    public List<Match> getNextLeagueMatches(String loginToken, int max) throws ConnectivityException {
        List<Match> matches = new ArrayList<Match>();
        Map<String, String> map = createLoginTokenOnlyParameters(loginToken);
        map.put("max", Integer.toString(max));

        List<String> res = client.callMultiResult("nextLeagueMatch", map);

        for (String s : res) {
            Map<String, String> matchMap = deserializer.deserialize(s, new Match(null));
            Match match = new Match(matchMap);
            matches.add(match);
        }

        return matches;
    }

    /**
     * Goes through the secure client and sends half as flags 1 or 0. Only the first reply line
     * becomes a Match, and an empty reply yields null.
     */
    public Match notifyReady(String loginToken, long id, boolean half) throws ConnectivityException {
        Match m;

        Map map = createLoginTokenOnlyParameters(loginToken);
        map.put("id",Long.toString(id));
        map.put("flags", half ? "1" : "0");
        List<String> res = getSecureClient().callMultiResult("notifyReady", map);
        List<MatchEvent> k = new ArrayList<>();

        if (res.size() == 0) {
            return null;
        }

        // First line holds the match
        String s = res.get(0);
        Map<String, String> matchMap = deserializer.deserialize(s, new Match(null));
        m = new Match(matchMap);

        return m;
    }

    /**
     * Sends the opponent id under key t over the secure client. The reply's first pipe field is
     * parsed, with 0 as the fallback.
     */
    public int inviteBuddy(String loginToken, long opponentId) throws ConnectivityException {
        Map<String, String> map = createLoginTokenOnlyParameters(loginToken);
        map.put("t", Long.toString(opponentId));

        String s = getSecureClient().callSingleResult("invite", map);

        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
        splitter.setString(s);

        String firstVal = splitter.next();
        return parseIntSafe(firstVal, 0);
    }

    /**
     * The int ids are widened to long before formatting. The single reply line is deserialized
     * without an error-prefix check.
     */
    public MatchPairingStats getPairingStats(int team1, int team2) throws ConnectivityException
    {
        Map<String, String> map = new HashMap<>();
        map.put("t1",Long.toString(team1));
        map.put("t2",Long.toString(team2));

        String res = client.callSingleResult("stats", map);
        Map<String, String> statsMap = deserializer.deserialize(res, new MatchPairingStats(null));
        return new MatchPairingStats(statsMap);
    }

    public List<FriendlyLounge> getFriendlyLounges() throws ConnectivityException {
        HashMap map = new HashMap();
        // Sends an empty parameter map, so no login token goes with it.
        List<String> res = client.callMultiResult("lounges", map);
        List<FriendlyLounge> lounges = new ArrayList<FriendlyLounge>();

        for (String s : res) {
            Map<String, String> loungeMap = deserializer.deserialize(s, new FriendlyLounge(null));
            FriendlyLounge l = new FriendlyLounge(loungeMap);
            lounges.add(l);
        }

        // Sorts ascending by maxQ, so lounges with maxQ 50, 20 and 80 come back as 20, 50, 80. The
        // subtraction orders correctly while the difference fits in an int.
        Collections.sort(lounges, new Comparator<FriendlyLounge>() {
            @Override
            public int compare(FriendlyLounge friendlyLounge, FriendlyLounge friendlyLounge2) {
                return friendlyLounge.getInt("maxQ") - friendlyLounge2.getInt("maxQ");
            }
        });

        return lounges;
    }

    /**
     * Takes the token from LoginTokenProvider and the country from the cached team rather than
     * from parameters, so a cached team must be set before calling.
     */
    public int offerLoungeFriendly(FriendlyLounge lounge, Boolean home, int quality, int prestige) throws ConnectivityException {
        Log.d("KiO", "placing lounge offer for lounge: " + lounge.get("name"));
        Map<String, String> map = createLoginTokenOnlyParameters(LoginTokenProvider.get());
        map.put("offer", "1");

        // A null home leaves the key out entirely; false sends 0 and true sends 1.
        if (home != null) {
            map.put("home", home == false ? "0" : "1");
        }

        // Lounge limits, policy, bot type, cost and reward are copied from the lounge map, partly
        // under other keys, for example countryPolicy goes out as cp.
        map.put("minQ", lounge.get("minQ"));
        map.put("maxQ", lounge.get("maxQ"));
        map.put("minPrestige", lounge.get("minPrestige"));
        map.put("maxPrestige", lounge.get("maxPrestige"));
        map.put("cp", lounge.get("countryPolicy"));
        map.put("q", Integer.toString(quality));
        map.put("lounge", lounge.get("name"));
        map.put("botType", lounge.get("botType"));
        map.put("prestige", Integer.toString(prestige));
        map.put("country", MyTeamHolder.getInstance().getCachedTeam().getCountryCode());
        map.put("cost", lounge.get("cost"));
        map.put("reward", lounge.get("reward"));

        String s = getSecureClient().callSingleResult("placeFriendlyOffer", map);

        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
        splitter.setString(s);

        String firstVal = splitter.next();
        return parseIntSafe(firstVal, 0);
    }
}
