// Stand-in of the game server's functions for social jobs: messages, buddies, clans, other teams, achievements, top lists (in-memory); not the real game server.
package stubs.gameserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import stubs.gameserver.GameServer.Team;

final class SocialFunctions {
	static final String[] BUDDY_KEYS = { "id", "teamIdSender", "teamIdFriend", "teamNameSender", "teamNameFriend",
			"senderOnline", "friendOnline", "colorFriend1", "colorFriend2", "emblemTypeFriend", "confirmed", "started",
			"countryCode", "playing", "stars", "kik" };
	static final String[] TOPLIST_KEYS = GameServer.concat(GameServer.TEAM_KEYS, "place", "cash", "value");
	/** Achievement id, description, thresholds for silver, gold, platinum. */
	static final Object[][] ACHIEVEMENTS = { { "Matches", "Matches played", 10, 100, 1000 },
			{ "Wins", "Matches won", 5, 50, 500 }, { "Goals", "Goals scored", 5, 50, 500 } };
	static final String[] LEVELS = { "silver", "gold", "platinum" };
	/** Two bumps at most this far apart (ms) make the two teams buddies. */
	static final long BUMP_WINDOW = 5000;
	/** The Clan Challenge: matches the members play within its days. */
	static final int CHALLENGE_MATCHES = 20, CHALLENGE_DAYS = 7;

	/** Buddy pairs: sender a, friend b, confirmed 0/1, started (ms). */
	static final List<Map<String, String>> buddies = new ArrayList<>();
	/** Latest bump per team id: its time stamp. */
	static final Map<Integer, Long> bumps = new HashMap<>();
	static final List<Map<String, String>> feedback = new ArrayList<>();
	/** When each team's phone last polled its events: online while within ONLINE ms. */
	static final Map<Integer, Long> lastPoll = new HashMap<>();
	static final long ONLINE = 30000;
	static long nextBuddyId = 1;
	/** Deleted inbox messages per team: an offer can still be declined after its message was deleted. */
	static final Map<Integer, List<Map<String, String>>> deleted = new HashMap<>();

	private SocialFunctions() {
	}

	static void register(GameServer s, Functions f, Map<String, Function<Map<String, String>, String>> byName) {
		byName.put("deleteMessage", p -> {
			Team t = s.team(p);
			Map<String, String> m = t == null ? null : message(t.messages, p.get("messageId"));
			if (m == null)
				return "error";
			t.messages.remove(m);
			deleted.computeIfAbsent(t.id(), k -> new ArrayList<>()).add(m);
			return "ok";
		});
		byName.put("acceptOffer", p -> acceptOffer(s, f, p));
		byName.put("findBuddies", p -> findBuddies(s, p));
		byName.put("findTeamByName", p -> {
			Team t = s.teamByName(Functions.v(p, "ttf"));
			return t == null ? "" : f.teamRow(t, GameServer.TEAM_KEYS);
		});
		byName.put("createNewBuddyInvitation", p -> invite(s, p));
		byName.put("confirmBuddyInvitation", p -> {
			Team t = s.team(p);
			Map<String, String> b = pair(t == null ? 0 : t.id(), Integer.parseInt(Functions.or(Functions.v(p, "teamIdFriend"), "0")));
			if (b == null || !b.get("b").equals(Integer.toString(t.id())) || "1".equals(b.get("confirmed")))
				return "false";
			b.put("confirmed", "1");
			b.put("started", Long.toString(System.currentTimeMillis()));
			s.addMessage(s.teamsById.get(Integer.parseInt(b.get("a"))), "RELOAD_BUDDIES", "", t.id(), true, "");
			s.addMessage(t, "RELOAD_BUDDIES", "", t.id(), true, "");
			return "true";
		});
		byName.put("removeBuddy", p -> {
			Team t = s.team(p);
			long id = Long.parseLong(Functions.or(Functions.v(p, "id"), "0"));
			// id 0: the buddies whose team is gone
			return Boolean.toString(t != null && buddies.removeIf(b -> involves(b, t.id()) && (id == 0
					? s.teamsById.get(other(b, t.id())).state == GameServer.TeamState.GONE : other(b, t.id()) == id)));
		});
		byName.put("clans", p -> clans(s, f, p));
		byName.put("updateClan", p -> {
			Team t = s.team(p), add = s.teamsById.get(Integer.parseInt(Functions.or(Functions.v(p, "add"), "0")));
			Map<String, String> c = clan(s, Functions.v(p, "clan"));
			if (t == null || add == null || c == null || !c.get("founder").equals(Integer.toString(t.id()))
					|| !Functions.v(add.f, "clan").isEmpty())
				return "error";
			add.f.put("clan", c.get("abbr"));
			mail(s, add, "Clan", "You are now a member of clan " + c.get("name") + ".", t.id(), "clans");
			s.addMessage(add, "NEW_ITEMS", "", t.id(), true, ""); // the client reloads its team on it
			return "ok";
		});
		byName.put("leaveClan", p -> {
			Team t = s.team(p);
			Map<String, String> c = t == null ? null : clan(s, Functions.v(t.f, "clan"));
			if (c == null || c.get("founder").equals(Integer.toString(t.id())))
				return "error";
			t.f.put("clan", "");
			s.addMessage(t, "NEW_ITEMS", "", t.id(), true, ""); // the client reloads its team on it
			return "ok";
		});
		byName.put("achievements", p -> achievements(s, p));
		byName.put("getBestList", p -> bestList(s, f, p));
		byName.put("feedback", p -> {
			Team t = s.team(p);
			if (t == null || Functions.v(p, "message").trim().isEmpty())
				return "false";
			Map<String, String> m = new HashMap<>(p);
			m.put("team", Integer.toString(t.id()));
			feedback.add(m);
			return "true";
		});
		Function<Map<String, String>, String> send = byName.get("sendMessage");
		byName.put("sendMessage", p -> {
			String answer = send.apply(p);
			if ("ok".equals(answer) && !"1".equals(p.get("generic")))
				s.addMessage(s.teamsById.get(Integer.parseInt(p.get("target"))), "UPDATE_MESSAGES", Functions.v(p, "subject"), s.team(p).id(), true, "");
			return answer;
		});
		Function<Map<String, String>, String> events = byName.get("getEvents");
		byName.put("getEvents", p -> {
			if (s.team(p) != null && "1".equals(p.get("onlyUnread")))
				lastPoll.put(s.team(p).id(), System.currentTimeMillis());
			return events.apply(p);
		});
		// with mode (StatsActivity's highest results): the team's biggest win or loss, home (home=1) or away
		Function<Map<String, String>, String> history = byName.get("matchHistory");
		byName.put("matchHistory", p -> Functions.v(p, "mode").isEmpty() ? history.apply(p) : highest(s, p));
	}

	/** Found a clan with the team as founder and only member (what the Clan Foundation item does). */
	static void found(GameServer s, Team t, String abbr, String name) {
		Map<String, String> c = new HashMap<>();
		String[] values = { "id", Integer.toString(s.clans.size() + 1), "founder", Integer.toString(t.id()), "name", name,
				"description", "", "abbr", abbr, "image", "", "color", "", "prestige", "0", "foundation",
				Long.toString(System.currentTimeMillis()), "abbrPos", "0", "prestigePrevious", "0", "open", "1", "score", "0",
				"scorePrevious", "0", "homepage", "", "season", Functions.v(t.f, "season") };
		for (int i = 0; i < values.length; i += 2)
			c.put(values[i], values[i + 1]);
		s.clans.add(c);
		t.f.put("clan", abbr);
	}

	static void played(GameServer s, Team home, Team away, int goals1, int goals2) {
		Map<String, String> m = new HashMap<>();
		String[] values = { "id", Integer.toString(900000 + s.matches.size()), "team1id", Integer.toString(home.id()),
				"team2id", Integer.toString(away.id()), "goals1", Integer.toString(goals1), "goals2", Integer.toString(goals2),
				"halftime1", Integer.toString(goals1 / 2), "halftime2", Integer.toString(goals2 / 2), "extratime", "0",
				"penalties", "0", "round", "0", "countdown", "0", "playeddate", Long.toString(System.currentTimeMillis()),
				"team1ready", "1", "team2ready", "1", "league", "0", "matchType", "F", "visitors", "0",
				"tactics1", home.f.get("tactics"), "tactics2", away.f.get("tactics"), "analysis", "" };
		for (int i = 0; i < values.length; i += 2)
			m.put(values[i], values[i + 1]);
		s.matches.add(m);
		for (Team t : new Team[] { home, away }) {
			for (String k : new String[] { "matches", "matchesSeason" })
				t.f.put(k, Integer.toString(Integer.parseInt(Functions.or(t.f.get(k), "0")) + 1));
			t.f.put("nextTraining", Integer.toString(Math.max(0, Integer.parseInt(Functions.or(t.f.get("nextTraining"), "0")) - 1)));
		}
	}

	static Map<String, String> clan(GameServer s, String abbr) {
		for (Map<String, String> c : s.clans)
			if (c.get("abbr").equals(abbr))
				return c;
		return null;
	}

	/** season: all clans by prestige (the members' sum); the list types by last season or score; champions by their titles. */
	static String clans(GameServer s, Functions f, Map<String, String> p) {
		String mode = Functions.v(p, "mode");
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> c : s.clans) {
			int prestige = 0, score = 0;
			for (Team t : s.teamsById.values())
				if (c.get("abbr").equals(t.f.get("clan"))) {
					prestige += Integer.parseInt(Functions.or(t.f.get("prestige"), "0"));
					score += Integer.parseInt(Functions.or(t.f.get("clanScore"), "0"));
				}
			c.put("prestige", Integer.toString(prestige));
			c.put("score", Integer.toString(score));
			if (mode.startsWith("clanchampions") || mode.startsWith("clan_master_cup") ? c.containsKey(mode)
					: !mode.startsWith("newcomer") || c.get("season").equals(season(s, c)))
				out.add(c);
		}
		String key = mode.equals("lastseason") ? "prestigePrevious" : mode.equals("lastseason11") ? "scorePrevious"
				: mode.endsWith("11") ? "score" : "prestige";
		out.sort(Comparator.comparingInt((Map<String, String> c) -> Integer.parseInt(c.get(key))).reversed());
		boolean small = mode.startsWith("clanchampions") || mode.startsWith("clan_master_cup");
		return Functions.rows(small ? Functions.CLAN_KEYS_SHORT : Functions.CLAN_KEYS, out);
	}

	/**
	 * A clan's inventory: the Clan Challenge it was given when founded, valid CHALLENGE_DAYS from then (opt2 the days,
	 * opt4 the end); its progress opt1 of opt3 counts the matches its members played since.
	 */
	static String clanInventory(GameServer s, String abbr) {
		Map<String, String> c = clan(s, abbr);
		if (c == null)
			return "";
		long from = Long.parseLong(c.get("foundation"));
		int played = 0;
		for (Team t : s.teamsById.values())
			if (abbr.equals(t.f.get("clan")))
				for (Map<String, String> m : s.matches)
					if (Functions.played(m) && Functions.plays(m, t.id()) && Long.parseLong(m.get("playeddate")) >= from)
						played++;
		Map<String, String> ch = new HashMap<>();
		String[] values = { "id", Integer.toString(900000 + Integer.parseInt(c.get("id"))), "pet", "Clan Challenge",
				"name", "Clan Challenge", "opt1", Integer.toString(Math.min(played, CHALLENGE_MATCHES)),
				"opt2", Integer.toString(CHALLENGE_DAYS), "opt3", Integer.toString(CHALLENGE_MATCHES),
				"opt4", Long.toString(from + CHALLENGE_DAYS * 24 * 3600 * 1000L), "subtype", "matches", "count", "1",
				"upkeep", "0", "buildingtime", "0", "workers", "0" };
		for (int i = 0; i < values.length; i += 2)
			ch.put(values[i], values[i + 1]);
		return GameServer.row(Functions.INVENTORY_KEYS, ch) + "\n";
	}

	/** The current season of the clan's founder. */
	static String season(GameServer s, Map<String, String> c) {
		Team t = s.teamsById.get(Integer.parseInt(c.get("founder")));
		return t == null ? "" : Functions.v(t.f, "season");
	}

	/** OFFER message: playerId,bid,buyerId,... d=0 sells the player to the buyer (-1: the buyer lacks the cash); d=1 declines. */
	static String acceptOffer(GameServer s, Functions f, Map<String, String> p) {
		Team seller = s.team(p);
		Map<String, String> msg = seller == null ? null : message(seller.messages, p.get("id"));
		if (msg == null && seller != null && "1".equals(p.get("d")))
			msg = message(deleted.getOrDefault(seller.id(), new ArrayList<>()), p.get("id"));
		if (msg == null || !"OFFER".equals(msg.get("subject")))
			return "0";
		String[] o = msg.get("message").split(",");
		Team buyer = s.teamsById.get(Integer.parseInt(o[2]));
		long bid = Long.parseLong(o[1]);
		Map<String, String> player = null;
		for (Map<String, String> pl : seller.players)
			if (pl.get("id").equals(o[0]))
				player = pl;
		if ("1".equals(p.get("d"))) {
			seller.messages.remove(msg);
			if (buyer != null)
				mail(s, buyer, "REFUSAL", o[0] + "," + seller.f.get("name"), seller.id(), "offer");
			return "1";
		}
		if (buyer == null || player == null)
			return "0";
		if (Long.parseLong(buyer.f.get("cash")) < bid)
			return "-1";
		seller.players.remove(player);
		player.put("teamId", Integer.toString(buyer.id()));
		for (String k : new String[] { "teamName:name", "color1:color1", "color2:color2" })
			player.put(k.split(":")[0], buyer.f.get(k.split(":")[1]));
		player.put("positionZ", "1");
		player.put("lastTransferFee", Long.toString(bid));
		buyer.players.add(player);
		buyer.f.put("cash", Long.toString(Long.parseLong(buyer.f.get("cash")) - bid));
		seller.f.put("cash", Long.toString(Long.parseLong(seller.f.get("cash")) + bid));
		seller.messages.remove(msg);
		String text = o[0] + "," + player.get("name") + "," + bid;
		mail(s, buyer, "PLAYER_BUYED", text + "," + seller.f.get("name"), seller.id(), "transfer");
		mail(s, seller, "PLAYER_SOLD", text + "," + buyer.f.get("name"), buyer.id(), "transfer");
		return "1";
	}

	static Map<String, String> message(List<Map<String, String>> messages, String id) {
		for (Map<String, String> m : messages)
			if (m.get("id").equals(id))
				return m;
		return null;
	}

	/** An inbox message, and the event that tells the team's phone to reload its inbox. */
	static void mail(GameServer s, Team to, String subject, String text, int sender, String tags) {
		s.addMessage(to, subject, text, sender, false, tags);
		s.addMessage(to, "UPDATE_MESSAGES", subject, sender, true, "");
	}

	static boolean involves(Map<String, String> b, int team) {
		return b.get("a").equals(Integer.toString(team)) || b.get("b").equals(Integer.toString(team));
	}

	static int other(Map<String, String> b, int team) {
		return Integer.parseInt(b.get(b.get("a").equals(Integer.toString(team)) ? "b" : "a"));
	}

	static Map<String, String> pair(int a, int b) {
		for (Map<String, String> r : buddies)
			if (involves(r, a) && other(r, a) == b)
				return r;
		return null;
	}

	static Map<String, String> addPair(int a, int b, boolean confirmed) {
		Map<String, String> r = new HashMap<>();
		r.put("id", Long.toString(nextBuddyId++));
		r.put("a", Integer.toString(a));
		r.put("b", Integer.toString(b));
		r.put("confirmed", confirmed ? "1" : "0");
		r.put("started", Long.toString(System.currentTimeMillis()));
		buddies.add(r);
		return r;
	}

	/** The team's confirmed buddies, each seen from the team (teamIdFriend = the buddy). */
	static String findBuddies(GameServer s, Map<String, String> p) {
		Team t = s.team(p);
		List<String> out = new ArrayList<>();
		for (Map<String, String> b : t == null ? new ArrayList<Map<String, String>>() : buddies) {
			if (!involves(b, t.id()) || !"1".equals(b.get("confirmed")) || out.size() >= Integer.parseInt(Functions.or(Functions.v(p, "limit"), "100")))
				continue;
			Team o = s.teamsById.get(other(b, t.id()));
			Map<String, String> r = new HashMap<>(b);
			String[] values = { "teamIdSender", Integer.toString(t.id()), "teamIdFriend", Integer.toString(o.id()),
					"teamNameSender", t.f.get("name"), "teamNameFriend", o.f.get("name"), "senderOnline", online(t), "friendOnline", online(o),
					"colorFriend1", o.f.get("color1"), "colorFriend2", o.f.get("color2"), "emblemTypeFriend", o.f.get("emblem"),
					"countryCode", o.f.get("countryCode"), "playing", "0", "stars", o.f.get("stars") };
			for (int i = 0; i < values.length; i += 2)
				r.put(values[i], values[i + 1]);
			out.add(GameServer.row(BUDDY_KEYS, r));
		}
		return Functions.lines(out);
	}

	static String online(Team t) {
		return Boolean.toString(System.currentTimeMillis() - lastPoll.getOrDefault(t.id(), 0L) < ONLINE);
	}

	/** teamIdFriend: invites that team (inbox message and event); bump: pairs with another team's bump in the window. */
	static String invite(GameServer s, Map<String, String> p) {
		Team t = s.team(p);
		if (t == null)
			return "false";
		if (!Functions.v(p, "bump").isEmpty()) {
			long at = Long.parseLong(p.get("bump"));
			for (Iterator<Map.Entry<Integer, Long>> it = bumps.entrySet().iterator(); it.hasNext();) {
				Map.Entry<Integer, Long> e = it.next();
				if (e.getKey() != t.id() && Math.abs(e.getValue() - at) <= BUMP_WINDOW) {
					it.remove();
					Map<String, String> b = pair(t.id(), e.getKey());
					if (b == null)
						b = addPair(e.getKey(), t.id(), true);
					b.put("confirmed", "1");
					s.addMessage(t, "RELOAD_BUDDIES", "", e.getKey(), true, "");
					s.addMessage(s.teamsById.get(e.getKey()), "RELOAD_BUDDIES", "", t.id(), true, "");
					return "true";
				}
			}
			bumps.put(t.id(), at);
			return "true";
		}
		Team friend = s.teamsById.get(Integer.parseInt(Functions.or(Functions.v(p, "teamIdFriend"), "0")));
		if (friend == null || friend == t || pair(t.id(), friend.id()) != null)
			return "false";
		addPair(t.id(), friend.id(), false);
		String text = t.id() + "," + t.f.get("name").replace(",", " ");
		mail(s, friend, "BUDDY_INVITATION", text, t.id(), "buddies");
		s.addMessage(friend, "BUDDY_INVITATION", text, t.id(), true, "");
		return "true";
	}

	static int goals(Map<String, String> m, int team) {
		return Integer.parseInt(m.get(m.get("team1id").equals(Integer.toString(team)) ? "goals1" : "goals2"));
	}

	/** mode <all|tournament|league>_<highwin|highloss>: the team's matches with the biggest win or loss, home or away. */
	static String highest(GameServer s, Map<String, String> p) {
		int team = Integer.parseInt(Functions.or(Functions.v(p, "team"), "0"));
		String[] mode = Functions.v(p, "mode").split("_");
		boolean win = mode[mode.length - 1].equals("highwin"), home = "1".equals(p.get("home"));
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> m : s.matches) {
			boolean isHome = m.get("team1id").equals(Integer.toString(team));
			if (Functions.played(m) && Functions.plays(m, team) && isHome == home
					&& (mode[0].equals("all") || (mode[0].equals("league") ? "1".equals(m.get("league")) : !Functions.v(m, "tournament").isEmpty()))
					&& (win ? 1 : -1) * (goals(m, team) - goals(m, opponent(m, team))) > 0)
				out.add(m);
		}
		out.sort(Comparator.comparingInt((Map<String, String> m) -> (win ? -1 : 1) * (goals(m, team) - goals(m, opponent(m, team)))));
		return Functions.rows(Functions.MATCH_KEYS, out.subList(0, Math.min(Integer.parseInt(Functions.or(Functions.v(p, "count"), "1")), out.size())));
	}

	static int opponent(Map<String, String> m, int team) {
		return Integer.parseInt(m.get(m.get("team1id").equals(Integer.toString(team)) ? "team2id" : "team1id"));
	}

	/** Each achievement's level from the team's matches, wins and goals; next = what the next level needs. */
	static String achievements(GameServer s, Map<String, String> p) {
		Team t = s.teamsById.get(Integer.parseInt(Functions.or(Functions.v(p, "team"), "0")));
		if (t == null)
			return "";
		long wins = 0, goals = 0;
		for (Map<String, String> m : s.matches)
			if (Functions.played(m) && Functions.plays(m, t.id())) {
				goals += goals(m, t.id());
				wins += goals(m, t.id()) > goals(m, opponent(m, t.id())) ? 1 : 0;
			}
		long[] counters = { Long.parseLong(Functions.or(t.f.get("matches"), "0")), wins, goals };
		List<String> out = new ArrayList<>();
		for (int i = 0; i < ACHIEVEMENTS.length; i++) {
			int level = 0;
			while (level < 3 && counters[i] >= (Integer) ACHIEVEMENTS[i][2 + level])
				level++;
			out.add(ACHIEVEMENTS[i][0] + "|" + (level == 0 ? "" : LEVELS[level - 1]) + "|" + counters[i] + "|"
					+ ACHIEVEMENTS[i][1] + "|" + (level < 3 ? ACHIEVEMENTS[i][2 + level] : 0) + "|");
		}
		return Functions.lines(out);
	}

	/** Teams ranked by the list's column; champions / weeklycupwinners by titles won (leagues / cups), veterans by age. */
	static String bestList(GameServer s, Functions f, Map<String, String> p) {
		String list = Functions.v(p, "list");
		List<Map<String, String>> out = new ArrayList<>();
		for (Team t : s.teamsById.values()) {
			if (t.state == GameServer.TeamState.GONE)
				continue;
			f.teamRow(t, GameServer.TEAM_KEYS);
			Map<String, String> r = new HashMap<>(t.f);
			long value = 0;
			if (list.equals("champions") || list.equals("weeklycupwinners")) {
				for (Map<String, String> tm : s.tournaments)
					if (tm.get("winner").equals(Integer.toString(t.id())) && tm.get("type").startsWith("LEAGUE") == list.equals("champions"))
						value++;
				if (value == 0)
					continue;
			} else
				value = Long.parseLong(Functions.or(t.f.get(list.equals("veterans") ? "registrationDate" : list), "0"));
			r.put("value", Long.toString(value));
			out.add(r);
		}
		Comparator<Map<String, String>> byValue = Comparator.comparingLong(r -> Long.parseLong(r.get("value")));
		out.sort(list.equals("veterans") ? byValue : byValue.reversed());
		int from = Math.min(Integer.parseInt(Functions.or(Functions.v(p, "o"), "0")), out.size());
		List<Map<String, String>> page = out.subList(from, Math.min(from + Integer.parseInt(Functions.or(Functions.v(p, "c"), "100")), out.size()));
		for (int i = 0; i < page.size(); i++)
			page.get(i).put("place", Integer.toString(from + i + 1));
		return Functions.rows(TOPLIST_KEYS, page);
	}
}
