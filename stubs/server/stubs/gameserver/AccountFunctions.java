// Stand-in of the game server's functions for account jobs: register by hand, log in, terms, profile and settings (in-memory); not the real game server.
package stubs.gameserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import stubs.gameserver.GameServer.Team;

final class AccountFunctions {
	/** Packs the server sells: id, name, maxAllowed. */
	static final String[][] PACKS = { { "1", "Cash pack", "10" }, { "2", "Transfer pack", "5" }, { "3", "Stadium pack", "3" } };
	/** Team settings (setting/getSetting) and owned packs (pack id to count), by team id. */
	static final Map<Integer, Map<String, String>> settings = new HashMap<>();
	static final Map<Integer, Map<Integer, Integer>> packs = new HashMap<>();
	/** Teams registered per device (aid). */
	static final Map<String, Integer> teamsOnDevice = new HashMap<>();
	/** What the server mailed, by address. */
	static final Map<String, List<String>> mails = new HashMap<>();

	private AccountFunctions() {
	}

	static void register(GameServer s, Functions f, Map<String, Function<Map<String, String>, String>> byName) {
		Function<Map<String, String>, String> register = byName.get("register");
		byName.put("register", p -> {
			String token = register.apply(p);
			if (s.teamsByToken.containsKey(token))
				teamsOnDevice.merge(Functions.v(p, "aid"), 1, Integer::sum);
			return token;
		});
		byName.put("countTeamsForDeviceId", p -> teamsOnDevice.getOrDefault(Functions.v(p, "aid"), 0) + "|");
		byName.put("setting", p -> {
			Team t = s.team(p);
			if (t == null || Functions.v(p, "key").isEmpty())
				return "error";
			settings.computeIfAbsent(t.id(), k -> new HashMap<>()).put(Functions.v(p, "key"), Functions.v(p, "value"));
			return "ok";
		});
		byName.put("getSetting", p -> {
			Team t = s.team(p);
			String v = t == null ? null : "email".equals(p.get("key")) ? t.email
					: settings.getOrDefault(t.id(), new HashMap<>()).get(Functions.v(p, "key"));
			return (v == null ? "" : v.replace('|', '/')) + "|";
		});
		byName.put("getTeamExtensions", p -> {
			Team t = s.team(p);
			List<String> out = new ArrayList<>();
			if (t != null)
				for (Map.Entry<Integer, Integer> e : new TreeMap<>(packs.getOrDefault(t.id(), new HashMap<>())).entrySet()) {
					String[] pack = PACKS[e.getKey() - 1];
					out.add(String.join("|", pack[0], pack[1], pack[2], e.getValue().toString(), "0") + "|");
				}
			return Functions.lines(out);
		});
	}

	/** Mails the team's password to its address. */
	static void mailPassword(Team t) {
		mails.computeIfAbsent(t.email, k -> new ArrayList<>()).add("Your password for " + t.f.get("name") + ": " + t.password);
	}
}
