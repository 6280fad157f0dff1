// Stand-in of the game server's functions for main screen jobs: status and news, calendar, challenges, coach actions (in-memory); not the real game server.
package stubs.gameserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import stubs.gameserver.GameServer.Team;

public final class MainScreenFunctions {
	/** The news feed (Settings.KIO_JSONFEED_URL): id, title, excerpt, content, category, priority. */
	static final String[][] FEED = { { "7", "Season kick-off", "The new season starts.", "<p>The new season starts: good luck!</p>", "KngNews", "45" },
			{ "8", "Saisonstart", "Die neue Saison beginnt.", "<p>Die neue Saison beginnt: viel Erfolg!</p>", "KngNeues", "45" } };
	/** Coach actions each team has used (team id -> action ids); actions not "once" are offered again the next day. */
	static final Map<Integer, Set<String>> USED = new HashMap<>();
	private static final long STARTED = System.currentTimeMillis();
	private static Functions functions;

	private MainScreenFunctions() {
	}

	static void register(GameServer s, Functions f, Map<String, Function<Map<String, String>, String>> byName) {
		functions = f;
		byName.put("nextDay", p -> nextDay(s, p));
		byName.put("coach", p -> coach(s, f, p));
		byName.put("coachactions", p -> {
			Team t = s.team(p);
			List<String> out = new ArrayList<>();
			for (String line : f.coachactions(p).split("\n"))
				if (!line.isEmpty() && (t == null || !USED.getOrDefault(t.id(), Set.of()).contains(line.substring(0, line.indexOf('|')))))
					out.add(line);
			return Functions.lines(out);
		});
	}

	/** The team's next day of the season; after the calendar's last day a new season starts (events SEASON_FINISHED, PRESTIGE_CHANGE). */
	static String nextDay(GameServer s, Map<String, String> p) {
		Team t = s.team(p);
		if (t == null)
			return "error";
		int day = Integer.parseInt(t.f.get("day")) + 1;
		if (day > Functions.CALENDAR.length()) {
			day = 1;
			t.f.put("season", Integer.toString(Integer.parseInt(t.f.get("season")) + 1));
			s.addMessage(t, "SEASON_FINISHED", t.f.get("season"), t.id(), true, "");
			// the season's prestige and matches count again from 0 (the client reloads its team on PRESTIGE_CHANGE)
			t.f.put("prestigeSeason", "0");
			t.f.put("matchesSeason", "0");
			s.addMessage(t, "PRESTIGE_CHANGE", "0", t.id(), true, "");
		}
		t.f.put("day", Integer.toString(day));
		for (String[] a : Functions.COACH_ACTIONS)
			if ("0".equals(a[5]))
				USED.getOrDefault(t.id(), new HashSet<>()).remove(a[0]);
		return "ok";
	}

	/** Uses an offered, usable coach action: 1, else 0. */
	static String coach(GameServer s, Functions f, Map<String, String> p) {
		Team t = s.team(p);
		if (t == null)
			return "0";
		for (String line : f.coachactions(p).split("\n")) {
			String[] c = line.split("\\|");
			if (c[0].equals(Functions.v(p, "action")) && "1".equals(c[6])
					&& USED.computeIfAbsent(t.id(), k -> new HashSet<>()).add(c[0])) {
				s.addMessage(t, "COACH_ACTION", c[0], t.id(), true, "");
				return "1";
			}
		}
		return "0";
	}

	/** GET /kio/news.json: the feed as a JSON array, dated when the server started. */
	static String feed() {
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(STARTED));
		StringBuilder sb = new StringBuilder("[");
		for (String[] n : FEED)
			sb.append(sb.length() > 1 ? "," : "").append(String.format("{\"id\":%s,\"title\":\"%s\",\"excerpt\":\"%s\",\"content\":\"%s\",\"date\":\"%s\",\"categories\":[\"%s\"],\"priority\":%s}",
					n[0], n[1], n[2], n[3], date, n[4], n[5]));
		return sb.append(']').toString();
	}

	// ---- control for tests ----

	/** Sets a column of the team's record, e.g. "day". */
	public static void setTeamField(String token, String key, String value) {
		GameServer s = GameServer.ensureStarted();
		synchronized (s) {
			s.teamsByToken.get(token).f.put(key, value);
		}
	}

	/** Puts an item of the given type (pet) into the team's inventory, as if bought. */
	public static void giveItem(String token, String pet) {
		GameServer s = GameServer.ensureStarted();
		synchronized (s) {
			s.teamsByToken.get(token).inventory.add(functions.item(pet, pet, "1", "0", "0", ""));
		}
	}
}
