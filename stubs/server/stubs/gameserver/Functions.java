// Stand-in of the game server's functions (in-memory); not the real game server.
package stubs.gameserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;

import javax.imageio.ImageIO;

import stubs.gameserver.GameServer.Team;

/** One method per server function ({@code f=<name>}), registered by name in the constructor. */
final class Functions {
	static final String[] PLAYER_KEYS = { "id", "name", "firstname", "countryCode", "health", "quality",
			"playerPosition", "look", "foot", "age", "goals", "matches", "lastTransferFee", "currentTransferFee",
			"positionX", "positionY", "positionZ", "teamId", "specialist", "teamName", "color1", "color2", "inDays",
			"value", "salary", "notforsale", "face", "auctionFactor", "opt1", "opt2", "opt3" };
	static final String[] INVENTORY_KEYS = { "id", "pet", "name", "opt1", "opt2", "opt3", "opt4", "subtype",
			"count", "upkeep", "buildingtime", "workers" };
	static final String[] TOURNAMENT_KEYS = { "id", "level", "name", "bonus", "startDate", "played", "teamCount",
			"teams", "payout", "countdown", "type", "entryFee", "minPrestige", "minQ", "maxQ", "needsPass", "winner",
			"free2play", "flags", "regopen", "maxPrestige", "reward1", "reward2", "trophy", "tactical", "maxLevel" };
	static final String[] MATCH_KEYS = { "id", "team1id", "team2id", "goals1", "goals2", "halftime1", "halftime2",
			"extratime", "penalties", "round", "countdown", "playeddate", "team1ready", "team2ready", "league",
			"matchType", "visitors", "tactics1", "tactics2", "analysis" };
	static final String[] MESSAGE_KEYS = { "id", "subject", "message", "senderId", "class", "date", "readdate", "tags" };
	static final String[] TRANSACTION_KEYS = { "date", "descr", "before", "amount", "after", "opt", "optStr" };
	static final String[] CLAN_KEYS = { "id", "founder", "name", "description", "abbr", "image", "color", "prestige",
			"foundation", "abbrPos", "prestigePrevious", "open", "score", "scorePrevious", "homepage", "season" };
	static final String[] CLAN_KEYS_SHORT = { "id", "founder", "name", "description", "abbr", "image", "color",
			"prestige", "foundation", "abbrPos", "prestigePrevious", "open", "season" };

	// ---- catalogues the server owns ----
	/** One character a season day: L league, P cup, E euro cup, - none. */
	static final String CALENDAR = "------------L---P--L------L---E--L------L---E--L------L---P--L------L---E--L------L---E--L------L---P--L------L---E--L------L---E--L------L---P--L------L---E--L------L---E--L------L---P--L---E--L------L---E--L---P--L---------------";
	/** id, description, cost, requiresxp, costplanned, once, requiresCA, disablesca, scenario */
	static final String[][] COACH_ACTIONS = {
			{ "kng_pep_talk", "Pep talk - Your players go into the next match fired up", "1", "0", "1", "0", "", "", "" },
			{ "kng_pressing", "Pressing - Your team attacks the opponent early", "1", "5", "1", "0", "", "", "" },
			{ "kng_formation_433", "4-3-3 - Your team learns the formation 4-3-3", "3", "10", "3", "1", "", "", "" } };
	/** id, name, description, level, target, property (a team column), timeout, award, awardDescr */
	static final String[][] CHALLENGES = { { "1", "First matches", "Play 5 matches", "1", "5", "matches", "0", "5", "MO,5,team" } };
	static final String NEWS = "Welcome to the new season! The transfer market is open.";
	static final String[] NEWS_EXT = { "<b>New season</b> The first league day is near.|drawable|kionews|" };
	static final String[][] MANAGED_NEWS = { { "en", "A new season has started!", "kionews" },
			{ "de", "Eine neue Saison hat begonnen!", "kionews" } };
	static final String[] FIRST_NAMES = { "Jan", "Tom", "Luca", "Ben", "Max", "Paul", "Leon", "Nils", "Tim", "Erik", "Jonas", "Finn" };
	static final String[] LAST_NAMES = { "Becker", "Hansen", "Keller", "Lorenz", "Meyer", "Novak", "Ortmann", "Petersen",
			"Richter", "Schulz", "Vogel", "Weber", "Winter", "Zimmer", "Brandt", "Krause" };
	static final String[] PERSONALITIES = { "COOL_AS_A_CUCUMBER", "COLD_AS_ICE", "JESTER", "LUMBERJACK", "SKYROCKET", "WISENHEIMER" };
	/** 11 starters in 4-4-2 order (see the client's tactics schemes), then the bench. */
	static final String[] SQUAD = { "GOAL", "CENTER_BACK", "CENTER_BACK", "WING_BACK", "WING_BACK", "DEF_MIDFIELD",
			"DEF_MIDFIELD", "OFF_MIDFIELD", "OFF_MIDFIELD", "ATTACKER", "ATTACKER", "GOAL", "CENTER_BACK", "WING_BACK",
			"DEF_MIDFIELD", "OFF_MIDFIELD", "ATTACKER" };
	static final double[][] LINEUP_442 = { { 0, -1 }, { -0.2, -0.7 }, { 0.2, -0.7 }, { -0.7, -0.5 }, { 0.7, -0.5 },
			{ -0.3, -0.25 }, { 0.3, -0.25 }, { -0.5, 0.2 }, { 0.5, 0.2 }, { -0.2, 0.5 }, { 0.2, 0.5 } };

	private final GameServer s;
	private final Map<String, Function<Map<String, String>, String>> byName = new HashMap<>();
	/** Item use ("activate") by the item's type (pet): each area registers the types its jobs use. */
	final Map<String, Function<Map<String, String>, String>> activators = new HashMap<>();
	final Random random = new Random();
	private byte[] png;

	Functions(GameServer s) {
		this.s = s;
		byName.put("register", this::register);
		byName.put("login", this::login);
		byName.put("sendPassword", this::sendPassword);
		byName.put("getTeam", this::getTeam);
		byName.put("acceptAgb", this::acceptAgb);
		byName.put("getTeamPlayers", this::getTeamPlayers);
		byName.put("getInventory", this::getInventory);
		byName.put("getTournaments", this::getTournaments);
		byName.put("getTournament", this::getTournament);
		byName.put("getLatestNews", this::getLatestNews);
		byName.put("clans", this::clans);
		byName.put("calendar", p -> CALENDAR);
		byName.put("getEvents", this::getEvents);
		byName.put("sendMessage", this::sendMessage);
		byName.put("transactions", this::transactions);
		byName.put("challenges", this::challenges);
		byName.put("coachactions", this::coachactions);
		byName.put("nextLeagueMatch", this::nextLeagueMatch);
		byName.put("matchHistory", this::matchHistory);
		byName.put("getTeamsInfo", this::getTeamsInfo);
		byName.put("activate", this::activate);
		AccountFunctions.register(s, this, byName);
		MainScreenFunctions.register(s, this, byName);
		SquadFunctions.register(s, this, byName);
		TransferFunctions.register(s, this, byName);
		MatchFunctions.register(s, this, byName);
		CompetitionFunctions.register(s, this, byName);
		ClubFunctions.register(s, this, byName);
		SocialFunctions.register(s, this, byName);
		BackgroundFunctions.register(s, this, byName);
		s.tournaments.add(tournament(101, "Beginners Cup", 8, 20000, 1000, 40, "kio_league_cup"));
		s.tournaments.add(tournament(102, "Weekend Cup", 16, 50000, 2500, 100, ""));
	}

	String call(String f, Map<String, String> p) {
		Function<Map<String, String>, String> fn = byName.get(f);
		if (fn == null) {
			System.err.println("game server stand-in: unknown function " + f + " " + p.keySet());
			return "";
		}
		return fn.apply(p);
	}

	// ---- way in: registration, login, team ----

	String register(Map<String, String> p) {
		String name = v(p, "teamName").trim();
		if (name.isEmpty())
			return "error:badname";
		if (s.teamByName(name) != null)
			return "error:nameexists:suggest:" + freeName(name + " FC") + "," + freeName("FC " + name);
		Team t = new Team();
		int id = s.nextTeamId++;
		t.token = randomText(24);
		t.password = randomText(8);
		String now = Long.toString(System.currentTimeMillis());
		String[] values = { "id", Integer.toString(id), "name", name, "color1", or(v(p, "color1"), "red"),
				"color2", or(v(p, "color2"), "white"), "countryCode", or(v(p, "countryCode"), "de").toLowerCase(),
				"emblem", "1", "stars", "0", "prestige", "0", "matches", "0", "matchesSeason", "0", "prestigeSeason", "0",
				"clan", "", "clanScore", "0", "stadiumType", "Stadium0", "stadiumName", "Aschenplatz", "stadiumSize", "1000",
				"registrationDate", now, "premium", "0", "ai", "0", "tactics", "4-4-2", "cash", "100000", "morale", "5",
				"day", "1", "season", "1", "scenario", or(v(p, "scenario"), "career"),
				"acceptedAgbDate", "1".equals(p.get("agb")) ? now : "0", "nextTraining", "0",
				"bonusCode", randomText(6).toUpperCase(), "formations", "4-4-2:100" };
		for (int i = 0; i < values.length; i += 2)
			t.f.put(values[i], values[i + 1]);
		Random r = new Random(id);
		for (int i = 0; i < SQUAD.length; i++)
			t.players.add(player(t, r, i));
		t.inventory.add(item("Stadium", "Aschenplatz", "1", "0", "1000", "0", "1"));
		s.teamsByToken.put(t.token, t);
		s.teamsById.put(id, t);
		return t.token;
	}

	String login(Map<String, String> p) {
		Team t = s.teamByName(v(p, "team"));
		return t != null && t.password.equals(v(p, "password")) ? t.token : "error";
	}

	/** With a team name: mails that team's password to its address; with a token and address: stores the address and mails it there. */
	String sendPassword(Map<String, String> p) {
		boolean byName = !v(p, "team").isEmpty();
		Team t = byName ? s.teamByName(v(p, "team")) : s.team(p);
		if (t != null && !byName)
			t.email = v(p, "email").contains("@") ? v(p, "email") : t.email;
		if (t == null || t.email == null || !byName && !v(p, "email").contains("@"))
			return "error";
		AccountFunctions.mailPassword(t);
		return "ok";
	}

	String getTeam(Map<String, String> p) {
		Team t = s.team(p);
		if (t == null || t.state == GameServer.TeamState.GONE)
			return "null";
		if (t.state == GameServer.TeamState.UPDATE)
			return "update";
		if (t.state == GameServer.TeamState.BANNED)
			return "banned|" + t.bannedUntil + "|";
		return teamRow(t, GameServer.TEAM_KEYS_PRIVATE);
	}

	String acceptAgb(Map<String, String> p) {
		Team t = s.team(p);
		if (t == null)
			return "0";
		t.f.put("acceptedAgbDate", Long.toString(System.currentTimeMillis()));
		return "1";
	}

	String getTeamsInfo(Map<String, String> p) {
		List<String> out = new ArrayList<>();
		for (String id : v(p, "id").split(",")) {
			Team t = id.isEmpty() ? null : s.teamsById.get(Integer.parseInt(id.trim()));
			if (t != null)
				out.add(teamRow(t, GameServer.TEAM_KEYS));
		}
		return lines(out);
	}

	/** Own squad, or with scorerof=<teamId> that team's top scorer. */
	String getTeamPlayers(Map<String, String> p) {
		if (!v(p, "scorerof").isEmpty()) {
			Team t = s.teamsById.get(Integer.parseInt(v(p, "scorerof")));
			if (t == null)
				return "";
			Map<String, String> best = Collections.max(t.players,
					(a, b) -> Integer.parseInt(a.get("goals")) - Integer.parseInt(b.get("goals")));
			return GameServer.row(PLAYER_KEYS, best);
		}
		Team t = s.team(p);
		return t == null ? "" : rows(PLAYER_KEYS, t.players);
	}

	/** Own inventory; teamId=<id> another team's; clan=<abbr> a clan's. */
	String getInventory(Map<String, String> p) {
		if (!v(p, "clan").isEmpty())
			return SocialFunctions.clanInventory(s, v(p, "clan"));
		Team t = v(p, "teamId").isEmpty() ? s.team(p) : s.teamsById.get(Integer.parseInt(v(p, "teamId")));
		return t == null ? "" : rows(INVENTORY_KEYS, t.inventory);
	}

	// ---- tournaments and matches ----

	String getTournaments(Map<String, String> p) {
		Team t = s.team(p);
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> tm : s.tournaments) {
			boolean mine = t != null && Arrays.asList(tm.get("teams").split(",")).contains(Integer.toString(t.id()));
			boolean open = !"true".equals(tm.get("played"));
			if (p.containsKey("id") ? tm.get("id").equals(p.get("id"))
					: p.containsKey("winner") ? tm.get("winner").equals(p.get("winner"))
					: p.containsKey("uc") || p.containsKey("gc") || p.containsKey("rc") || p.containsKey("cmc")
							? p.containsKey(tm.get("cup"))
					: "1".equals(p.get("registered")) ? mine && (open || !"1".equals(p.get("running")))
					: open && !mine && !tm.containsKey("season")) // leagues are listed by getLeagues
				out.add(tm);
		}
		int max = Integer.parseInt(or(v(p, "maxCount"), or(v(p, "limit"), "999")));
		return rows(TOURNAMENT_KEYS, out.subList(0, Math.min(max, out.size())));
	}

	/** The matches of a tournament. */
	String getTournament(Map<String, String> p) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> m : s.matches)
			if (v(p, "id").equals(m.get("tournament")))
				out.add(m);
		return rows(MATCH_KEYS, out);
	}

	String nextLeagueMatch(Map<String, String> p) {
		Team t = s.team(p);
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> m : s.matches)
			if (t != null && plays(m, t.id()) && "1".equals(m.get("league")) && !played(m))
				out.add(m);
		out.sort((a, b) -> Integer.parseInt(a.get("countdown")) - Integer.parseInt(b.get("countdown")));
		return rows(MATCH_KEYS, out.subList(0, Math.min(Integer.parseInt(or(v(p, "max"), "1")), out.size())));
	}

	/** Played matches of the own team (token) or of team=<id>, optionally against opponent=<id>, newest first. */
	String matchHistory(Map<String, String> p) {
		Team own = s.team(p);
		int team = own != null ? own.id() : Integer.parseInt(or(v(p, "team"), "0"));
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> m : s.matches)
			if (played(m) && plays(m, team) && (v(p, "opponent").isEmpty() || plays(m, Integer.parseInt(v(p, "opponent"))))
					&& (!"1".equals(p.get("home")) || m.get("team1id").equals(Integer.toString(team))))
				out.add(m);
		out.sort((a, b) -> Long.compare(Long.parseLong(b.get("playeddate")), Long.parseLong(a.get("playeddate"))));
		return rows(MATCH_KEYS, out.subList(0, Math.min(Integer.parseInt(or(v(p, "count"), "100")), out.size())));
	}

	// ---- main menu ----

	String transactions(Map<String, String> p) {
		Team t = s.team(p);
		if (t == null)
			return "";
		List<Map<String, String>> newest = new ArrayList<>(t.transactions);
		Collections.reverse(newest);
		int from = Math.min(Integer.parseInt(or(v(p, "offset"), "0")), newest.size());
		return rows(TRANSACTION_KEYS, newest.subList(from, Math.min(from + Integer.parseInt(or(v(p, "count"), "50")), newest.size())));
	}

	/** The catalogue's challenges with the team's progress (value = the team column named by property). */
	String challenges(Map<String, String> p) {
		Team t = s.team(p);
		if (t == null)
			return "";
		List<String> out = new ArrayList<>();
		for (String[] c : CHALLENGES)
			out.add(String.join("|", c[0], c[1], c[2], c[3], or(t.f.get(c[5]), "0"), c[4], c[5], c[6], c[7], c[8]) + "|");
		return lines(out);
	}

	/** usable: the team's coach (opt2 experience, opt3 learned actions) has the experience and learned it (or it needs none). */
	String coachactions(Map<String, String> p) {
		Team t = s.team(p);
		Map<String, String> coach = coach(t);
		List<String> out = new ArrayList<>();
		for (String[] a : COACH_ACTIONS) {
			boolean usable = t != null && (coach == null ? "0".equals(a[3])
					: Integer.parseInt(or(coach.get("opt2"), "0")) >= Integer.parseInt(a[3]) && ("0".equals(a[3]) || knows(coach, a[0])));
			out.add(String.join("|", a[0], a[1], a[2], a[3], a[4], a[5], usable ? "1" : "0", a[6], a[7], a[8]) + "|");
		}
		return lines(out);
	}

	/** The team's Coach item, or null. */
	static Map<String, String> coach(Team t) {
		return t == null ? null : ClubFunctions.find(t, "Coach");
	}

	/** Whether the coach has learned the action (opt3 lists the learned ones). */
	static boolean knows(Map<String, String> coach, String action) {
		return Arrays.asList(v(coach, "opt3").split(",")).contains(action);
	}

	String clans(Map<String, String> p) {
		String mode = v(p, "mode");
		return rows(mode.startsWith("clanchampions") || mode.startsWith("clan_master_cup") ? CLAN_KEYS_SHORT : CLAN_KEYS, s.clans);
	}

	/** Ticker text, or with ext=1 the magazine lines (html|type|p2|p3|p4|p5). */
	String getLatestNews(Map<String, String> p) {
		if (!"1".equals(p.get("ext")))
			return NEWS + "|";
		List<String> out = new ArrayList<>(Arrays.asList(NEWS_EXT));
		Team newest = null;
		for (Team t : s.teamsById.values())
			newest = t;
		if (newest != null)
			out.add("Newest club: <b>" + newest.f.get("name").replace('|', '/') + "</b>|emblem|" + newest.f.get("emblem") + "|"
					+ newest.f.get("color1") + "|" + newest.f.get("color2") + "|" + newest.f.get("stars") + "|");
		return lines(out);
	}

	/** GET ?f=getLatestNews&json=1&news=1: the info-box news per language. */
	String json(Map<String, String> p) {
		StringBuilder sb = new StringBuilder("[{\"news\":{");
		for (String[] n : MANAGED_NEWS)
			sb.append(sb.charAt(sb.length() - 1) == '{' ? "" : ",").append('"').append(n[0]).append("\":{\"special\":\"")
					.append(n[1]).append("\",\"img\":\"").append(n[2]).append("\",\"banner\":\"\"}");
		return sb.append("}}]").toString();
	}

	/** Any ?img=, ?emblem=, ?match=, ?emblemtype= image: a plain square. */
	byte[] image(Map<String, String> p) throws IOException {
		if (png == null) {
			BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics g = img.getGraphics();
			g.setColor(Color.GRAY);
			g.fillRect(0, 0, 64, 64);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			png = out.toByteArray();
		}
		return png;
	}

	// ---- events and messages ----

	/** onlyUnread=1: generic events with id >= generic, oldest first; else the inbox, newest first (then read). */
	/** Uses an inventory item: answers the ActivationResult line success|consumed|buildingSiteCompleted|newID|. */
	String activate(Map<String, String> p) {
		Team t = s.team(p);
		for (Map<String, String> item : t.inventory)
			if (item.get("id").equals(p.get("id"))) {
				Function<Map<String, String>, String> fn = activators.get(item.get("pet"));
				if (fn != null)
					return fn.apply(p);
				System.err.println("game server stand-in: no use for item type " + item.get("pet"));
			}
		return "0|0|0|0|";
	}

	String getEvents(Map<String, String> p) {
		Team t = s.team(p);
		if (t == null)
			return "";
		List<Map<String, String>> out = new ArrayList<>();
		boolean poll = "1".equals(p.get("onlyUnread"));
		long from = Long.parseLong(or(v(p, "generic"), "0"));
		for (Map<String, String> m : t.messages)
			if (poll ? "EVENTCLASS_GENERIC".equals(m.get("class")) && Long.parseLong(m.get("id")) >= from
					: !"EVENTCLASS_GENERIC".equals(m.get("class")))
				out.add(m);
		if (!poll)
			Collections.reverse(out);
		String answer = rows(MESSAGE_KEYS, out);
		if (!poll)
			for (Map<String, String> m : out)
				if ("0".equals(m.get("readdate")))
					m.put("readdate", Long.toString(System.currentTimeMillis()));
		return answer;
	}

	/** generic=1: an event for target; otherwise an inbox message (ccself=1: a "SENT: " copy for the sender). */
	String sendMessage(Map<String, String> p) {
		Team from = s.team(p), to = s.teamsById.get(Integer.parseInt(or(v(p, "target"), "0")));
		if (from == null || to == null)
			return "error";
		s.addMessage(to, v(p, "subject"), v(p, "body"), from.id(), "1".equals(p.get("generic")), v(p, "tag"));
		if ("1".equals(p.get("ccself")))
			s.addMessage(from, "SENT: " + v(p, "subject"), v(p, "body"), from.id(), false, v(p, "tag"));
		return "ok";
	}

	// ---- helpers ----

	Map<String, String> player(Team t, Random r, int slot) {
		Map<String, String> m = new HashMap<>();
		int q = 20 + r.nextInt(16);
		// "+": can still improve (trainable); every sixth player can, so that a new squad always has some to train
		boolean starter = slot < LINEUP_442.length;
		String[] values = { "id", Integer.toString(s.nextPlayerId++), "name", LAST_NAMES[r.nextInt(LAST_NAMES.length)],
				"firstname", FIRST_NAMES[r.nextInt(FIRST_NAMES.length)], "countryCode", t.f.get("countryCode"),
				"health", "100", "quality", q + (r.nextInt(3) == 0 || slot % 6 == 0 ? "+" : ""), "playerPosition", SQUAD[slot],
				"look", Integer.toString(r.nextInt(10)), "foot", r.nextInt(4) == 0 ? "LEFT" : "RIGHT",
				"age", Integer.toString(18 + r.nextInt(15)), "goals", "0", "matches", "0", "lastTransferFee", "0",
				"currentTransferFee", "0", "positionX", starter ? Double.toString(LINEUP_442[slot][0]) : "0",
				"positionY", starter ? Double.toString(LINEUP_442[slot][1]) : "0", "positionZ", starter ? "0" : "1",
				"teamId", t.f.get("id"), "teamName", t.f.get("name"), "color1", t.f.get("color1"), "color2", t.f.get("color2"),
				"value", Integer.toString(q * q * 50), "salary", Integer.toString(q * 30), "notforsale", "0",
				"face", "skin" + (1 + r.nextInt(3)) + ",eyes" + (1 + r.nextInt(5)) + ",hair" + (1 + r.nextInt(8)),
				"auctionFactor", "0", "opt1", "0", "opt2", "0", "opt3", PERSONALITIES[r.nextInt(PERSONALITIES.length)] };
		for (int i = 0; i < values.length; i += 2)
			m.put(values[i], values[i + 1]);
		return m;
	}

	Map<String, String> item(String pet, String name, String subtype, String... opts) {
		if ("Coach".equals(pet) && opts.length == 0) // a new coach: no experience (opt2), knows one action (opt3)
			opts = new String[] { "0", "0", COACH_ACTIONS[0][0] };
		Map<String, String> m = new HashMap<>();
		m.put("id", Integer.toString(s.nextItemId++));
		m.put("pet", pet);
		m.put("name", name);
		for (int i = 0; i < opts.length; i++)
			m.put("opt" + (i + 1), opts[i]);
		m.put("subtype", subtype);
		m.put("count", "1");
		m.put("upkeep", "0");
		m.put("buildingtime", "0");
		m.put("workers", "0");
		return m;
	}

	static Map<String, String> tournament(int id, String name, int teams, int payout, int fee, int maxQ, String trophy) {
		Map<String, String> m = new HashMap<>();
		String[] values = { "id", Integer.toString(id), "level", "1", "name", name, "bonus", "0", "startDate", "0",
				"played", "false", "teamCount", Integer.toString(teams), "teams", "", "payout", Integer.toString(payout),
				"countdown", "3600", "type", "KO", "entryFee", Integer.toString(fee), "minPrestige", "0", "minQ", "0",
				"maxQ", Integer.toString(maxQ), "needsPass", "0", "winner", "0", "free2play", "true", "flags", "0",
				"regopen", "0", "maxPrestige", "0", "reward1", "", "reward2", "", "trophy", trophy, "tactical", "0",
				"maxLevel", "0", "cup", "" };
		for (int i = 0; i < values.length; i += 2)
			m.put(values[i], values[i + 1]);
		return m;
	}

	/** Team strength = average quality of the line-up. */
	String teamRow(Team t, String[] keys) {
		int sum = 0, n = 0;
		for (Map<String, String> pl : t.players)
			if ("0".equals(pl.get("positionZ"))) {
				sum += Integer.parseInt(pl.get("quality").replace("+", ""));
				n++;
			}
		t.f.put("q", Integer.toString(n == 0 ? 0 : sum / n));
		return GameServer.row(keys, t.f);
	}

	static boolean plays(Map<String, String> m, int team) {
		return m.get("team1id").equals(Integer.toString(team)) || m.get("team2id").equals(Integer.toString(team));
	}

	static boolean played(Map<String, String> m) {
		return !"0".equals(or(m.get("playeddate"), "0"));
	}

	String freeName(String name) {
		while (s.teamByName(name) != null)
			name = name + " " + (1 + random.nextInt(9));
		return name;
	}

	String randomText(int length) {
		String chars = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder sb = new StringBuilder();
		while (sb.length() < length)
			sb.append(chars.charAt(random.nextInt(chars.length())));
		return sb.toString();
	}

	static String rows(String[] keys, List<Map<String, String>> records) {
		List<String> out = new ArrayList<>();
		for (Map<String, String> r : records)
			out.add(GameServer.row(keys, r));
		return lines(out);
	}

	static String lines(List<String> lines) {
		return lines.isEmpty() ? "" : String.join("\n", lines) + "\n";
	}

	static String v(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	static String or(String v, String dflt) {
		return v == null || v.isEmpty() ? dflt : v;
	}
}
