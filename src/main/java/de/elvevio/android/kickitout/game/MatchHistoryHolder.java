/*
 * Keeps the team's match history in static state shared by the whole app, newest match first and
 * capped at 100 entries. get reloads the whole list from the match webservice when it was never
 * loaded or is older than twenty minutes. addMatch appends loaded history, while insertMatch puts
 * a new match at the front. The count methods walk the newest entries up to a limit and read the
 * list directly, so it must have been created by get or an add first. calcStats aggregates win,
 * tie and loss counters per tactics pairing into a map.
 */
package de.elvevio.android.kickitout.game;

import android.text.TextUtils;
import android.util.Log;

import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.kickitout.webservice.MatchCsvWebservice;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** keeps the matches */
public class MatchHistoryHolder {
    
    private static final String LOG_TAG = "MatchHistory";
    
    /**
     * Cap on kept matches, enforced after each add or insert.
     */
    public static final int MAX_SIZE = 100;
    
    private static List<Match> matches; // sorted by latest at first position
    /**
     * Set only after a successful load, so a failed fetch is retried on the next get.
     */
    private static long lastUpdate; // timestamp of last update
    private static final int UPDATE_INTERVAL_SEC = 20 * 60; // 20 minutes

    public static synchronized void addMatch(Match match) {
        if (matches == null) {
            // Created lazily so a match can be added before the history was ever loaded. A later
            // get still reloads, because lastUpdate is 0, and that reload replaces the list.
            matches =  Collections.synchronizedList(new ArrayList<Match>(MAX_SIZE));
        }
        // Duplicates are detected with Match.equals, and an equal match is ignored.
        if (matches.contains(match)) {
            return;
        }
        matches.add(match);
        if (matches.size() > MAX_SIZE) {
            // Drops the last entry. Since add appends, once the list holds 100 the newly appended
            // match is the one removed.
            matches.remove(matches.size()-1);
        }
    }
    public static synchronized void insertMatch(Match match) {
        if (matches == null) {
            matches =  Collections.synchronizedList(new ArrayList<Match>(MAX_SIZE));
        }
        if (matches.contains(match)) {
            return;
        }
        // Front insertion keeps the newest-first order; when the list is over the cap, the oldest
        // (last) entry is removed.
        matches.add(0,match);
        if (matches.size() > MAX_SIZE) {
            matches.remove(matches.size()-1);
        }
    }    

    public static synchronized List<Match> get() {
        // 20*60*1000 = 1,200,000 ms. A reload is due once that much time has passed since the last
        // successful load.
        if (matches == null
                || (lastUpdate + UPDATE_INTERVAL_SEC * 1000) < System
                        .currentTimeMillis()) {
            loadMatches();
        }
        // Returns the live shared list, not a copy.
        return matches;
    }

    /**
     * Returns a copy of up to max newest matches, e.g. max 5 on 3 matches gives all 3. An unloaded
     * or empty history gives an immutable empty list, and this method never triggers a load.
     */
    public static List<Match> getMax(int max) {
        if (matches == null || matches.isEmpty()) {
            return Collections.emptyList();
        }
        return new ArrayList<Match>(matches.subList(0,
                Math.min(max, matches.size())));

    }

    private static void loadMatches() {
        // The list is replaced before fetching, so a failed fetch leaves an empty history.
        matches = Collections.synchronizedList( new ArrayList<Match>(MAX_SIZE));
        try {
            Log.d("KiO", "fetching match history...");
            // Requests 100 matches. Each passes through addMatch, so duplicates are skipped and
            // the cap applies.
            addMatches(MatchCsvWebservice.getInstance().getHistory(
                    LoginTokenProvider.get(), 100));
            Log.d("KiO", "now having "+matches.size()+" matches in history");
            
            lastUpdate = System.currentTimeMillis();
        } catch (ConnectivityException e) {
            Log.d("KiO", "could not fetch match history: "+e.getLocalizedMessage());
        }
    }

    private static void addMatches(List<Match> result) {
        for (Match m : result) {
            addMatch(m);
        }

    }
    
    /**
     * Counts wins for teamId among the first max matches, whether the team is team1 or team2; ties
     * count for neither side. The limit check follows the increment, so max of 0 or less still
     * looks at the first match.
     */
    public static int countWonMatches(int max, int teamId) {
        int won = 0;
        int i = 0;
        for (Match match: matches) {
            if (match.getTeam1Id()==teamId && match.getGoals1() > match.getGoals2()) {
                won++;
            }
            if (match.getTeam2Id()==teamId && match.getGoals2() > match.getGoals1()) {
                won++;
            }

            i++;
            if (i >= max) {
                break;
            }
        }
        return won;
    }
    /**
     * Same walk as countWonMatches, counting the matches teamId lost.
     */
    public static int countLostMatches(int max, int teamId) {
        int won = 0;
        int i = 0;
        for (Match match: matches) {
            if (match.getTeam1Id()==teamId && match.getGoals1() < match.getGoals2()) {
                won++;
            }
            if (match.getTeam2Id()==teamId && match.getGoals2() < match.getGoals1()) {
                won++;
            }

            i++;
            if (i >= max) {
                break;
            }
        }
        return won;
    }
    /**
     * Sums the goals teamId scored over the first max matches: goals1 when it is team1, goals2
     * when it is team2.
     */
    public static int countGoals(int max, int teamId) {
        int goals = 0;
        int i = 0;
        for (Match match: matches) {
            if (match.getTeam1Id()==teamId) {
                goals+=match.getGoals1();
            }
            if (match.getTeam2Id()==teamId) {
                goals+=match.getGoals2();
            }

            i++;
            if (i >= max) {
                break;
            }
        }
        return goals;
    }
    /**
     * Sums the goals conceded, i.e. the opponent's goals in each of the first max matches.
     */
    public static int countTaken(int max, int teamId) {
        int goals = 0;
        int i = 0;
        for (Match match: matches) {
            if (match.getTeam1Id()==teamId) {
                goals+=match.getGoals2();
            }
            if (match.getTeam2Id()==teamId) {
                goals+=match.getGoals1();
            }

            i++;
            if (i >= max) {
                break;
            }
        }
        return goals;
    }
    public static int getSize(int max) {
        if (matches == null) {
            return 0;
        }
        
        // Smaller of the history size and max.
        return (matches.size() < max) ? matches.size() : max; 
    }
    /**
     * Aggregates over the whole history and ignores any limit. Counters that never occurred are
     * absent from the map rather than 0, so callers must handle null lookups. An unloaded history
     * gives an immutable empty map.
     */
    public static Map<String, Integer> calcStats(int teamId) {
        if (matches == null) {
            return Collections.emptyMap();
        }

        Map<String, Integer> res = new HashMap<String, Integer>();
        for (Match m: matches) {
            addMatchStats(res, m, teamId);
        }
        Log.d(LOG_TAG, "stats over  "+res.get("matches")+" matches");
        return res;
    }
    protected static void incStats(Map<String, Integer> res, String which) {
        incStats(res, which, 1);
        
    }
    /**
     * A missing key starts at mult; otherwise mult is added, e.g. goals of 2 and then 3 give 5. A
     * mult of 0 still creates the key with value 0.
     */
    protected static void incStats(Map<String, Integer> res, String which, int mult) {
        if (res.get(which) == null) {
            res.put(which, mult);
        } else {
            res.put(which, res.get(which)+mult);
        }
        
    }
    protected static void addMatchStats(Map<String, Integer> res, Match m, long kioTeamId) {
        String analysis = m.getAnalysis();
        String tactics1 = m.getTactics1();
        String tactics2 = m.getTactics2();
        // Matches without analysis text are left out of every counter.
        if (TextUtils.isEmpty(analysis)) {
            return;
        }
        // Counted before the team check, so a match where teamId plays on neither side still adds
        // to "matches" but to nothing else.
        incStats(res, "matches");
        if (m.getTeam1Id()==kioTeamId) {
            incStats(res, "goals", m.getGoals1());
            incStats(res, "goals_taken", m.getGoals2());
            // The key is own tactics, then opponent tactics, then the outcome: own tactics A
            // against B gives keys like A_B_won.
            String key = m.getTactics1()+"_"+m.getTactics2()+"_";
            if (m.getGoals1() > m.getGoals2()) { // we won
                incStats(res, "matches_won");
                incStats(res, key+"won");
                // SURPRISE and SENSATION are substring checks, so one analysis can raise both
                // counters.
                if (analysis.contains("SURPRISE")) {
                    incStats(res, "surprises_won");
                }
                if (analysis.contains("SENSATION")) {
                    incStats(res, "sensations_won");
                }
            }
            if (m.getGoals1() == m.getGoals2()) { // tie
                incStats(res, "matches_tied");
                incStats(res, key+"tied");
                if (analysis.contains("SURPRISE")) {
                    incStats(res, "surprises_tied");
                }
                if (analysis.contains("SENSATION")) {
                    incStats(res, "sensations_tied");
                }
            }
            if (m.getGoals1() < m.getGoals2()) { // we lost
                incStats(res, "matches_lost");
                incStats(res, key+"lost");
                if (analysis.contains("SURPRISE")) {
                    incStats(res, "surprises_lost");
                }
                if (analysis.contains("SENSATION")) {
                    incStats(res, "sensations_lost");
                }
            }
            
        } else if (m.getTeam2Id()==kioTeamId) {
            incStats(res, "goals", m.getGoals2());
            incStats(res, "goals_taken", m.getGoals1());
            // Mirrors the team1 case with team2 as the own side, so the key order and the win/loss
            // tests swap. For example, a 1:3 result counts as won, with goals 3 and goals_taken 1.
            String key = m.getTactics2()+"_"+m.getTactics1()+"_";
            if (m.getGoals1() > m.getGoals2()) { // we lost
                incStats(res, "matches_lost");
                incStats(res, key+"lost");
                if (analysis.contains("SURPRISE")) {
                    incStats(res, "surprises_lost");
                }
                if (analysis.contains("SENSATION")) {
                    incStats(res, "sensations_lost");
                }
            }
            if (m.getGoals1() == m.getGoals2()) { // tie
                incStats(res, "matches_tied");
                incStats(res, key+"tied");
                if (analysis.contains("SURPRISE")) {
                    incStats(res, "surprises_tied");
                }
                if (analysis.contains("SENSATION")) {
                    incStats(res, "sensations_tied");
                }
            }
            if (m.getGoals1() < m.getGoals2()) { // we won
                incStats(res, "matches_won");
                incStats(res, key+"won");
                if (analysis.contains("SURPRISE")) {
                    incStats(res, "surprises_won");
                }
                if (analysis.contains("SENSATION")) {
                    incStats(res, "sensations_won");
                }
            }
        }
        
    }

}
