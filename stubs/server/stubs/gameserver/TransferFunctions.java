// Stand-in of the game server's functions for transfer and scouting jobs (in-memory); not the real game server.
package stubs.gameserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;

import stubs.gameserver.GameServer.Team;

/** Transfer list, buying, scouting; the static methods at the end are test controls. */
public final class TransferFunctions {
	static final String[] ENTRY_KEYS = GameServer.concat(Functions.PLAYER_KEYS, "contractLength");
	static final String[] POSITIONS = { "GOAL", "WING_BACK", "CENTER_BACK", "DEF_MIDFIELD", "OFF_MIDFIELD", "ATTACKER" };
	static final String[] COUNTRIES = { "de", "fr", "es", "it", "nl", "at" };
	/** The server's own players on the list, per position: quality, fee (<0: ICU), auction factor. */
	static final int[][] CATALOGUE = { { 18, 20000, 0 }, { 25, 40000, 0 }, { 32, 65000, 0 }, { 22, 150000, 0 },
			{ 50, 40000, 0 }, { 28, 30000, 600 }, { 30, -20, 0 }, { 45, -40, 0 } };
	static final long DAY = 24 * 3600 * 1000L, SCOUT_TRIP = 2 * 3600 * 1000L;

	/** Players without a team on the list (filled on first use). */
	static final List<Map<String, String>> market = new ArrayList<>();
	/** Per team id: the search its scout is on, and the players he brought back (offered to that team only). */
	static final Map<Integer, Map<String, String>> searches = new HashMap<>();
	static final Map<Integer, List<Map<String, String>>> found = new HashMap<>();
	static Functions f;
	static int nextJob = 1;

	private TransferFunctions() {
	}

	static void register(GameServer s, Functions f, Map<String, Function<Map<String, String>, String>> byName) {
		TransferFunctions.f = f;
		byName.put("getTransferList", p -> getTransferList(s, p));
		byName.put("buyPlayer", p -> buyPlayer(s, p));
		byName.put("sendScout", p -> sendScout(s, p));
		byName.put("getScoutResults", p -> getScoutResults(s, p));
		Function<Map<String, String>, String> inventory = byName.get("getInventory");
		byName.put("getInventory", p -> {
			arrive(s, s.team(p));
			return inventory.apply(p);
		});
	}

	/** The listed players (fee != 0) matching pos, Q, age, fee, plusSigns, specialist, foot; premium=1 those priced in ICU. */
	static String getTransferList(GameServer s, Map<String, String> p) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> pl : listed(s)) {
			long fee = Long.parseLong(pl.get("currentTransferFee"));
			int q = q(pl), age = Integer.parseInt(pl.get("age"));
			if ((fee < 0) == "1".equals(p.get("premium")) && ("ALL".equals(p.get("pos")) || pl.get("playerPosition").equals(p.get("pos")))
					&& q >= num(p, "minQ", 0) && q <= num(p, "maxQ", 999) && age >= num(p, "minAge", 0) && age <= num(p, "maxAge", 99)
					&& (fee < 0 || fee >= num(p, "minFee", 0) && (num(p, "maxFee", -1) < 0 || fee <= num(p, "maxFee", -1)))
					&& pl.get("quality").length() - Integer.toString(q).length() >= num(p, "plusSigns", 0)
					&& (Functions.v(p, "specialist").isEmpty() || p.get("specialist").equals(pl.get("specialist")))
					&& (Functions.v(p, "foot").isEmpty() || p.get("foot").equals(pl.get("foot"))))
				out.add(pl);
		}
		int from = Math.min(num(p, "offset", 0), out.size());
		return Functions.rows(ENTRY_KEYS, out.subList(from, Math.min(from + num(p, "count", 20), out.size())));
	}

	/**
	 * fee must be the listed price (a scout's exclusive offer: its ICU-only price opt1, or its ICU part opt2 plus the
	 * cash part opt3). Answers the player id, -1 not listed, -2 other price, -4 sold within a day, 0 refused.
	 */
	static String buyPlayer(GameServer s, Map<String, String> p) {
		Team t = s.team(p), seller = null;
		if (t == null)
			return "0";
		String id = Functions.v(p, "playerId");
		long fee = num(p, "fee", 0), icu, cash;
		Map<String, String> pl = null;
		List<Map<String, String>> from = null;
		for (Map<String, String> m : listed(s))
			if (m.get("id").equals(id)) {
				pl = m;
				seller = m.get("teamId") == null ? null : s.teamsById.get(Integer.parseInt(m.get("teamId")));
				from = seller == null ? market : seller.players;
			}
		for (Map<String, String> m : found.getOrDefault(t.id(), new ArrayList<>()))
			if (m.get("id").equals(id)) {
				pl = m;
				from = found.get(t.id());
			}
		if (pl == null)
			return "-1";
		if ("ANONYMOUS".equals(pl.get("teamName"))) {
			boolean icuOnly = fee == Long.parseLong(pl.get("opt1"));
			if (!icuOnly && fee != Long.parseLong(pl.get("opt2")))
				return "-2";
			icu = fee;
			cash = icuOnly ? 0 : Long.parseLong(pl.get("opt3"));
		} else {
			if (fee != Long.parseLong(pl.get("currentTransferFee")))
				return "-2";
			icu = Math.max(0, -fee);
			cash = Math.max(0, fee);
		}
		if (System.currentTimeMillis() - Long.parseLong(Functions.or(pl.get("soldAt"), "0")) < DAY)
			return "-4";
		Map<String, String> icuItem = item(t, "ICU");
		if (seller == t || t.players.size() >= 40 || cash > Long.parseLong(t.f.get("cash"))
				|| icu > (icuItem == null ? 0 : Integer.parseInt(icuItem.get("count"))))
			return "0";
		from.remove(pl);
		t.f.put("cash", Long.toString(Long.parseLong(t.f.get("cash")) - cash));
		if (icu > 0)
			icuItem.put("count", Long.toString(Long.parseLong(icuItem.get("count")) - icu));
		if (seller != null)
			seller.f.put("cash", Long.toString(Long.parseLong(seller.f.get("cash")) + cash));
		Map<String, String> scout = item(t, "Scout");
		if (from == found.get(t.id()) && scout != null)
			scout.put("opt3", Integer.toString(-from.size()));
		String[] values = { "teamId", t.f.get("id"), "teamName", t.f.get("name"), "color1", t.f.get("color1"),
				"color2", t.f.get("color2"), "currentTransferFee", "0", "lastTransferFee", Long.toString(cash),
				"auctionFactor", "0", "positionX", "0", "positionY", "0", "positionZ", "1", "inDays", "0",
				"soldAt", Long.toString(System.currentTimeMillis()), "opt1", "0", "opt2", "0", "opt3", Functions.or(pl.get("personality"), pl.get("opt3")) };
		for (int i = 0; i < values.length; i += 2)
			pl.put(values[i], values[i + 1]);
		t.players.add(pl);
		s.addMessage(t, "RELOAD_SQUAD", "PLAYER_BOUGHT," + id, t.id(), true, "");
		if (icu > 0 || from == found.get(t.id()))
			s.addMessage(t, "RELOAD_INVENTORY", "", t.id(), true, "");
		return id;
	}

	/** Sends the team's scout (if he is at home: opt1, his return time, has passed) on a search; answers the job id. */
	static String sendScout(GameServer s, Map<String, String> p) {
		Team t = s.team(p);
		Map<String, String> scout = t == null ? null : item(t, "Scout");
		if (scout == null || Long.parseLong(scout.get("opt1")) > System.currentTimeMillis())
			return "0";
		scout.put("opt1", Long.toString(System.currentTimeMillis() + SCOUT_TRIP));
		scout.put("opt3", "0");
		searches.put(t.id(), new HashMap<>(p));
		found.remove(t.id());
		return Integer.toString(nextJob++);
	}

	/** The players the scout found (a discovery scout's find: one ANONYMOUS exclusive offer); scout=<id>: that scout's offers. */
	static String getScoutResults(GameServer s, Map<String, String> p) {
		Team t = s.team(p);
		if (t == null)
			return "";
		arrive(s, t);
		Map<String, String> scout = item(t, "Scout");
		List<Map<String, String>> finds = found.getOrDefault(t.id(), new ArrayList<>());
		if (p.containsKey("scout"))
			return scout != null && scout.get("id").equals(p.get("scout")) ? Functions.rows(ENTRY_KEYS, finds) : "";
		return Functions.rows(Functions.PLAYER_KEYS, finds);
	}

	/** A scout whose return time has passed brings back up to three players that fit his search. */
	static void arrive(GameServer s, Team t) {
		Map<String, String> scout = t == null ? null : item(t, "Scout"), search = t == null ? null : searches.get(t.id());
		if (search == null || scout == null || Long.parseLong(scout.get("opt1")) > System.currentTimeMillis())
			return;
		searches.remove(t.id());
		Random r = new Random(t.id() * 31L + nextJob);
		boolean discovery = "1".equals(scout.get("opt2"));
		List<Map<String, String>> finds = new ArrayList<>();
		int minQ = Math.max(1, num(search, "fromQ", 1)), minAge = Math.max(16, num(search, "fromAge", 16));
		for (int i = 0; i < (discovery ? 1 : 3); i++) {
			String pos = Functions.v(search, "position");
			int q = minQ + r.nextInt(Math.max(1, Math.min(num(search, "toQ", 99), 99) - minQ + 1));
			Map<String, String> pl = player(s, r, "ALL".equals(pos) || pos.isEmpty() ? POSITIONS[r.nextInt(6)] : pos, q, q * q * 60);
			pl.put("quality", q + Functions.v(search, "prospects"));
			pl.put("age", Integer.toString(minAge + r.nextInt(Math.max(1, num(search, "toAge", 40) - minAge + 1))));
			if (!Functions.v(search, "specialist").isEmpty())
				pl.put("specialist", search.get("specialist"));
			if (!Functions.v(search, "foot").isEmpty())
				pl.put("foot", search.get("foot"));
			if (discovery) {
				String[] offer = { "teamName", "ANONYMOUS", "currentTransferFee", "0", "opt1", Integer.toString(q),
						"opt2", Integer.toString(q / 2), "opt3", Integer.toString(q * q * 30) };
				for (int k = 0; k < offer.length; k += 2)
					pl.put(offer[k], offer[k + 1]);
			}
			finds.add(pl);
		}
		found.put(t.id(), finds);
		scout.put("opt3", discovery ? "0" : Integer.toString(-finds.size()));
		s.addMessage(t, "RELOAD_INVENTORY", "", t.id(), true, "");
	}

	/** The server's players on the list, and the team players their owners listed. */
	static List<Map<String, String>> listed(GameServer s) {
		if (market.isEmpty()) {
			Random r = new Random(7);
			for (String pos : POSITIONS)
				for (int[] c : CATALOGUE) {
					Map<String, String> pl = player(s, r, pos, c[0], c[1]);
					pl.put("auctionFactor", Integer.toString(c[2]));
					market.add(pl);
				}
		}
		List<Map<String, String>> out = new ArrayList<>();
		for (Team t : s.teamsById.values())
			out.addAll(t.players);
		out.addAll(0, market);
		out.removeIf(pl -> "0".equals(pl.get("currentTransferFee")));
		return out;
	}

	/** A player without a team, of that position and quality, at that fee. */
	static Map<String, String> player(GameServer s, Random r, String pos, int q, long fee) {
		Team none = new Team();
		none.f.put("countryCode", COUNTRIES[r.nextInt(COUNTRIES.length)]);
		Map<String, String> pl = f.player(none, r, 11);
		String[] values = { "playerPosition", pos, "quality", q + (r.nextInt(3) == 0 ? "+" : ""),
				"value", Integer.toString(q * q * 50), "salary", Integer.toString(q * 30), "currentTransferFee", Long.toString(fee),
				"contractLength", Integer.toString(1 + r.nextInt(3)), "inDays", "9999", "personality", pl.get("opt3") };
		for (int i = 0; i < values.length; i += 2)
			pl.put(values[i], values[i + 1]);
		return pl;
	}

	static Map<String, String> item(Team t, String pet) {
		for (Map<String, String> m : t.inventory)
			if (pet.equals(m.get("pet")))
				return m;
		return null;
	}

	static int q(Map<String, String> pl) {
		return Integer.parseInt(pl.get("quality").replace("+", ""));
	}

	static int num(Map<String, String> p, String key, int dflt) {
		try {
			return Integer.parseInt(Functions.v(p, key).trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	// ---- test controls ----

	/** The team's squad grows to n players; its squad reloads. */
	public static void squadSize(String token, int n) {
		GameServer s = GameServer.ensureStarted();
		synchronized (s) {
			Team t = s.teamsByToken.get(token);
			Random r = new Random(n);
			while (t.players.size() < n)
				t.players.add(f.player(t, r, 11 + r.nextInt(6)));
			s.addMessage(t, "RELOAD_SQUAD", "", t.id(), true, "");
		}
	}

	/** The owner (or the server) lists the player at fee (ICU if negative; 0 takes him off the list). */
	public static void offer(int playerId, long fee) {
		GameServer s = GameServer.ensureStarted();
		synchronized (s) {
			for (Map<String, String> pl : listedOrOwned(s))
				if (pl.get("id").equals(Integer.toString(playerId)))
					pl.put("currentTransferFee", Long.toString(fee));
		}
	}

	/** The team's scout trip is over (his return time is now). */
	public static void scoutReturns(String token) {
		GameServer s = GameServer.ensureStarted();
		synchronized (s) {
			item(s.teamsByToken.get(token), "Scout").put("opt1", Long.toString(System.currentTimeMillis()));
		}
	}

	/** The id of the team the player plays for, or null. */
	public static String ownerOf(int playerId) {
		GameServer s = GameServer.ensureStarted();
		synchronized (s) {
			for (Team t : s.teamsById.values())
				for (Map<String, String> pl : t.players)
					if (pl.get("id").equals(Integer.toString(playerId)))
						return t.f.get("id");
			return null;
		}
	}

	private static List<Map<String, String>> listedOrOwned(GameServer s) {
		List<Map<String, String>> out = new ArrayList<>(market);
		for (Team t : s.teamsById.values())
			out.addAll(t.players);
		return out;
	}
}
