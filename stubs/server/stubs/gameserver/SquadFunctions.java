// Stand-in of the game server's functions for squad and player jobs: line-up, players, training, academy, coach (in-memory); not the real game server.
package stubs.gameserver;

import static stubs.gameserver.Functions.or;
import static stubs.gameserver.Functions.rows;
import static stubs.gameserver.Functions.v;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import stubs.gameserver.GameServer.Team;

final class SquadFunctions {
	/** Teams whose line-up is locked (a match is about to start). */
	static final Set<Integer> locked = new HashSet<>();
	static final int TRAINING_INTERVAL = 2;
	/** Rookie contract upgrades: from, to, rookie points, horizontal (1) or vertical (2), as the client's descriptors. */
	static final String[][] UPGRADES = { { "silver", "silver_specialist", "7", "1" }, { "silver", "gold", "7", "2" },
			{ "silver_specialist", "gold_specialist", "7", "2" }, { "gold", "gold_specialist", "14", "1" },
			{ "gold_specialist", "platinum_specialist", "14", "2" }, { "platinum_specialist", "platinum_specialist_top", "58", "1" } };
	static final String[] POSITIONS = { "GOAL", "WING_BACK", "CENTER_BACK", "DEF_MIDFIELD", "OFF_MIDFIELD", "ATTACKER" };
	static final int EXCHANGE_COST = 7;

	private SquadFunctions() {
	}

	static void register(GameServer s, Functions f, Map<String, Function<Map<String, String>, String>> byName) {
		Function<Map<String, String>, String> register = byName.get("register");
		byName.put("register", p -> { // every player of a new team has a contract
			String token = register.apply(p);
			Team t = s.teamsByToken.get(token);
			if (t != null)
				for (Map<String, String> pl : t.players)
					t.inventory.add(contract(f, pl));
			return token;
		});
		byName.put("saveTeamSquad", p -> saveTeamSquad(s, p));
		byName.put("offerPlayer", p -> {
			Map<String, String> pl = own(s, p, "playerId");
			if (pl == null || Long.parseLong(or(v(p, "fee"), "0")) < 0)
				return "-1";
			pl.put("currentTransferFee", v(p, "fee"));
			pl.put("auctionFactor", or(v(p, "auction"), "0"));
			return v(p, "fee");
		});
		byName.put("setfreePlayer", p -> {
			Map<String, String> pl = own(s, p, "playerId");
			if (pl == null || "0".equals(pl.get("positionZ")))
				return "0";
			s.team(p).players.remove(pl);
			s.team(p).inventory.remove(contractOf(s.team(p), pl));
			return "1";
		});
		byName.put("negotiation", p -> negotiation(s, p));
		byName.put("training", p -> training(s, p));
		f.activators.put("Crystal Ball", p -> {
			Map<String, String> pl = own(s, p, "v");
			if (pl == null)
				return "0|0|0|0|";
			String q = pl.get("quality");
			int pluses = q.length() - q.replace("+", "").length();
			event(s, p, "CRYSTAL_BALL", pl.get("id") + "," + (Integer.parseInt(q.replace("+", "")) + 10 * pluses) + "," + pl.get("name"));
			return consume(s, p);
		});
		f.activators.put("Rename Player", p -> {
			Map<String, String> pl = own(s, p, "v");
			if (pl == null || v(p, "sv").length() < 5)
				return "0|0|0|0|";
			String[] names = v(p, "sv").split(",", 2); // lastname,firstname
			pl.put("name", names[0]);
			pl.put("firstname", names.length > 1 ? names[1] : pl.get("firstname"));
			event(s, p, "RELOAD_SQUAD", "");
			return consume(s, p);
		});
		f.activators.put("Boost", p -> {
			Map<String, String> pl = own(s, p, "v");
			if (pl == null)
				return "0|0|0|0|";
			pl.put("opt1", or(item(s, p).get("opt1"), "1"));
			pl.put("opt2", Long.toString(System.currentTimeMillis() + 7 * 24 * 3600 * 1000L));
			event(s, p, "RELOAD_SQUAD", "");
			return consume(s, p);
		});
		f.activators.put("Energydrink", p -> {
			boolean xxl = "xxl".equals(item(s, p).get("subtype"));
			for (Map<String, String> pl : s.team(p).players)
				pl.put("health", Integer.toString(xxl ? 100 : Math.min(100, Integer.parseInt(pl.get("health")) + 30)));
			event(s, p, "RELOAD_SQUAD", xxl ? "Energydrink_xxl" : "Energydrink");
			return consume(s, p);
		});
		f.activators.put("Academy", p -> "1|0|0|0|"); // the daily ping: nothing to hand out here
		f.activators.put("Rookie Contract", p -> rookieContract(s, f, p));
	}

	/** players = "id;x,y|..." (11 own players); a locked or otherwise refused line-up leaves the squad as it is. */
	static String saveTeamSquad(GameServer s, Map<String, String> p) {
		Team t = s.team(p);
		if (t == null)
			return "";
		Map<Map<String, String>, String[]> lineUp = new LinkedHashMap<>();
		for (String entry : v(p, "players").split("\\|")) {
			String[] idPos = entry.split(";");
			Map<String, String> pl = idPos.length == 2 ? find(t, idPos[0]) : null;
			if (pl != null)
				lineUp.put(pl, idPos[1].split("[,;]"));
		}
		if (lineUp.size() != 11 || locked.contains(t.id())) {
			s.addMessage(t, "SQUAD_INVALID", "", t.id(), true, "");
			return rows(Functions.PLAYER_KEYS, t.players);
		}
		for (Map<String, String> pl : t.players) {
			String[] pos = lineUp.get(pl);
			pl.put("positionX", pos == null ? "0" : pos[0]);
			pl.put("positionY", pos == null ? "0" : pos[1]);
			pl.put("positionZ", pos == null ? "1" : "0");
		}
		t.f.put("tactics", or(v(p, "scheme"), t.f.get("tactics")));
		return rows(Functions.PLAYER_KEYS, t.players);
	}

	/** Offers id|player|addSeasons|newSalary|cost|ICUcost; with accept=<id> the offer is signed (answers 1, or 0). */
	static String negotiation(GameServer s, Map<String, String> p) {
		Map<String, String> pl = own(s, p, "player");
		if (pl == null)
			return v(p, "accept").isEmpty() ? "" : "0";
		int salary = Integer.parseInt(pl.get("salary"));
		StringBuilder offers = new StringBuilder();
		for (int seasons = 1; seasons <= 2; seasons++) {
			int newSalary = salary * (100 + 10 * seasons) / 100, cost = salary * 2 * seasons, icu = seasons * 5;
			if (Integer.toString(seasons).equals(v(p, "accept"))) {
				Team t = s.team(p);
				long cash = Long.parseLong(t.f.get("cash"));
				if (cash < cost || !take(t, "ICU", icu))
					return "0";
				t.f.put("cash", Long.toString(cash - cost));
				pl.put("salary", Integer.toString(newSalary));
				Map<String, String> c = contractOf(t, pl);
				c.put("opt2", Integer.toString(Integer.parseInt(c.get("opt2")) + seasons));
				c.put("opt3", pl.get("salary"));
				event(s, p, "RELOAD_INVENTORY", "");
				event(s, p, "RELOAD_SQUAD", "");
				return "1";
			}
			offers.append(String.join("|", Integer.toString(seasons), pl.get("id"), Integer.toString(seasons),
					Integer.toString(newSalary), Integer.toString(cost), Integer.toString(icu))).append("|\n");
		}
		return v(p, "accept").isEmpty() ? offers.toString() : "0";
	}

	/** p=100 a successful minigame: +1 quality; every training tires the player and starts the interval (a Training Center or a level 2 field skips it). */
	static String training(GameServer s, Map<String, String> p) {
		Team t = s.team(p);
		Map<String, String> pl = own(s, p, "playerId");
		Map<String, String> field = t == null ? null : ClubFunctions.find(t, "Training Field");
		boolean atOnce = field != null && "2".equals(field.get("subtype")) || t != null && ClubFunctions.find(t, "Training Center") != null;
		if (pl == null || !"100".equals(pl.get("health")) || !pl.get("quality").contains("+")
				|| !atOnce && !"0".equals(or(t.f.get("nextTraining"), "0")))
			return "0|";
		if ("1".equals(p.get("socks")) && !take(t, "Wondersocks", 1))
			return "0|";
		t.f.put("nextTraining", Integer.toString(TRAINING_INTERVAL));
		int beers = Integer.parseInt(or(v(p, "beerCount"), "0"));
		pl.put("health", Integer.toString(Math.max(30, 70 - 5 * beers)));
		if (!"100".equals(v(p, "p")))
			return "0|";
		String q = pl.get("quality");
		int pluses = q.length() - q.replace("+", "").length();
		pl.put("quality", (Integer.parseInt(q.replace("+", "")) + 1) + q.substring(q.length() - pluses));
		return "1|" + GameServer.row(Functions.PLAYER_KEYS, pl);
	}

	/** sv=upgrade with v=1 (horizontal) or 2 (vertical) upgrades for rookie points; otherwise the contract becomes a rookie. */
	static String rookieContract(GameServer s, Functions f, Map<String, String> p) {
		Team t = s.team(p);
		Map<String, String> c = item(s, p);
		long pos = Long.parseLong(or(v(p, "v"), "-1"));
		if ("upgrade".equals(v(p, "sv"))) {
			for (String[] u : UPGRADES)
				if (u[0].equals(c.get("subtype")) && u[3].equals(Long.toString(pos)) && take(t, "Rookie Point", Integer.parseInt(u[2]))) {
					c.put("subtype", u[1]);
					event(s, p, "RELOAD_INVENTORY", "");
					return "1|1|0|0|";
				}
			return "0|0|0|0|";
		}
		boolean chosen = pos >= 0 || !v(p, "sv").isEmpty();
		if (t.players.size() >= 40 || pos >= POSITIONS.length || chosen && !take(t, "Rookie Point", EXCHANGE_COST))
			return "0|0|0|0|";
		Map<String, String> rookie = f.player(t, f.random, 11);
		String sub = c.get("subtype");
		int base = sub.startsWith("platinum") ? 60 : sub.startsWith("gold") ? 45 : 30;
		rookie.put("quality", (base + f.random.nextInt(15)) + "++");
		rookie.put("age", "18");
		rookie.put("positionX", "0");
		rookie.put("positionY", "0");
		rookie.put("positionZ", "1");
		rookie.put("inDays", "0");
		rookie.put("playerPosition", pos >= 0 ? POSITIONS[(int) pos] : POSITIONS[f.random.nextInt(POSITIONS.length)]);
		if (sub.contains("specialist"))
			rookie.put("specialist", v(p, "sv").isEmpty() ? "HEADER" : v(p, "sv"));
		t.players.add(rookie);
		t.inventory.add(contract(f, rookie));
		t.inventory.remove(c);
		event(s, p, "RELOAD_SQUAD", "Rookie Contract," + rookie.get("id"));
		return "1|1|0|" + rookie.get("id") + "|";
	}

	// ---- helpers ----

	/** Player Contract: opt1 player id, opt2 seasons, opt3 salary. */
	static Map<String, String> contract(Functions f, Map<String, String> pl) {
		return f.item("Player Contract", "", "", pl.get("id"), "2", pl.get("salary"));
	}

	static Map<String, String> contractOf(Team t, Map<String, String> pl) {
		for (Map<String, String> i : t.inventory)
			if ("Player Contract".equals(i.get("pet")) && pl.get("id").equals(i.get("opt1")))
				return i;
		return null;
	}

	/** The request's own player, the id under the given parameter. */
	static Map<String, String> own(GameServer s, Map<String, String> p, String key) {
		Team t = s.team(p);
		return t == null ? null : find(t, v(p, key));
	}

	static Map<String, String> find(Team t, String id) {
		for (Map<String, String> pl : t.players)
			if (pl.get("id").equals(id))
				return pl;
		return null;
	}

	static Map<String, String> item(GameServer s, Map<String, String> p) {
		for (Map<String, String> i : s.team(p).inventory)
			if (i.get("id").equals(p.get("id")))
				return i;
		return null;
	}

	/** Uses up one of the activated item: "success|consumed|buildingSiteCompleted|newID|". */
	static String consume(GameServer s, Map<String, String> p) {
		Map<String, String> i = item(s, p);
		take(s.team(p), i.get("pet"), 1);
		return "1|1|0|0|";
	}

	/** Removes n of the item type (counts of stacks), or nothing when the team has fewer. */
	static boolean take(Team t, String pet, int n) {
		int have = 0;
		for (Map<String, String> i : t.inventory)
			if (pet.equals(i.get("pet")))
				have += Integer.parseInt(i.get("count"));
		if (have < n)
			return false;
		for (Iterator<Map<String, String>> it = t.inventory.iterator(); it.hasNext() && n > 0;) {
			Map<String, String> i = it.next();
			if (!pet.equals(i.get("pet")))
				continue;
			int c = Integer.parseInt(i.get("count")), used = Math.min(c, n);
			n -= used;
			if (used == c)
				it.remove();
			else
				i.put("count", Integer.toString(c - used));
		}
		return true;
	}

	static void event(GameServer s, Map<String, String> p, String type, String data) {
		Team t = s.team(p);
		s.addMessage(t, type, data, t.id(), true, "");
	}
}
