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
	/** Specials: id, type, description, start and end (days from the server's start), priority. */
	static final String[][] SPECIALS = { { "1", "SHOPITEM_DISCOUNT_PERCENT", "20% off all stadium items", "-1", "3", "30" },
			{ "2", "PACK_PURCHASE_REWARD", "An Energydrink with every pack", "2", "4", "20" } };
	/** Coach actions each team has used (team id -> action ids); actions not "once" are offered again the next day. */
	static final Map<Integer, Set<String>> USED = new HashMap<>();
	private static final long STARTED = System.currentTimeMillis();

	private MainScreenFunctions() {
	}

	static void register(GameServer s, Functions f, Map<String, Function<Map<String, String>, String>> byName) {
		byName.put("nextDay", p -> nextDay(s, p));
		byName.put("coach", p -> coach(s, f, p));
		byName.put("specials", MainScreenFunctions::specials);
		f.activators.put("Coach Course", p -> learn(s, p));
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

	/** The running and coming specials (max of them); remaining seconds: until the end if running, else until the start. */
	static String specials(Map<String, String> p) {
		long now = System.currentTimeMillis(), day = 24 * 3600 * 1000L;
		List<String> out = new ArrayList<>();
		for (String[] sp : SPECIALS) {
			long start = STARTED + Long.parseLong(sp[3]) * day, end = STARTED + Long.parseLong(sp[4]) * day;
			boolean active = start <= now && now < end;
			if (now < end && out.size() < Integer.parseInt(Functions.or(Functions.v(p, "max"), "5")))
				out.add(String.join("|", sp[0], sp[1], sp[2], Long.toString(start), Long.toString(end), sp[5], active ? "1" : "0",
						active ? "0" : "1", Long.toString(((active ? end : start) - now) / 1000)) + "|");
		}
		return Functions.lines(out);
	}

	/** A Coach Course teaches the team's coach the action sv (opt3 lists the learned ones) if it has the experience (opt2). */
	static String learn(GameServer s, Map<String, String> p) {
		Team t = s.team(p);
		Map<String, String> coach = Functions.coach(t);
		String learned = coach == null ? "" : Functions.v(coach, "opt3");
		for (String[] a : Functions.COACH_ACTIONS)
			if (coach != null && a[0].equals(Functions.v(p, "sv")) && !Functions.knows(coach, a[0])
					&& Integer.parseInt(Functions.or(coach.get("opt2"), "0")) >= Integer.parseInt(a[3])
					&& (a[6].isEmpty() || Functions.knows(coach, a[6]))) {
				coach.put("opt3", learned.isEmpty() ? a[0] : learned + "," + a[0]);
				SquadFunctions.take(t, "Coach Course", 1);
				s.addMessage(t, "RELOAD_INVENTORY", "", t.id(), true, "");
				return "1|1|0|0|";
			}
		return "0|0|0|0|";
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
}
