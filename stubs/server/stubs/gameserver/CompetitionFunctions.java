// Stand-in of the game server's functions for competition jobs: tournaments, leagues and cups (in-memory); not the real game server.
package stubs.gameserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import stubs.gameserver.GameServer.Team;

/** Lounge sign-up, leagues (catalogue, join, table, scorers), today's match and the tournament ticket. */
public final class CompetitionFunctions {
	static final String[] LEAGUE_KEYS = { "id", "level", "name", "bonus", "startDate", "played", "teamCount", "teams",
			"payout", "countdown", "type", "entryFee", "minPrestige", "minQ", "maxQ", "needsPass", "lastMinuteRegistration",
			"season", "rounds", "COUNTRIES", "winner", "group", "free2play", "tactical" };
	static final String[] SCORER_KEYS = { "id", "name", "firstname", "countryCode", "health", "quality", "playerPosition",
			"look", "foot", "age", "goals", "matches", "lastTransferFee", "currentTransferFee", "positionX", "positionY",
			"positionZ", "teamId", "specialist", "teamName", "color1", "color2", "inDays", "value", "salary", "notforsale",
			"scorerplace", "scorergoals", "face" };
	/** League catalogue: id, name, COUNTRIES, lowestDivision, tactical. */
	static final String[][] LEAGUE_DEFINITIONS = { { "1", "Kreisliga", "de,at,ch", "2", "0" },
			{ "2", "World League", "", "2", "1" }, { "3", "Liga Brasil", "br", "1", "0" } };
	static final long DAY = 24 * 3600 * 1000L;

	private static GameServer s;
	private static Functions f;
	private static int nextId = 2001, nextMatchId = 700001;

	private CompetitionFunctions() {
	}

	static void register(GameServer server, Functions fns, Map<String, Function<Map<String, String>, String>> byName) {
		s = server;
		f = fns;
		byName.put("registerForTournament", CompetitionFunctions::registerForTournament);
		byName.put("getLeagues", CompetitionFunctions::getLeagues);
		byName.put("leagueDefinitions", p -> {
			List<String> out = new ArrayList<>();
			for (String[] d : LEAGUE_DEFINITIONS)
				out.add(String.join("|", d) + "|");
			return Functions.lines(out);
		});
		byName.put("table", CompetitionFunctions::table);
		byName.put("scorer", CompetitionFunctions::scorer);
		byName.put("clanMembers", p -> {
			List<String> out = new ArrayList<>();
			for (Team t : s.teamsById.values())
				if (!Functions.v(p, "clan").isEmpty() && Functions.v(p, "clan").equals(t.f.get("clan")))
					out.add(f.teamRow(t, GameServer.TEAM_KEYS));
			return Functions.lines(out);
		});
		// notifyReady with tournament=<id> is the tournament form; the match form stays with its area
		Function<Map<String, String>, String> matchForm = byName.get("notifyReady");
		byName.put("notifyReady", p -> p.containsKey("tournament") ? notifyReady(p)
				: matchForm != null ? matchForm.apply(p) : "");
		f.activators.put("Tournament Ticket", CompetitionFunctions::organize);

		String[][] lounge = { { "103", "Masters Cup", "minQ", "60" }, { "104", "Champions Trophy", "needsPass", "1" },
				{ "105", "Gold Cup", "entryFee", "500000" }, { "106", "Club Cup", "free2play", "false" } };
		for (String[] l : lounge) {
			Map<String, String> tm = Functions.tournament(Integer.parseInt(l[0]), l[1], 8, 30000, 1000, 100, "");
			tm.put(l[2], l[3]);
			s.tournaments.add(tm);
		}
		for (String[] d : LEAGUE_DEFINITIONS)
			for (int div = 1; div <= Integer.parseInt(d[3]); div++)
				for (int g = 1; g <= 1 << (div - 1); g++)
					s.tournaments.add(league(d, div, g));
		// one league already full
		Map<String, String> full = leagueOf("World League", 2, 1);
		while (teams(full).size() < 16)
			full.put("teams", join(full.get("teams"), aiTeam().f.get("id")));
	}

	static Map<String, String> league(String[] def, int div, int group) {
		Map<String, String> m = Functions.tournament(nextId++, def[1], 16, 200000 / div, 0, 100, "");
		String[] values = { "type", "LEAGUE", "level", Integer.toString(div), "group", Integer.toString(group),
				"season", "1", "rounds", "30", "COUNTRIES", def[2], "tactical", def[4], "bonus", Integer.toString(100 / div),
				"lastMinuteRegistration", "1", "countdown", "86400", "regopen", "0",
				"needsPass", div == 1 && "2".equals(def[0]) ? "1" : "0", "free2play", div == 1 && "1".equals(def[0]) ? "false" : "true" };
		for (int i = 0; i < values.length; i += 2)
			m.put(values[i], values[i + 1]);
		return m;
	}

	// ---- functions ----

	static String registerForTournament(Map<String, String> p) {
		Team t = s.team(p);
		Map<String, String> tm = byId(Functions.v(p, "tournament"));
		if (t == null || tm == null)
			return "0|unknown|";
		String why = "LEAGUE".equals(tm.get("type")) && tm.containsKey("season") ? leagueRefusal(t, tm) : tournamentRefusal(t, tm);
		if (why != null)
			return "0|" + why + "|";
		tm.put("teams", join(tm.get("teams"), t.f.get("id")));
		t.f.put("cash", Long.toString(Long.parseLong(t.f.get("cash")) - num(tm, "entryFee")));
		if (!tm.containsKey("season"))
			t.f.put("lastTournamentDate", Long.toString(System.currentTimeMillis()));
		return tm.get("id") + "|";
	}

	/** The lounge's entry rules, in the order the client checks them; null = may join. */
	static String tournamentRefusal(Team t, Map<String, String> tm) {
		List<String> teams = teams(tm);
		if ("true".equals(tm.get("played")) || num(tm, "regopen") > 0)
			return "closed";
		if (teams.contains(t.f.get("id")))
			return "registered";
		if (teams.size() >= num(tm, "teamCount"))
			return "full";
		if (tm.containsKey("invited") && !teams(Map.of("teams", tm.get("invited"))).contains(t.f.get("id")))
			return "invitation";
		if (num(tm, "maxLevel") > 0 && level(t) > num(tm, "maxLevel"))
			return "level";
		f.teamRow(t, GameServer.TEAM_KEYS);
		int q = Integer.parseInt(t.f.get("q"));
		if (q < num(tm, "minQ") || q > num(tm, "maxQ"))
			return "strength";
		int setUp = 0;
		for (Map<String, String> pl : t.players)
			if ("0".equals(pl.get("positionZ")))
				setUp++;
		if (setUp != 11)
			return "players";
		if (num(tm, "entryFee") > Long.parseLong(t.f.get("cash")))
			return "cash";
		if ("1".equals(tm.get("needsPass")))
			return hasItem(t, "Tournament Access Pass", tm.get("name"), "opt1") ? null : "pass";
		if ("true".equals(tm.get("free2play")) || "1".equals(t.f.get("premium")))
			return null;
		long last = Long.parseLong(Functions.or(t.f.get("lastTournamentDate"), "0"));
		return last > System.currentTimeMillis() - DAY ? "daily" : null;
	}

	/** The join dialog's rules: registration open, one league a season, country, free slots, licence, premium. */
	static String leagueRefusal(Team t, Map<String, String> tm) {
		if (!"0".equals(tm.get("startDate")))
			return "running";
		for (Map<String, String> l : s.tournaments)
			if (l.containsKey("season") && teams(l).contains(t.f.get("id")))
				return "participating";
		if (!tm.get("COUNTRIES").isEmpty() && !teams(Map.of("teams", tm.get("COUNTRIES"))).contains(t.f.get("countryCode")))
			return "country";
		if (teams(tm).size() >= num(tm, "teamCount"))
			return "full";
		if ("1".equals(tm.get("needsPass")) && !"0".equals(tm.get("lastMinuteRegistration")) && !hasLicence(t, tm))
			return "licence";
		return "true".equals(tm.get("free2play")) || "1".equals(t.f.get("premium")) ? null : "premium";
	}

	/**
	 * mode 0 open leagues, 2 own, 3 team=<id>'s; id=<league>; ld/division/group by definition; league cups: 4 own,
	 * 5 the cups of league id, 6 the league of cup id.
	 */
	static String getLeagues(Map<String, String> p) {
		Team t = s.team(p);
		String mode = Functions.v(p, "mode");
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> l : s.tournaments) {
			if (!l.containsKey("season"))
				continue;
			List<String> teams = teams(l);
			if (l.containsKey("leagueCup") ? "4".equals(mode) ? t != null && teams.contains(t.f.get("id"))
					: "5".equals(mode) && l.get("leagueCup").equals(p.get("id"))
					: "4".equals(mode) || "5".equals(mode) ? false
					: "6".equals(mode) ? byId(Functions.v(p, "id")) != null && l.get("id").equals(byId(p.get("id")).get("leagueCup"))
					: p.containsKey("ld") ? l.get("name").equals(p.get("ld")) && l.get("level").equals(p.get("division"))
					&& l.get("group").equals(p.get("group"))
					: "0".equals(mode) ? "0".equals(l.get("startDate"))
					: "2".equals(mode) ? t != null && teams.contains(t.f.get("id"))
					: "3".equals(mode) ? teams.contains(Functions.v(p, "team"))
					: mode.isEmpty() && l.get("id").equals(p.get("id")))
				out.add(l);
		}
		int limit = Integer.parseInt(Functions.or(Functions.v(p, "limit"), "999")), offset = Math.min(num(p, "offset"), out.size());
		return Functions.rows(LEAGUE_KEYS, out.subList(offset, Math.min(offset + limit, out.size())));
	}

	/** Rank order: points, goal difference, goals. */
	static String table(Map<String, String> p) {
		Map<String, String> tm = byId(Functions.v(p, "t"));
		if (tm == null)
			return "";
		Map<String, int[]> rows = new HashMap<>();
		List<String> order = new ArrayList<>(teams(tm));
		for (String id : order)
			rows.put(id, new int[4]);
		for (Map<String, String> m : s.matches)
			if (tm.get("id").equals(m.get("tournament")) && Functions.played(m)) {
				int g1 = Integer.parseInt(m.get("goals1")), g2 = Integer.parseInt(m.get("goals2"));
				add(rows.get(m.get("team1id")), g1, g2);
				add(rows.get(m.get("team2id")), g2, g1);
			}
		order.sort((a, b) -> {
			int[] x = rows.get(a), y = rows.get(b);
			return x[1] != y[1] ? y[1] - x[1] : (y[2] - y[3]) != (x[2] - x[3]) ? (y[2] - y[3]) - (x[2] - x[3]) : y[2] - x[2];
		});
		List<String> out = new ArrayList<>();
		for (int i = 0; i < order.size(); i++) {
			int[] r = rows.get(order.get(i));
			Team team = s.teamsById.get(Integer.parseInt(order.get(i)));
			String place = i == 0 ? "FIRST" : i < 3 ? "UP" : i >= order.size() - 3 ? "DOWN" : "NONE";
			out.add(order.get(i) + "|" + r[0] + "|" + r[1] + "|" + r[2] + "|" + r[3] + "|"
					+ (team == null ? "?" : team.f.get("name").replace('|', '/')) + "|" + place + "|");
		}
		return Functions.lines(out);
	}

	static void add(int[] row, int goals, int taken) {
		if (row == null)
			return;
		row[0]++;
		row[1] += goals > taken ? 3 : goals == taken ? 1 : 0;
		row[2] += goals;
		row[3] += taken;
	}

	/** Goals per player in the tournament's played matches, best first. */
	static String scorer(Map<String, String> p) {
		Map<String, Integer> goals = new HashMap<>();
		for (Map<String, String> m : s.matches)
			if (Functions.v(p, "tournament").equals(m.get("tournament")) && !Functions.v(m, "scorers").isEmpty())
				for (String id : m.get("scorers").split(","))
					goals.merge(id, 1, Integer::sum);
		List<String> ids = new ArrayList<>(goals.keySet());
		ids.sort((a, b) -> goals.get(b) - goals.get(a));
		List<Map<String, String>> out = new ArrayList<>();
		for (String id : ids.subList(0, Math.min(ids.size(), Integer.parseInt(Functions.or(Functions.v(p, "max"), "25")))))
			for (Team t : s.teamsById.values())
				for (Map<String, String> pl : t.players)
					if (pl.get("id").equals(id)) {
						Map<String, String> row = new HashMap<>(pl);
						row.put("scorerplace", Integer.toString(out.size() + 1));
						row.put("scorergoals", Integer.toString(goals.get(id)));
						out.add(row);
					}
		return Functions.rows(SCORER_KEYS, out);
	}

	/** The team declares ready for today's match of the tournament (per the season calendar). */
	static String notifyReady(Map<String, String> p) {
		Team t = s.team(p);
		Map<String, String> tm = byId(Functions.v(p, "tournament"));
		if (t == null || tm == null)
			return "";
		int day = Integer.parseInt(t.f.get("day"));
		char kind = kind(tm);
		if (day < 1 || day > Functions.CALENDAR.length() || Functions.CALENDAR.charAt(day - 1) != kind)
			return "";
		int round = roundOn(day, kind);
		for (Map<String, String> m : s.matches)
			if (tm.get("id").equals(m.get("tournament")) && Integer.toString(round).equals(m.get("round"))
					&& Functions.plays(m, t.id()) && !Functions.played(m)) {
				m.put(m.get("team1id").equals(t.f.get("id")) ? "team1ready" : "team2ready", "1");
				m.put("countdown", "60");
				return GameServer.row(Functions.MATCH_KEYS, m);
			}
		return "";
	}

	/** Tournament Ticket: sv = "key=value ..." (mode, type, size, buddies, qmin, qmax, pmin, pmax, payout, start, self, tactical). */
	static String organize(Map<String, String> p) {
		Team t = s.team(p);
		Map<String, String> o = new HashMap<>();
		for (String kv : Functions.v(p, "sv").trim().split(" +")) {
			int eq = kv.indexOf('=');
			if (eq > 0)
				o.put(kv.substring(0, eq), kv.substring(eq + 1));
		}
		int size = Integer.parseInt(Functions.or(o.get("size"), "8")), payout = Integer.parseInt(Functions.or(o.get("payout"), "0"));
		Map<String, String> tm = Functions.tournament(nextId++, "Cup of " + t.f.get("name"), size, payout,
				Math.round(payout / 0.6f / size), Integer.parseInt(Functions.or(o.get("qmax"), "199")), "");
		String[] values = { "type", "league".equals(o.get("mode")) ? "LEAGUE" : "KO", "minQ", Functions.or(o.get("qmin"), "0"),
				"minPrestige", Functions.or(o.get("pmin"), "0"), "maxPrestige", Functions.or(o.get("pmax"), "0"),
				"countdown", Integer.toString(60 * Integer.parseInt(Functions.or(o.get("start"), "10"))), "regopen", "0",
				"tactical", Functions.or(o.get("tactical"), "0"), "teams", "1".equals(o.get("self")) ? t.f.get("id") : "" };
		for (int i = 0; i < values.length; i += 2)
			tm.put(values[i], values[i + 1]);
		if ("buddies".equals(o.get("type")))
			tm.put("invited", join(Functions.v(o, "buddies"), "1".equals(o.get("self")) ? t.f.get("id") : ""));
		s.tournaments.add(tm);
		t.inventory.removeIf(i -> i.get("id").equals(p.get("id")));
		return "1|1|0|" + tm.get("id") + "|";
	}

	// ---- test controls ----

	/**
	 * The registration deadline of the team's league passes: the free places go to computer teams, the double
	 * round robin is drawn and the rounds of the league days before the team's day are played.
	 */
	public static void startLeague(String token) {
		synchronized (s) {
			Team me = s.teamsByToken.get(token);
			Map<String, String> l = null;
			for (Map<String, String> x : s.tournaments)
				if (x.containsKey("season") && !x.containsKey("leagueCup") && teams(x).contains(me.f.get("id")))
					l = x;
			while (teams(l).size() < 16)
				l.put("teams", join(l.get("teams"), aiTeam().f.get("id")));
			List<String> ids = teams(l);
			int n = ids.size(), playedRounds = roundOn(Integer.parseInt(me.f.get("day")) - 1, 'L');
			for (int r = 0; r < 2 * (n - 1); r++)
				for (int i = 0; i < n / 2; i++) {
					String a = ids.get(i == 0 ? 0 : 1 + (i - 1 + r) % (n - 1)), b = ids.get(1 + (n - 2 - i + r) % (n - 1));
					boolean swap = r >= n - 1;
					Map<String, String> m = match(l, r + 1, swap ? b : a, swap ? a : b);
					if (r < playedRounds)
						play(m);
					s.matches.add(m);
				}
			l.put("startDate", Long.toString(System.currentTimeMillis()));
			l.put("countdown", "0");
			drawCup(l, Integer.parseInt(me.f.get("day")));
			// another group of that division opens
			int group = 1;
			for (Map<String, String> x : s.tournaments)
				if (x.containsKey("season") && x.get("name").equals(l.get("name")) && x.get("level").equals(l.get("level")))
					group = Math.max(group, num(x, "group") + 1);
			for (String[] d : LEAGUE_DEFINITIONS)
				if (d[1].equals(l.get("name")))
					s.tournaments.add(league(d, num(l, "level"), group));
		}
	}

	// ---- helpers ----

	/**
	 * The league's cup: its teams in a knock-out draw, a round on each cup day of the calendar; the rounds of the cup
	 * days before the team's day are played (a draw is decided in extra time).
	 */
	static void drawCup(Map<String, String> l, int day) {
		Map<String, String> cup = Functions.tournament(nextId++, l.get("name") + " Cup", teams(l).size(), num(l, "payout") / 2, 0, 100, "");
		String[] values = { "leagueCup", l.get("id"), "level", l.get("level"), "group", l.get("group"), "season", l.get("season"),
				"rounds", "4", "COUNTRIES", l.get("COUNTRIES"), "tactical", l.get("tactical"), "lastMinuteRegistration", "1",
				"teams", l.get("teams"), "startDate", l.get("startDate"), "countdown", "0" };
		for (int i = 0; i < values.length; i += 2)
			cup.put(values[i], values[i + 1]);
		s.tournaments.add(cup);
		List<String> left = teams(cup);
		Collections.shuffle(left, f.random);
		for (int round = 1, played = roundOn(day - 1, 'P'); left.size() > 1 && round <= played + 1; round++) {
			List<String> winners = new ArrayList<>();
			for (int i = 0; i + 1 < left.size(); i += 2) {
				Map<String, String> m = match(cup, round, left.get(i), left.get(i + 1));
				s.matches.add(m);
				if (round > played)
					continue;
				play(m);
				int side = num(m, "goals1") > num(m, "goals2") ? 1 : num(m, "goals1") < num(m, "goals2") ? 2 : 1 + f.random.nextInt(2);
				if (num(m, "goals1") == num(m, "goals2")) {
					m.put("goals" + side, Integer.toString(num(m, "goals" + side) + 1));
					m.put("extratime", "1");
				}
				winners.add(m.get("team" + side + "id"));
			}
			left = winners;
		}
	}

	static Map<String, String> match(Map<String, String> tm, int round, String team1, String team2) {
		Map<String, String> m = new HashMap<>();
		for (String k : Functions.MATCH_KEYS)
			m.put(k, "0");
		String[] values = { "id", Integer.toString(nextMatchId++), "team1id", team1, "team2id", team2, "round",
				Integer.toString(round), "countdown", "600", "league", "LEAGUE".equals(tm.get("type")) ? "1" : "0",
				"matchType", String.valueOf(kind(tm)), "tactics1", "4-4-2", "tactics2", "4-4-2", "analysis", "",
				"tournament", tm.get("id") };
		for (int i = 0; i < values.length; i += 2)
			m.put(values[i], values[i + 1]);
		return m;
	}

	static void play(Map<String, String> m) {
		List<String> scorers = new ArrayList<>();
		for (int side = 1; side <= 2; side++) {
			int goals = f.random.nextInt(4);
			Team t = s.teamsById.get(Integer.parseInt(m.get("team" + side + "id")));
			for (int g = 0; g < goals; g++) {
				Map<String, String> pl = t.players.get(7 + f.random.nextInt(4));
				pl.put("goals", Integer.toString(Integer.parseInt(pl.get("goals")) + 1));
				scorers.add(pl.get("id"));
			}
			m.put("goals" + side, Integer.toString(goals));
			m.put("halftime" + side, Integer.toString(goals / 2));
		}
		m.put("scorers", String.join(",", scorers));
		m.put("playeddate", Long.toString(System.currentTimeMillis() - DAY));
		m.put("countdown", "0");
	}

	static Team aiTeam() {
		Map<String, String> p = new HashMap<>();
		p.put("teamName", f.freeName("FC " + Functions.LAST_NAMES[f.random.nextInt(Functions.LAST_NAMES.length)]));
		Team t = s.teamsByToken.get(f.register(p));
		t.f.put("ai", "1");
		return t;
	}

	/** Calendar letter of the tournament's days: L league, P cup, E euro cup. */
	static char kind(Map<String, String> tm) {
		return "KO_REMATCH".equals(tm.get("type")) ? 'E' : "KO".equals(tm.get("type")) ? 'P' : 'L';
	}

	static int roundOn(int day, char kind) {
		int round = 0;
		for (int i = 0; i < Math.min(day, Functions.CALENDAR.length()); i++)
			if (Functions.CALENDAR.charAt(i) == kind)
				round++;
		return round;
	}

	static boolean hasItem(Team t, String pet, String name, String key) {
		for (Map<String, String> i : t.inventory)
			if (pet.equals(i.get("pet")) && name.equals(i.get(key)) && Long.parseLong(Functions.or(i.get("opt2"), "0")) > System.currentTimeMillis())
				return true;
		return false;
	}

	/** League License: name "*" or the league's, opt2 valid until, opt3 division, opt4 group or 0. */
	static boolean hasLicence(Team t, Map<String, String> l) {
		for (Map<String, String> i : t.inventory)
			if ("League License".equals(i.get("pet")) && ("*".equals(i.get("name")) || l.get("name").equals(i.get("name")))
					&& Long.parseLong(Functions.or(i.get("opt2"), "0")) > System.currentTimeMillis()
					&& l.get("level").equals(i.get("opt3")) && ("0".equals(i.get("opt4")) || l.get("group").equals(i.get("opt4"))))
				return true;
		return false;
	}

	static int level(Team t) {
		int prestige = Integer.parseInt(t.f.get("prestige")), level = 1;
		while (50 * (level + 1) * level <= prestige)
			level++;
		return level;
	}

	static Map<String, String> leagueOf(String name, int div, int group) {
		for (Map<String, String> l : s.tournaments)
			if (l.containsKey("season") && name.equals(l.get("name")) && l.get("level").equals(Integer.toString(div))
					&& l.get("group").equals(Integer.toString(group)))
				return l;
		return null;
	}

	static Map<String, String> byId(String id) {
		for (Map<String, String> tm : s.tournaments)
			if (tm.get("id").equals(id))
				return tm;
		return null;
	}

	static List<String> teams(Map<String, String> tm) {
		List<String> out = new ArrayList<>();
		for (String id : Functions.v(tm, "teams").split(","))
			if (!id.trim().isEmpty())
				out.add(id.trim());
		return out;
	}

	static int num(Map<String, String> tm, String key) {
		return Integer.parseInt(Functions.or(tm.get(key), "0"));
	}

	static String join(String list, String id) {
		return list == null || list.isEmpty() ? id : id.isEmpty() ? list : list + "," + id;
	}
}
