// Stand-in of the game server's functions for club jobs: stadium, inventory, shop, packs, promotions, finances (in-memory); not the real game server.
package stubs.gameserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import stubs.gameserver.GameServer.Team;

public final class ClubFunctions {
	/** id, name, description, price, image, category, building hours, upkeep, priceICU, then the item: pet, subtype, opt1. */
	static final String[][] SHOP = {
			{ "301", "Beer stand", "Sells beer at home matches", "25000", "beerstand", "stadium", "0", "500", "0", "Beerstand", "", "" },
			{ "302", "Fan shop", "Sells shirts and scarves at home matches", "40000", "fanshop", "stadium", "0", "800", "0", "Fanshop", "", "" },
			{ "311", "Training field", "Lets your players train", "30000", "trainingfield", "infrastructure", "0", "1000", "0", "Training Field", "1", "" },
			{ "321", "Scout", "Finds players for you", "20000", "scout", "personell", "0", "500", "0", "Scout", "", "0" },
			{ "331", "Relocation", "Move your club to another country", "15000", "relocation", "other", "0", "0", "0", "Relocation", "", "" },
			{ "332", "Crystal ball", "Shows how far a player's training is", "0", "crystal_ball", "other", "0", "0", "3", "Crystal Ball", "", "" },
			{ "341", "Local brewery", "Sponsor: 50,000 a season", "1000", "campaign", "sponsoring", "0", "0", "0", "Campaign", "", "50000" },
			{ "352", "Stadium level 2", "Seats for 2,000 and stands for 5,000", "60000", "stadium_2", "stadium", "48", "2000", "0", "Building Site", "", "" },
			{ "353", "Stadium level 3", "Seats for 5,000 and stands for 10,000", "400000", "stadium_3", "stadium", "96", "5000", "0", "Building Site", "", "" },
			{ "354", "Stadium level 4", "Seats for 12,000 and stands for 20,000", "2000000", "stadium_4", "stadium", "168", "12000", "0", "Building Site", "", "" },
			{ "355", "Stadium level 5", "Seats for 30,000 and stands for 40,000", "10000000", "stadium_5", "stadium", "336", "30000", "0", "Building Site", "", "" } };
	static final String[] SHOP_KEYS = { "id", "name", "description", "price", "available", "image", "category", "buildingtime", "upkeep", "priceICU" };
	/** Seats and stands by stadium level (index = level). */
	static final int[] SEATS = { 0, 0, 2000, 5000, 12000, 30000 }, STANDS = { 1000, 1000, 5000, 10000, 20000, 40000 };
	static final long REFURBISH = 1000000L, ACCELERATE = 1000000L;
	/** Packs sold through the app store: id, name, description, price (cents), maxown, marketname, maxpermonth. */
	static final String[][] PACKS = { { "11", "20 ICU", "A handful of ICU", "199", "0", "icu_20", "0" },
			{ "12", "120 ICU", "A bag of ICU", "999", "0", "icu_120", "0" },
			{ "13", "Premium", "Premium club for good", "1999", "1", "premium", "0" } };
	static final String[] PACK_KEYS = { "id", "name", "description", "price", "maxown", "marketname", "maxpermonth" };
	/** Campaigns: id (name4kioN: the client draws promo_name), description, reward, url. */
	static final String[][] CAMPAIGNS = { { "follow4kio1", "Follow us and get 5 ICU", "5", "https://www.game-shop.example/follow" },
			{ "partner4kio1", "Try the partner game and get 20 ICU", "20", "https://www.game-shop.example/partner" } };
	/** Promo codes the server knows: code, ICU credited (each once per team). */
	static final String[][] CODES = { { "KICKOFF", "20" }, { "STADIUM", "15" } };
	static final Map<String, Integer> RECYCLING = Map.of("Cup", 5000, "KiO Junior Cup", 5000, "KiO Amateur Cup", 10000,
			"KiO Cup", 25000, "KiO Platinum Cup", 50000, "KiO Titan Cup", 100000);
	/** Codes each team has redeemed, by team id. */
	static final Map<Integer, Set<String>> redeemed = new HashMap<>();
	private static GameServer server;
	private static Functions functions;

	private ClubFunctions() {
	}

	static void register(GameServer s, Functions f, Map<String, Function<Map<String, String>, String>> byName) {
		server = s;
		functions = f;
		byName.put("shoplist", p -> shoplist(s.team(p)));
		byName.put("shop", p -> shop(s.team(p), Functions.v(p, "id")));
		byName.put("ticketPrices", p -> ticketPrices(s.team(p), p));
		byName.put("appearance", p -> appearance(s.team(p), p));
		byName.put("recycle", p -> recycle(s.team(p), Functions.v(p, "id")));
		byName.put("extensions", p -> s.team(p) == null ? "" : rows(PACK_KEYS, PACKS));
		// no purchase completes on this machine, so no team owns a pack
		byName.put("extend", p -> "0");
		byName.put("promotions", p -> s.team(p) == null ? "" : rows(new String[] { "id", "description", "reward", "url" }, CAMPAIGNS));
		byName.put("promocode", p -> promocode(s.team(p), Functions.v(p, "code").trim().toUpperCase()));
		f.activators.put("Stadium", p -> refurbish(s.team(p)));
		f.activators.put("Building Site", p -> accelerate(s.team(p), entity(s.team(p), p), Functions.v(p, "sv")));
		f.activators.put("Relocation", p -> rename(s.team(p), entity(s.team(p), p), "countryCode", Functions.v(p, "sv").toLowerCase()));
		f.activators.put("Rename", p -> rename(s.team(p), entity(s.team(p), p), "name", Functions.v(p, "sv")));
		f.activators.put("Rename Stadium", p -> rename(s.team(p), entity(s.team(p), p), "stadiumName", Functions.v(p, "sv")));
		f.activators.put("Clan Foundation", p -> foundClan(s.team(p), entity(s.team(p), p), Functions.v(p, "sv")));
	}

	// ---- test controls (state a club reaches over seasons) ----

	/** A new day: the team has this much cash and its stadium this wear (seats and stands decay); NEW_ITEMS tells the client. */
	public static void newDay(String token, long cash, int seatsDecay, int standsDecay) {
		synchronized (server) {
			Team t = server.teamsByToken.get(token);
			t.f.put("cash", Long.toString(cash));
			find(t, "Stadium").put("buildingtime", Integer.toString(seatsDecay));
			find(t, "Stadium").put("workers", Integer.toString(standsDecay));
			event(t, "NEW_ITEMS");
		}
	}

	/** How many of this type the team owns (count summed). */
	public static int count(String token, String pet) {
		synchronized (server) {
			return count(server.teamsByToken.get(token), pet);
		}
	}

	// ---- functions ----

	/** Stadium levels: only the next level is available, and not while a stadium is being built. */
	static String shoplist(Team t) {
		if (t == null)
			return "";
		List<String> out = new ArrayList<>();
		for (String[] c : SHOP)
			out.add(String.join("|", c[0], c[1], c[2], c[3], available(t, c) ? "1" : "0", c[4], c[5], c[6], c[7], c[8]) + "|");
		return Functions.lines(out);
	}

	static boolean available(Team t, String[] c) {
		Map<String, String> st = find(t, "Stadium");
		return !c[4].startsWith("stadium_") || c[4].equals("stadium_" + (1 + (st == null ? 1 : level(st)))) && find(t, "Building Site") == null;
	}

	/** Pays with cash or ICU (whichever the item is priced in); answers the new item's id, 0 when refused. */
	static String shop(Team t, String id) {
		String[] c = null;
		for (String[] s : SHOP)
			if (s[0].equals(id))
				c = s;
		if (t == null || c == null || !available(t, c) || find(t, "Debt") != null)
			return "0";
		long price = Long.parseLong(c[3]);
		int icu = Integer.parseInt(c[8]);
		if (price > 0 ? cash(t) < price : count(t, "ICU") < icu)
			return "0";
		if (price > 0)
			book(t, "SHOP", -price, c[1]);
		else
			take(t, "ICU", icu);
		Map<String, String> item = add(t, c[9], c[9].equals("Building Site") ? c[4] : c[1], c[10], 1);
		item.put("upkeep", c[7]);
		if (!c[11].isEmpty())
			item.put("opt1", c[11]);
		if (c[9].equals("Campaign")) { // a season's sponsoring: bonus (opt1) until opt2, 34 matches left (opt3)
			item.put("opt2", Long.toString(System.currentTimeMillis() + 90 * 24 * 3600 * 1000L));
			item.put("opt3", "34");
		}
		if (c[9].equals("Building Site")) {
			item.put("buildingtime", Integer.toString(Integer.parseInt(c[6]) * 3600));
			item.put("workers", "1");
		}
		event(t, "RELOAD_INVENTORY");
		return item.get("id");
	}

	static String ticketPrices(Team t, Map<String, String> p) {
		Map<String, String> st = t == null ? null : find(t, "Stadium");
		if (st == null)
			return "false";
		st.put("opt3", Integer.toString(Math.max(0, Integer.parseInt(Functions.or(p.get("seat"), "0")))));
		st.put("opt4", Integer.toString(Math.max(0, Integer.parseInt(Functions.or(p.get("stands"), "0")))));
		return "true";
	}

	/** Kit design: uses up one Kit Design item. */
	static String appearance(Team t, Map<String, String> p) {
		if (t == null || !take(t, "Kit Design", 1))
			return "0";
		t.f.put("color1", Functions.v(p, "color1"));
		t.f.put("color2", Functions.v(p, "color2"));
		t.f.put("emblem", Functions.v(p, "emblem"));
		return "1";
	}

	/** Trophies only; the server pays its own price, not the one the client sends. */
	static String recycle(Team t, String id) {
		Map<String, String> item = null;
		for (Map<String, String> i : t == null ? List.<Map<String, String>>of() : t.inventory)
			if (i.get("id").equals(id))
				item = i;
		Integer cash = item == null ? null : RECYCLING.get(item.get("pet"));
		if (cash == null)
			return "0";
		takeOne(t, item);
		book(t, "RECYCLING", cash, item.get("pet"));
		event(t, "RELOAD_INVENTORY");
		return "1";
	}

	static String promocode(Team t, String code) {
		for (String[] c : CODES)
			if (t != null && c[0].equals(code) && redeemed.computeIfAbsent(t.id(), k -> new HashSet<>()).add(code)) {
				add(t, "ICU", "ICU", "", Integer.parseInt(c[1]));
				event(t, "RELOAD_INVENTORY");
				return c[1];
			}
		return "0";
	}

	// ---- item use ----

	static String refurbish(Team t) {
		Map<String, String> st = find(t, "Stadium");
		if (cash(t) < REFURBISH || "0".equals(st.get("buildingtime")) && "0".equals(st.get("workers")))
			return "0|0|0|0|";
		book(t, "REFURBISHMENT", -REFURBISH, "");
		st.put("buildingtime", "0");
		st.put("workers", "0");
		event(t, "RELOAD_INVENTORY");
		return "1|0|0|0|";
	}

	/**
	 * sv = ICU cost: finishes the site for that many ICU (the client's cost, checked here); no sv: 1,000,000 cash
	 * take a day off, given a worker. A finished stadium site raises the stadium a level.
	 */
	static String accelerate(Team t, Map<String, String> site, String sv) {
		int left = Integer.parseInt(site.get("buildingtime"));
		if (!sv.isEmpty()) {
			if (!sv.equals(Integer.toString(Math.max(1, (left / 3600 + 3) / 4))) || !take(t, "ICU", Integer.parseInt(sv)))
				return "0|0|0|0|";
			left = 0;
		} else {
			if (cash(t) < ACCELERATE || "0".equals(site.get("workers")))
				return "0|0|0|0|";
			book(t, "ACCELERATION", -ACCELERATE, site.get("name"));
			left = Math.max(0, left - 24 * 3600);
		}
		site.put("buildingtime", Integer.toString(left));
		event(t, "BUILDING_SITE_ACCELERATED");
		event(t, "RELOAD_INVENTORY");
		if (left > 0)
			return "1|1|0|0|";
		t.inventory.remove(site);
		String name = site.get("name");
		if (!name.startsWith("stadium_"))
			return "1|1|1|" + add(t, name, name, "", 1).get("id") + "|";
		Map<String, String> st = find(t, "Stadium");
		int level = Integer.parseInt(name.substring(8));
		st.put("subtype", Integer.toString(level));
		st.put("opt1", Integer.toString(SEATS[level]));
		st.put("opt2", Integer.toString(STANDS[level]));
		st.put("upkeep", site.get("upkeep"));
		t.f.put("stadiumType", "Stadium" + (level - 1));
		t.f.put("stadiumSize", Integer.toString(SEATS[level] + STANDS[level]));
		return "1|1|1|" + st.get("id") + "|";
	}

	/** Relocation, renames: sets a team column (and the stadium's name), using up the item. */
	static String rename(Team t, Map<String, String> item, String key, String value) {
		if (value.trim().isEmpty() || key.equals("name") && server.teamByName(value) != null)
			return "0|0|0|0|";
		t.f.put(key, value.trim());
		if (key.equals("stadiumName"))
			find(t, "Stadium").put("name", value.trim());
		takeOne(t, item);
		return "1|1|0|0|";
	}

	/** sv = name|description|abbr|color|image| (see the client's clan foundation dialog). */
	static String foundClan(Team t, Map<String, String> item, String sv) {
		String[] c = sv.split("\\|");
		if (c.length < 5 || !Functions.or(t.f.get("clan"), "").isEmpty())
			return "0|0|0|0|";
		for (Map<String, String> clan : server.clans)
			if (clan.get("abbr").equalsIgnoreCase(c[2]) || clan.get("name").equalsIgnoreCase(c[0]))
				return "0|0|0|0|";
		Map<String, String> clan = new HashMap<>();
		String[] values = { "id", Integer.toString(server.clans.size() + 1), "founder", t.f.get("id"), "name", c[0],
				"description", c[1], "abbr", c[2], "color", c[3], "image", c[4], "prestige", "0",
				"foundation", Long.toString(System.currentTimeMillis()), "abbrPos", "0", "prestigePrevious", "0", "open", "1",
				"score", "0", "scorePrevious", "0", "homepage", "", "season", t.f.get("season") };
		for (int i = 0; i < values.length; i += 2)
			clan.put(values[i], values[i + 1]);
		server.clans.add(clan);
		t.f.put("clan", c[2]);
		takeOne(t, item);
		event(t, "NEW_ITEMS"); // the client reloads its team on it
		return "1|1|0|0|";
	}

	// ---- helpers ----

	static Map<String, String> entity(Team t, Map<String, String> p) {
		for (Map<String, String> i : t.inventory)
			if (i.get("id").equals(p.get("id")))
				return i;
		return null;
	}

	static Map<String, String> find(Team t, String pet) {
		for (Map<String, String> i : t.inventory)
			if (pet.equals(i.get("pet")))
				return i;
		return null;
	}

	static int level(Map<String, String> stadium) {
		return Character.getNumericValue(Functions.or(stadium.get("subtype"), "1").charAt(0));
	}

	static long cash(Team t) {
		return Long.parseLong(t.f.get("cash"));
	}

	static int count(Team t, String pet) {
		int n = 0;
		for (Map<String, String> i : t.inventory)
			if (pet.equals(i.get("pet")))
				n += Integer.parseInt(i.get("count"));
		return n;
	}

	/** Adds to a stack of the same type and subtype, or a new item. */
	static Map<String, String> add(Team t, String pet, String name, String subtype, int count) {
		for (Map<String, String> i : t.inventory)
			if (pet.equals(i.get("pet")) && subtype.equals(i.get("subtype")) && name.equals(i.get("name")) && !pet.equals("Building Site")) {
				i.put("count", Integer.toString(Integer.parseInt(i.get("count")) + count));
				return i;
			}
		Map<String, String> i = functions.item(pet, name, subtype);
		i.put("count", Integer.toString(count));
		t.inventory.add(i);
		return i;
	}

	/** Takes n of a type off the team's stacks; false (nothing taken) when it owns fewer. */
	static boolean take(Team t, String pet, int n) {
		if (count(t, pet) < n)
			return false;
		for (Map<String, String> i : new ArrayList<>(t.inventory))
			while (n > 0 && pet.equals(i.get("pet")) && t.inventory.contains(i)) {
				takeOne(t, i);
				n--;
			}
		return true;
	}

	static void takeOne(Team t, Map<String, String> item) {
		int left = Integer.parseInt(item.get("count")) - 1;
		if (left <= 0)
			t.inventory.remove(item);
		else
			item.put("count", Integer.toString(left));
	}

	/** Moves cash and records the transaction. */
	static void book(Team t, String descr, long amount, String optStr) {
		long before = cash(t);
		t.f.put("cash", Long.toString(before + amount));
		Map<String, String> tr = new HashMap<>();
		String[] values = { "date", Long.toString(System.currentTimeMillis()), "descr", descr, "before", Long.toString(before),
				"amount", Long.toString(amount), "after", Long.toString(before + amount), "opt", "0", "optStr", optStr };
		for (int i = 0; i < values.length; i += 2)
			tr.put(values[i], values[i + 1]);
		t.transactions.add(tr);
	}

	static void event(Team t, String type) {
		server.addMessage(t, type, "", t.id(), true, "");
	}

	static String rows(String[] keys, String[][] catalogue) {
		List<Map<String, String>> out = new ArrayList<>();
		for (String[] c : catalogue) {
			Map<String, String> m = new HashMap<>();
			for (int i = 0; i < keys.length; i++)
				m.put(keys[i], c[i]);
			out.add(m);
		}
		return Functions.rows(keys, out);
	}
}
