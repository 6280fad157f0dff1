// Stand-in of the game server (in-memory, for tests and local runs); not the real game server.
package stubs.gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * https on port 443 for gameserver.example / dev.gameserver.example (see stubs/hosts). The key
 * comes from the keystore the test JVM trusts (javax.net.ssl.trustStore, default
 * stubs/gameserver.jks, password "changeit"). Functions are answered by {@link Functions}.
 */
public class GameServer {
	public enum TeamState { OK, UPDATE, BANNED, GONE }

	/** Team columns as other teams see them (getTeamsInfo, clanMembers ...). */
	public static final String[] TEAM_KEYS = { "id", "name", "color1", "color2", "countryCode", "emblem",
			"stars", "q", "prestige", "matches", "prestigeSeason", "matchesSeason", "clan", "clanScore",
			"stadiumType", "stadiumName", "stadiumSize", "registrationDate", "lastTransferDate",
			"lastTournamentDate", "tactics", "ai" };
	/** Own team (getTeam): the public columns, then these. */
	public static final String[] TEAM_KEYS_PRIVATE = concat(TEAM_KEYS, "cash", "morale", "day", "season",
			"nextTraining", "premium", "scenario", "bonusCode", "formations", "acceptedAgbDate");

	static class Team {
		final Map<String, String> f = new HashMap<>();
		String token, password, email;
		TeamState state = TeamState.OK;
		long bannedUntil;
		final List<Map<String, String>> players = new ArrayList<>(), inventory = new ArrayList<>(),
				transactions = new ArrayList<>(), messages = new ArrayList<>();

		int id() {
			return Integer.parseInt(f.get("id"));
		}
	}

	private static GameServer instance;

	final Map<String, Team> teamsByToken = new LinkedHashMap<>();
	final Map<Integer, Team> teamsById = new LinkedHashMap<>();
	/** Tournament and Match records (extra keys beyond the client's columns are internal). */
	final List<Map<String, String>> tournaments = new ArrayList<>(), matches = new ArrayList<>(),
			clans = new ArrayList<>();
	int nextTeamId = 1001, nextPlayerId = 100001, nextItemId = 5001;
	long nextMessageId = 1;

	private final Functions functions = new Functions(this);
	private volatile boolean failing;

	/** Starts the server once per JVM; later calls return the running instance. */
	public static synchronized GameServer ensureStarted() {
		if (instance == null) {
			try {
				GameServer s = new GameServer();
				s.start();
				instance = s;
			} catch (Exception e) {
				throw new IllegalStateException("game server stand-in could not start", e);
			}
		}
		return instance;
	}

	public static void main(String[] args) throws InterruptedException {
		ensureStarted();
		System.err.println("game server stand-in listening on https port 443");
		Thread.currentThread().join();
	}

	private void start() throws Exception {
		char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/gameserver.jks"))) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		// binds where the hosts file (-Djdk.net.hosts.file) puts the server name: a loopback address
		HttpsServer http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("gameserver.example"), 443), 50);
		http.setHttpsConfigurator(new HttpsConfigurator(ssl));
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "gameserver");
			t.setDaemon(true);
			return t;
		}));
		// started from a daemon thread so that the server's threads do not keep a test JVM alive
		Thread starter = new Thread(http::start);
		starter.setDaemon(true);
		starter.start();
		starter.join();
	}

	// ---- control for tests ----

	/** While true every request is answered with HTTP 503 (the client sees a connectivity error). */
	public void setFailing(boolean failing) {
		this.failing = failing;
	}

	/** UPDATE: getTeam answers "update"; BANNED: "banned|until" (a day from now); GONE: "null". */
	public synchronized void setTeamState(String token, TeamState state) {
		Team t = teamsByToken.get(token);
		t.state = state;
		if (state == TeamState.BANNED && t.bannedUntil == 0)
			t.bannedUntil = System.currentTimeMillis() + 24 * 3600 * 1000L;
	}

	public synchronized void ban(String token, long untilMillis) {
		teamsByToken.get(token).bannedUntil = untilMillis;
		setTeamState(token, TeamState.BANNED);
	}

	/** false: the team has not accepted the terms (getTeam then sends acceptedAgbDate 0). */
	public synchronized void setAgbAccepted(String token, boolean accepted) {
		teamsByToken.get(token).f.put("acceptedAgbDate", accepted ? Long.toString(System.currentTimeMillis()) : "0");
	}

	/** Queues a generic event (subject/data as the client's EventProcessor reads them). */
	public synchronized long addEvent(String token, String subject, String data) {
		Team t = teamsByToken.get(token);
		return addMessage(t, subject, data, t.id(), true, "");
	}

	/** The password login accepts for this team (the real server mails it). */
	public synchronized String passwordOf(String token) {
		return teamsByToken.get(token).password;
	}

	/** The last mail the server sent to this address, or null. */
	public synchronized String lastMailTo(String address) {
		List<String> m = AccountFunctions.mails.get(address);
		return m == null ? null : m.get(m.size() - 1);
	}

	/** A column of the team's record, e.g. "name" or "cash". */
	public synchronized String teamField(String token, String key) {
		return teamsByToken.get(token).f.get(key);
	}

	public synchronized void setTeamField(String token, String key, String value) {
		teamsByToken.get(token).f.put(key, value);
	}

	/** Gives the team an inventory item (pet = item type); answers its id. */
	public synchronized String addItem(String token, String pet, String name, String subtype, String... opts) {
		return addItem(token, 1, pet, name, subtype, opts);
	}

	/** Gives the team count of an item in one entry (for ICU the amount); answers its id. */
	public synchronized String addItem(String token, int count, String pet, String name, String subtype, String... opts) {
		Map<String, String> item = functions.item(pet, name, subtype, opts);
		item.put("count", Integer.toString(count));
		teamsByToken.get(token).inventory.add(item);
		return item.get("id");
	}

	/** While locked (as before a match) the team's line-up cannot be saved. */
	public synchronized void lockSquad(String token, boolean locked) {
		if (locked)
			SquadFunctions.locked.add(teamsByToken.get(token).id());
		else
			SquadFunctions.locked.remove(teamsByToken.get(token).id());
	}

	/** Founds a clan with this team as founder (as the Clan Foundation item does). */
	public synchronized void foundClan(String token, String abbr, String name) {
		SocialFunctions.found(this, teamsByToken.get(token), abbr, name);
	}

	/** Records a friendly the two teams played (home team first), as the server records a played match. */
	public synchronized void addPlayedMatch(String home, String away, int goals1, int goals2) {
		SocialFunctions.played(this, teamsByToken.get(home), teamsByToken.get(away), goals1, goals2);
	}

	// ---- state helpers ----

	Team team(Map<String, String> p) {
		String token = p.get("loginToken");
		return token == null ? null : teamsByToken.get(token);
	}

	Team teamByName(String name) {
		for (Team t : teamsById.values())
			if (t.f.get("name").equalsIgnoreCase(name.trim()))
				return t;
		return null;
	}

	long addMessage(Team to, String subject, String text, long sender, boolean generic, String tags) {
		Map<String, String> m = new HashMap<>();
		long id = nextMessageId++;
		m.put("id", Long.toString(id));
		m.put("subject", subject);
		m.put("message", text);
		m.put("senderId", Long.toString(sender));
		m.put("class", generic ? "EVENTCLASS_GENERIC" : "0");
		m.put("date", Long.toString(System.currentTimeMillis()));
		m.put("readdate", "0");
		m.put("tags", tags == null ? "" : tags);
		to.messages.add(m);
		return id;
	}

	/** One record line as the client parses it: each value followed by '|', absent values as null. */
	static String row(String[] keys, Map<String, String> m) {
		StringBuilder sb = new StringBuilder();
		for (String k : keys) {
			String v = m.get(k);
			sb.append(v == null ? "null" : v.replace('|', '/').replace('\r', ' ').replace('\n', ' ')).append('|');
		}
		return sb.toString();
	}

	static String[] concat(String[] a, String... b) {
		String[] r = new String[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	// ---- http ----

	private void handle(HttpExchange ex) {
		try {
			byte[] out;
			String type = "text/plain; charset=UTF-8";
			ex.getResponseHeaders().set("Timestamp", Long.toString(System.currentTimeMillis()));
			if (failing) {
				ex.sendResponseHeaders(503, -1);
				return;
			}
			Map<String, String> p = parse(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
			if ("POST".equals(ex.getRequestMethod()))
				p.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1),
						StandardCharsets.ISO_8859_1));
			// images are GETs without a function; a posted function may carry "match" or "emblem" (coach, appearance)
			if ("GET".equals(ex.getRequestMethod()) && !p.containsKey("f") && (p.containsKey("img") || p.containsKey("emblem") || p.containsKey("match") || p.containsKey("emblemtype"))) {
				out = functions.image(p);
				type = "image/png";
			} else {
				String body;
				synchronized (this) {
					body = ex.getRequestURI().getPath().endsWith("/news.json") ? MainScreenFunctions.feed()
							: "1".equals(p.get("json")) ? functions.json(p) : functions.call(p.get("f"), p);
				}
				out = body.getBytes(StandardCharsets.UTF_8);
				if ("1".equals(p.get("json")))
					type = "application/json; charset=UTF-8";
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
			if (out.length > 0)
				ex.getResponseBody().write(out);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
				// headers already sent
			}
		} finally {
			ex.close();
		}
	}

	/** Form/query pairs; a bare key (no '=') is the client's null value and reads as "". */
	private static Map<String, String> parse(String s, Charset cs) {
		Map<String, String> p = new HashMap<>();
		if (s == null || s.isEmpty())
			return p;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), cs);
			p.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), cs));
		}
		return p;
	}
}
