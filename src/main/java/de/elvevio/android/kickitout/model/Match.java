/*
 * Wraps one match row as a string map, caching its id and round at construction and holding a
 * separately set list of MatchEvent objects. Getters that find a field missing fall back to the
 * events (tactics, analysis, strengths) or to defaults, and doCountdown ticks the countdown stored
 * in the map. Ordering is by round and then newest id; equality uses id plus played state.
 */
package de.elvevio.android.kickitout.model;

import android.text.TextUtils;

import de.elvevio.android.kickitout.webservice.CsvDeserializable;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Match extends MapStoredEntity implements Serializable,
		CsvDeserializable, Comparable<Match> {

	public static final int MATCHTIME_UNKNOWN = 999;
	public static final String[] KEYS = { "id", "team1id", "team2id", "goals1",
			"goals2", "halftime1", "halftime2", "extratime", "penalties",
			"round", "countdown", "playeddate", "team1ready", "team2ready",
			"league", "matchType", "visitors", "tactics1", "tactics2",
			"analysis" };
	private List<MatchEvent> events = null;

	/**
	 * id and round are read once from the map, so later edits to those fields do not affect getId,
	 * getRound, compareTo or hashCode.
	 */
	private int id = 0;
	private int round = 0;

	public Match(Map<String, String> map) {
		super(map);
		if (map != null) {
			this.id = getInt("id");
			round = getInt("round");
		}
	}

	@Override
	public String[] getSerializationKeys() {
		return KEYS;
	}

	public String getMatchType() {
		return get("matchType");
	}

	public int getCountdownSeconds() {
		if (get("countdown") == null)
			return MATCHTIME_UNKNOWN;
		return getInt("countdown");
	}

	/**
	 * Subtracts one second and stops at 0; with no stored countdown it starts from
	 * MATCHTIME_UNKNOWN and writes "998".
	 */
	public void doCountdown() {
		int countdown = getCountdownSeconds();
		if (countdown > 0) {
			countdown -= 1;
		}
		getMap().put("countdown", Integer.toString(countdown));

	}

	public int getTeam1Id() {
		// Both a missing field and the literal text "null" give 0.
		if (get("team1id") == null || "null".equals(get("team1id"))) {
			return 0;
		} else
			return Integer.parseInt(get("team1id"));
	}

	public int getTeam2Id() {
		if (get("team2id") == null || "null".equals(get("team2id"))) {
			return 0;
		} else
			return Integer.parseInt(get("team2id"));
	}

	public int getGoals1() {
		return Integer.parseInt(get("goals1"));
	}

	public int getGoals2() {
		return Integer.parseInt(get("goals2"));
	}

	/**
	 * Concatenates the raw fields, so goals 2:1 and halftime 1:0 give "2:1 (1:0)"; a missing field
	 * appears as "null".
	 */
	public String getResult() {
		return new StringBuilder().append(get("goals1")).append(":")
				.append(get("goals2")).append(" (").append(get("halftime1"))
				.append(":").append(get("halftime2")).append(")").toString();
	}

	public boolean isPlayed() {
		return getPlayedDate() != null;
	}

	public int getId() {
		return id;
	}

	public Date getPlayedDate() {
		// "0", the text "null" and a missing field all mean not played; any other value is parsed
		// as epoch milliseconds.
		if ("0".equals(get("playeddate")) || "null".equals(get("playeddate"))
				|| get("playeddate") == null) {
			return null;
		}
		return new Date(Long.parseLong(get("playeddate")));
	}

	public List<MatchEvent> getEvents() {
		return events;
	}

	public void setEvents(List<MatchEvent> events) {
		this.events = events;
	}

	public boolean isTeam1Ready() {
		return "1".equals(get("team1ready"));
	}

	public boolean isTeam2Ready() {
		return "1".equals(get("team2ready"));
	}

	public boolean isLeague() {
		return "1".equals(get("league"));
	}

	public int getRound() {
		return round;
	}

	/**
	 * Sorts ascending by round, then descending by id: in the same round, this id 12 against other
	 * id 10 gives 10 - 12 = -2, so 12 comes first.
	 */
	@Override
	public int compareTo(Match other) {
		int roundDiff = getRound() - other.getRound();
		if (roundDiff != 0) {
			return roundDiff;
		}
		return other.getId() - getId();
	}

	public int getVisitors() {
		return getInt("visitors");
	}

	/**
	 * A stored tactics1 field takes priority; otherwise it uses the text before the first comma of
	 * the first TACTICS event, and "" when neither exists.
	 */
	public String getTactics1() {
		if (get("tactics1") != null) {
			return get("tactics1");
		}
		if (getEvents() != null) {
			for (MatchEvent event : getEvents()) {
				if ("TACTICS".equals(event.get("Type"))) {
					return event.getText().split(",")[0];
				}
			}
		}
		return "";

	}

	/**
	 * Uses the same fallback as getTactics1, but takes the second comma-separated part of the
	 * TACTICS event text.
	 */
	public String getTactics2() {
		if (get("tactics2") != null) {
			return get("tactics2");
		}
		if (getEvents() != null) {
			for (MatchEvent event : getEvents()) {
				if ("TACTICS".equals(event.get("Type"))) {
					return event.getText().split(",")[1];
				}
			}
		}
		return "";

	}

	public String getAnalysis() {
		if (get("analysis") != null) {
			return get("analysis");
		}
		if (getEvents() != null) {
			for (MatchEvent event : getEvents()) {
				if ("ANALYSIS".equals(event.get("Type"))) {
					return event.getText();
				}
			}
		}
		return "";

	}

	public boolean isFriendly() {
		return !isLeague() && getRound() == 0;
	}

	/**
	 * Returns the first coach action event whose target is not the given team, or null when events
	 * are unset or none match.
	 */
	public MatchEvent getOpponentCoachAction(Team myTeam) {
		if (events == null)
			return null;
		for (MatchEvent me : events) {
			if (me.isCoachAction() && me.getTargetId() != myTeam.getId()) {
				return me;
			}
		}
		return null;
	}

	/**
	 * Reads the first qualities event, whose text is split on ':' as team1:team2, so "75:68" gives
	 * 75 here and 68 from getTeam2Strength.
	 */
	public int getTeam1Strength() {
		if (events == null)
			return 0;
		for (MatchEvent me : events) {
			if (!me.isQualities())
				continue;
			TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
			splitter.setString(me.getText());
			int team1 = Integer.parseInt(splitter.next());
			int team2 = Integer.parseInt(splitter.next());
			return team1;
		}
		return 0;
	}

	public int getTeam2Strength() {
		if (events == null)
			return 0;
		for (MatchEvent me : events) {
			if (!me.isQualities())
				continue;
			TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
			splitter.setString(me.getText());
			int team1 = Integer.parseInt(splitter.next());
			int team2 = Integer.parseInt(splitter.next());
			return team2;
		}
		return 0;
	}

	@Override
	public String toString() {

		return "M" + getId();
	}

	@Override
	public boolean equals(Object obj) {

		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;

		Match match = (Match) obj;
		// The same id is not enough: a played match is unequal to an unplayed copy with that id,
		// while hashCode still uses the id alone.
		if (match.getId() != getId() || match.isPlayed() != isPlayed()) {

			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		return getId();
	}

	public static boolean equals(Match m1, Match m2) {
		if (m1 == null && m2 == null)
			return true;
		if (m1 == null)
			return m2.equals(m1);
		if (m2 == null)
			return m1.equals(m2);
		return m1.equals(m2);
	}

	public Map<String, String> getMap() {
		return m;
	}

	public boolean hasSurpriseOrSensation() {
		if (events == null)
			return false;
		for (MatchEvent me : events) {
			if (me.isAnalysis()) {
				if (me.getText().contains("SURPRISE")
						|| me.getText().contains("SENSATION"))
					return true;
			}
		}
		return false;
	}

	/**
	 * Compares the parsed goals, so 3:1 gives the team1 id and a draw gives 0; both goal fields
	 * must be numeric.
	 */
	public int getWinnerTeamId() {
		if (getGoals1() > getGoals2())
			return getTeam1Id();
		else if (getGoals1() < getGoals2())
			return getTeam2Id();
		else
			return 0;
	}

}
