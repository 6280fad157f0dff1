// Stand-in of the game server's functions for match jobs: friendlies, before the match, the match result (in-memory); not the real game server.
package stubs.gameserver;

import static stubs.gameserver.Functions.or;
import static stubs.gameserver.Functions.v;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import stubs.gameserver.GameServer.Team;

/** Friendlies are paired in lounges (or by a buddy's invitation); a match is played when both sides are ready. */
public final class MatchFunctions {
	static final String[] EVENT_KEYS = { "id", "minute", "type", "sourceId", "targetId", "text" };
	/** name, minQ, maxQ, minPrestige, maxPrestige, countryPolicy, maxWait (s), cost, botType, reward, onlyHome, onlyAway */
	static final String[][] LOUNGES = { { "1", "0", "40", "0", "1000", "0", "60", "0", "bot", "0", "0", "0" },
			{ "2", "0", "100", "0", "100000", "0", "10", "0", "", "500", "0", "0" },
			{ "3", "60", "100", "500", "100000", "0", "60", "1000", "", "5000", "0", "0" } };
	static final String[] COACH_INTERVIEW = { "interview_add_prestige", "prestige", "interview_add_morale", "morale" };

	private static GameServer s;
	private static Functions f;
	/** Waiting lounge offers by team id: lounge name, home ("1", "0" or "" for either side), since (ms). */
	static final Map<Integer, String[]> offers = new LinkedHashMap<>();
	/** Buddy invitations: invited team id by inviting team id. */
	static final Map<Integer, Integer> invitations = new HashMap<>();
	static final Map<String, List<Map<String, String>>> events = new HashMap<>();
	static final Map<String, Integer> bots = new HashMap<>();
	static int nextMatchId = 70001;
	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "gameserver-lounges");
		t.setDaemon(true);
		return t;
	});

	private MatchFunctions() {
	}

	static void register(GameServer s, Functions f, Map<String, Function<Map<String, String>, String>> byName) {
		MatchFunctions.s = s;
		MatchFunctions.f = f;
		byName.put("lounges", p -> lounges());
		byName.put("placeFriendlyOffer", MatchFunctions::placeFriendlyOffer);
		byName.put("invite", MatchFunctions::invite);
		byName.put("registerForFriendly", MatchFunctions::registerForFriendly);
		byName.put("getFriendly", MatchFunctions::getFriendly);
		byName.put("notifyReady", MatchFunctions::notifyReady);
		byName.put("stats", MatchFunctions::stats);
		f.activators.put("Slotmachine", MatchFunctions::slotmachine);
		f.activators.put("Coach", MatchFunctions::coachInterview);
	}

	static String lounges() {
		List<String> out = new ArrayList<>();
		long now = System.currentTimeMillis();
		for (String[] l : LOUNGES) {
			int[] count = new int[2];
			long[] wait = new long[2];
			for (String[] o : offers.values())
				if (o[0].equals(l[0]))
					for (int side = 0; side < 2; side++)
						if (!o[1].equals(side == 0 ? "0" : "1")) {
							count[side]++;
							wait[side] = Math.max(wait[side], (now - Long.parseLong(o[2])) / 1000);
						}
			out.add(String.join("|", l[0], l[1], l[2], l[3], l[4], l[5], "" + count[0], "" + wait[0], "" + count[1],
					"" + wait[1], l[6], l[7], l[8], l[9], l[10], l[11]) + "|");
		}
		return Functions.lines(out);
	}

	static String[] lounge(String name) {
		for (String[] l : LOUNGES)
			if (l[0].equals(name))
				return l;
		return null;
	}

	/** Pairs with a waiting offer for the other side, else with the lounge's bot, else waits up to maxWait. */
	static String placeFriendlyOffer(Map<String, String> p) {
		Team t = s.team(p);
		String[] l = lounge(v(p, "lounge"));
		if (t == null || l == null || hasOpenMatch(t.id()))
			return "0";
		f.teamRow(t, GameServer.TEAM_KEYS);
		int q = Integer.parseInt(t.f.get("q")), prestige = Integer.parseInt(t.f.get("prestige"));
		if (q < Integer.parseInt(l[1]) || q > Integer.parseInt(l[2]) || prestige < Integer.parseInt(l[3])
				|| prestige > Integer.parseInt(l[4]) || Long.parseLong(t.f.get("cash")) < Long.parseLong(l[7]))
			return "0";
		String home = v(p, "home");
		offers.remove(t.id());
		for (Map.Entry<Integer, String[]> o : offers.entrySet())
			if (o.getValue()[0].equals(l[0]) && (home.isEmpty() || !home.equals(o.getValue()[1]))) {
				offers.remove(o.getKey());
				boolean otherHome = "1".equals(o.getValue()[1]) || o.getValue()[1].isEmpty() && !"1".equals(home);
				Team other = s.teamsById.get(o.getKey());
				return match(otherHome ? other : t, otherHome ? t : other, l).get("id");
			}
		if (!l[8].isEmpty()) {
			Team bot = bot(l[8] + l[0] + " " + t.id());
			return match("0".equals(home) ? bot : t, "0".equals(home) ? t : bot, l).get("id");
		}
		offers.put(t.id(), new String[] { l[0], home, Long.toString(System.currentTimeMillis()) });
		int id = t.id();
		timer.schedule(() -> {
			synchronized (s) {
				if (offers.remove(id) != null)
					s.addMessage(t, "NO_FRIENDLY_OPPONENT", "", 0, true, "");
			}
		}, Long.parseLong(l[6]), TimeUnit.SECONDS);
		return "1";
	}

	/** A computer-run team (ai=1), registered once per bot type, lounge and opponent. */
	static Team bot(String type) {
		Integer id = bots.get(type);
		if (id == null) {
			Map<String, String> p = new HashMap<>();
			p.put("teamName", f.freeName("Robo " + type.substring(0, type.indexOf(' '))));
			Team b = s.teamsByToken.get(f.register(p));
			b.f.put("ai", "1");
			bots.put(type, id = b.id());
		}
		return s.teamsById.get(id);
	}

	static boolean ai(Team t) {
		return "1".equals(t.f.get("ai"));
	}

	static boolean hasOpenMatch(int team) {
		for (Map<String, String> m : s.matches)
			if (Functions.plays(m, team) && !Functions.played(m))
				return true;
		return false;
	}

	/** A friendly of home against away; bots are ready at once; both human sides hear of it. */
	static Map<String, String> match(Team home, Team away, String[] l) {
		Map<String, String> m = new HashMap<>();
		String[] values = { "id", Integer.toString(nextMatchId++), "team1id", home.f.get("id"), "team2id", away.f.get("id"),
				"goals1", "0", "goals2", "0", "halftime1", "0", "halftime2", "0", "extratime", "0", "penalties", "0",
				"round", "0", "countdown", "120", "playeddate", "0", "team1ready", ai(home) ? "1" : "0",
				"team2ready", ai(away) ? "1" : "0", "league", "0", "matchType", "F", "visitors", "0",
				"tactics1", home.f.get("tactics"), "tactics2", away.f.get("tactics"), "analysis", "",
				"reward", l == null ? "0" : l[9] };
		for (int i = 0; i < values.length; i += 2)
			m.put(values[i], values[i + 1]);
		s.matches.add(m);
		m.put("kickoff", Long.toString(System.currentTimeMillis() + 120000));
		timer.schedule(() -> {
			synchronized (s) {
				if (!Functions.played(m))
					play(m);
			}
		}, 120, TimeUnit.SECONDS);
		for (Team t : new Team[] { home, away }) {
			if (l != null)
				t.f.put("cash", Long.toString(Long.parseLong(t.f.get("cash")) - Long.parseLong(l[7])));
			if (!ai(t))
				s.addMessage(t, "FOUND_FRIENDLY_OPPONENT", m.get("id"), 0, true, "");
		}
		return m;
	}

	/** The match with its seconds until kick-off. */
	static Map<String, String> findMatch(String id) {
		for (Map<String, String> m : s.matches)
			if (m.get("id").equals(id)) {
				if (m.containsKey("kickoff") && !Functions.played(m))
					m.put("countdown", "" + Math.max(0, (Long.parseLong(m.get("kickoff")) - System.currentTimeMillis()) / 1000));
				return m;
			}
		return null;
	}

	/** The match, with events=1 followed by its events. */
	static String getFriendly(Map<String, String> p) {
		Map<String, String> m = findMatch(v(p, "id"));
		if (m == null)
			return "";
		String row = GameServer.row(Functions.MATCH_KEYS, m) + "\n";
		return "1".equals(p.get("events")) ? row + Functions.rows(EVENT_KEYS, events.getOrDefault(m.get("id"), List.of())) : row;
	}

	/** Declares the team ready; answers the match as it stands, then plays it once both sides are ready. */
	static String notifyReady(Map<String, String> p) {
		Team t = s.team(p);
		Map<String, String> m = findMatch(v(p, "id"));
		if (t == null || m == null || !Functions.plays(m, t.id()))
			return "";
		if (Functions.played(m))
			return GameServer.row(Functions.MATCH_KEYS, m);
		m.put(m.get("team1id").equals(t.f.get("id")) ? "team1ready" : "team2ready", "1");
		String answer = GameServer.row(Functions.MATCH_KEYS, m);
		if ("1".equals(m.get("team1ready")) && "1".equals(m.get("team2ready")))
			play(m);
		return answer;
	}

	/** Plays the match: chances go to a side by its strength (home +2), about a third of them are goals. */
	static void play(Map<String, String> m) {
		play(m, null);
	}

	/** Test control: the first unplayed league match the team is favourite in (by strength, home +2) ends as an upset, 0:1 against it; its id. */
	public static String leagueUpset(String token) {
		synchronized (s) {
			Team t = s.teamsByToken.get(token);
			for (Map<String, String> m : s.matches)
				if ("1".equals(m.get("league")) && Functions.plays(m, t.id()) && !Functions.played(m)) {
					int home = m.get("team1id").equals(t.f.get("id")) ? 1 : 0;
					Team o = s.teamsById.get(Integer.parseInt(m.get(home == 1 ? "team2id" : "team1id")));
					f.teamRow(t, GameServer.TEAM_KEYS);
					f.teamRow(o, GameServer.TEAM_KEYS);
					if (Integer.parseInt(t.f.get("q")) + 2 * home > Integer.parseInt(o.f.get("q")) + 2 * (1 - home)) {
						play(m, new int[] { 1 - home, home });
						return m.get("id");
					}
				}
			return null;
		}
	}

	/** score: the goals of home and away, or null for chances by strength. */
	static void play(Map<String, String> m, int[] score) {
		Team[] t = { s.teamsById.get(Integer.parseInt(m.get("team1id"))), s.teamsById.get(Integer.parseInt(m.get("team2id"))) };
		int[] q = new int[2], goals = new int[2];
		for (int i = 0; i < 2; i++) {
			f.teamRow(t[i], GameServer.TEAM_KEYS);
			q[i] = Math.max(1, Integer.parseInt(t[i].f.get("q")) + (i == 0 ? 2 : 0));
		}
		List<Map<String, String>> ev = new ArrayList<>();
		int visitors = Integer.parseInt(or(t[0].f.get("stadiumSize"), "0")) * (50 + f.random.nextInt(51)) / 100;
		event(ev, 0, "VISITORS", t[0].id(), 0, "" + visitors);
		event(ev, 0, "TACTICS", t[0].id(), t[1].id(), m.get("tactics1") + "," + m.get("tactics2"));
		event(ev, 0, "QUALITIES", t[0].id(), t[1].id(), q[0] + ":" + q[1]);
		event(ev, 0, "KICKOFF", 0, 0, "");
		List<int[]> chances = new ArrayList<>();
		for (int c = 0; c < (score == null ? 10 : score[0] + score[1]); c++)
			chances.add(new int[] { 1 + f.random.nextInt(90), score != null ? (c < score[0] ? 0 : 1)
					: f.random.nextInt(q[0] + q[1]) < q[0] ? 0 : 1, score != null ? 0 : f.random.nextInt(3) });
		chances.sort((a, b) -> a[0] - b[0]);
		boolean half = false;
		for (int[] chance : chances) {
			int minute = chance[0];
			if (!half && minute > 45) {
				half = true;
				m.put("halftime1", "" + goals[0]);
				m.put("halftime2", "" + goals[1]);
				event(ev, 45, "HALFTIME", 0, 0, "");
			}
			int side = chance[1];
			if (chance[2] != 0)
				continue;
			goals[side]++;
			List<Map<String, String>> starters = new ArrayList<>();
			for (Map<String, String> pl : t[side].players)
				if ("0".equals(pl.get("positionZ")) && !"GOAL".equals(pl.get("playerPosition")))
					starters.add(pl);
			Map<String, String> scorer = starters.get(f.random.nextInt(starters.size()));
			scorer.put("goals", "" + (Integer.parseInt(scorer.get("goals")) + 1));
			event(ev, minute, "GOAL", Integer.parseInt(scorer.get("id")), t[side].id(), goals[0] + ":" + goals[1]);
		}
		if (!half) {
			m.put("halftime1", "" + goals[0]);
			m.put("halftime2", "" + goals[1]);
			event(ev, 45, "HALFTIME", 0, 0, "");
		}
		event(ev, 90, "FINALWHISTLE", 0, 0, "");
		int winner = goals[0] == goals[1] ? -1 : goals[0] > goals[1] ? 0 : 1;
		String analysis = winner >= 0 && q[winner] + 10 < q[1 - winner] ? "SENSATION" : winner >= 0 && q[winner] < q[1 - winner] ? "SURPRISE" : "NORMAL";
		for (int i = 0; i < 2; i++) {
			int prestige = winner == i ? 3 : winner < 0 ? 1 : 0;
			long payout = (i == 0 ? visitors * 10L : 0) + (winner == i ? Long.parseLong(or(m.get("reward"), "0")) : 0);
			Map<String, String> tf = t[i].f;
			for (String k : new String[] { "matches", "matchesSeason" })
				tf.put(k, "" + (Integer.parseInt(tf.get(k)) + 1));
			tf.put("nextTraining", "" + Math.max(0, Integer.parseInt(or(tf.get("nextTraining"), "0")) - 1)); // the training interval counts matches
			for (String k : new String[] { "prestige", "prestigeSeason" })
				tf.put(k, "" + (Integer.parseInt(tf.get(k)) + prestige));
			long cash = Long.parseLong(tf.get("cash"));
			tf.put("cash", "" + (cash + payout));
			Map<String, String> tr = new HashMap<>();
			String[] trv = { "date", "" + System.currentTimeMillis(), "descr", "MATCH_PAYOUT", "before", "" + cash,
					"amount", "" + payout, "after", "" + (cash + payout), "opt", m.get("id"), "optStr", "" };
			for (int j = 0; j < trv.length; j += 2)
				tr.put(trv[j], trv[j + 1]);
			t[i].transactions.add(tr);
			event(ev, 999, "PAYOUT", t[i].id(), 0, "" + payout);
			event(ev, 999, "PRESTIGE", t[i].id(), 0, "" + prestige);
		}
		event(ev, 999, "ANALYSIS", 0, 0, analysis);
		m.put("goals1", "" + goals[0]);
		m.put("goals2", "" + goals[1]);
		m.put("visitors", "" + visitors);
		m.put("analysis", analysis);
		m.put("countdown", "0");
		m.put("playeddate", "" + System.currentTimeMillis());
		events.put(m.get("id"), ev);
		for (Team team : t)
			if (!ai(team))
				s.addMessage(team, "MATCH_PLAYED", m.get("id"), 0, true, "");
	}

	static void event(List<Map<String, String>> ev, int minute, String type, int source, int target, String text) {
		Map<String, String> e = new HashMap<>();
		String[] values = { "id", "" + (ev.size() + 1), "minute", "" + minute, "type", type, "sourceId", "" + source,
				"targetId", "" + target, "text", text };
		for (int i = 0; i < values.length; i += 2)
			e.put(values[i], values[i + 1]);
		ev.add(e);
	}

	/** Pairing statistics of t1 against t2: matches, t1's wins, draws, t1's losses. */
	static String stats(Map<String, String> p) {
		int t1 = Integer.parseInt(or(v(p, "t1"), "0")), t2 = Integer.parseInt(or(v(p, "t2"), "0"));
		int[] c = new int[4];
		for (Map<String, String> m : s.matches)
			if (Functions.played(m) && Functions.plays(m, t1) && Functions.plays(m, t2) && t1 != t2) {
				int d = Integer.parseInt(m.get("goals1")) - Integer.parseInt(m.get("goals2"));
				if (m.get("team2id").equals("" + t1))
					d = -d;
				c[0]++;
				c[d > 0 ? 1 : d == 0 ? 2 : 3]++;
			}
		return c[0] + "|" + c[1] + "|" + c[2] + "|" + c[3] + "|";
	}

	/** t=<buddy>: the buddy hears of it (BUDDY_FRIENDLY,<inviter>); 1, or 0 when there is no such team. */
	static String invite(Map<String, String> p) {
		Team t = s.team(p), buddy = s.teamsById.get(Integer.parseInt(or(v(p, "t"), "0")));
		if (t == null || buddy == null || buddy == t || hasOpenMatch(t.id()))
			return "0";
		invitations.put(t.id(), buddy.id());
		s.addMessage(buddy, "BUDDY_FRIENDLY", t.f.get("id"), t.id(), true, "");
		return "1";
	}

	/** buddy=<inviter>: accepts that team's invitation; a friendly at the inviter's home, or "gone". */
	static String registerForFriendly(Map<String, String> p) {
		Team t = s.team(p), inviter = s.teamsById.get(Integer.parseInt(or(v(p, "buddy"), "0")));
		if (t == null || inviter == null || !Integer.valueOf(t.id()).equals(invitations.get(inviter.id()))
				|| hasOpenMatch(inviter.id()) || hasOpenMatch(t.id()))
			return "gone";
		invitations.remove(inviter.id());
		return GameServer.row(Functions.MATCH_KEYS, match(inviter, t, null));
	}

	/** sv = the pet won (e.g. Collectible/3): that item joins the inventory. */
	static String slotmachine(Map<String, String> p) {
		String[] won = v(p, "sv").split("/");
		if (won[0].isEmpty())
			return "0|0|0|0|";
		Map<String, String> item = f.item(won[0], won[0], won.length > 1 ? won[1] : "1");
		s.team(p).inventory.add(item);
		s.addMessage(s.team(p), "RELOAD_INVENTORY", "", 0, true, "");
		return "1|1|0|" + item.get("id") + "|";
	}

	/** The coach's interview after a surprising result: sv = interview_add_prestige / _morale raises that column. */
	static String coachInterview(Map<String, String> p) {
		Team t = s.team(p);
		for (int i = 0; i < COACH_INTERVIEW.length; i += 2)
			if (COACH_INTERVIEW[i].equals(v(p, "sv"))) {
				String k = COACH_INTERVIEW[i + 1];
				t.f.put(k, "" + (Integer.parseInt(or(t.f.get(k), "0")) + 1));
				return "1|1|0|0|";
			}
		return "0|0|0|0|";
	}
}
