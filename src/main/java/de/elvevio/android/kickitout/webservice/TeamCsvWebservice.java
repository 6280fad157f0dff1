/*
 * Wraps the game server's named calls for team data behind ITeamWebservice, one method per server
 * action. Each method builds a string map of request parameters, usually seeded with the login
 * token by the inherited helpers. It sends that map by name through either the inherited client or
 * the one from getSecureClient, then turns the reply into model objects or a single value.
 * Multi-row replies are deserialized entry by entry into maps that feed each model's map
 * constructor. Single replies are pipe-delimited, and most methods read only their first field.
 * One shared instance is built when the class loads and handed out by getInstance; saveSquad is
 * the only synchronized method.
 */
package de.elvevio.android.kickitout.webservice;

import android.location.Location;
import android.text.TextUtils;
import android.text.TextUtils.SimpleStringSplitter;
import android.util.Log;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.model.Achievement;
import de.elvevio.android.kickitout.model.ActivationResult;
import de.elvevio.android.kickitout.model.Challenge;
import de.elvevio.android.kickitout.model.Clan;
import de.elvevio.android.kickitout.model.CoachAction;
import de.elvevio.android.kickitout.model.Extension;
import de.elvevio.android.kickitout.model.ExtensionInfo;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.PromotionCampaign;
import de.elvevio.android.kickitout.model.Special;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.model.TeamAndPlace;
import de.elvevio.android.kickitout.model.TeamBuddy;
import de.elvevio.android.kickitout.model.Transaction;
import de.elvevio.android.tools.InventoryEntityComparator;
import de.elvevio.android.tools.Tools;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Simple connector to the server.
 *
 */
public class TeamCsvWebservice extends BaseCsvWebservice implements ITeamWebservice {

    /**
     * Shared instance returned by getInstance. The class declares no other field, so every call
     * works only with the inherited client, deserializer and helpers.
     */
    private static TeamCsvWebservice instance;

	static {
		// Assigned once when the class loads, so getInstance returns this object from the first
		// call on.
		instance = new TeamCsvWebservice();
    }


	public static TeamCsvWebservice getInstance() {
		return instance;
	}

	/**
	 * The constructor is public and sets nothing up itself, so callers can still create further
	 * instances besides the shared one.
	 */
	public TeamCsvWebservice() {

	}

    /**
     * Loads the logged-in team and turns the server's status replies into either a null return or
     * one of the declared exceptions, so any team that is returned has an accepted AGB date.
     */
    public Team getTeam(String loginToken, int clientVersion, String aid, Location location, boolean tablet, String installSource, String installCampaign) throws ClientOutdatedException, ConnectivityException, TeamBannedException, AgbNotAcceptedException {
    	// special case: login token marked invalid
    	if ("invalid".equalsIgnoreCase(loginToken)) {
			// Returns before any network call, so a token marked invalid (in any letter case)
			// never reaches the server.
			return null;
		}
    	
    	
    	// Starts from the token-and-language map and adds device data. checkmsg is always sent as
    	// 0, and tablet is sent as 1 or 0.
    	Map<String, String> parameters = createLoginTokenAndLangParameters(loginToken);
    	parameters.put("clientVersion", Integer.toString(clientVersion));
    	parameters.put("aid", aid);
    	parameters.put("device", android.os.Build.MODEL);
    	parameters.put("checkmsg", "0");
    	parameters.put("domain", "Android");
    	parameters.put("tablet", tablet ? "1" : "0");
    	parameters.put("installSource", installSource);
    	parameters.put("installCampaign", installCampaign);
    	// Goes through the plain client, not the one from getSecureClient.
    	String singleResult = client.callSingleResult("getTeam", parameters);

    	// The literal replies null and error both mean there is no team. Each is logged and gives
    	// a null return rather than an exception.
    	if ("null".equals(singleResult) || "error".equals(singleResult)) {
			Log.w("KiO", "could not load team from server: " + singleResult);
			return null;
		}
		if ("update".equals(singleResult)) {
			throw new ClientOutdatedException();
		} else if (singleResult.startsWith("banned")) {
			// A ban reply has the form banned|millis. The first next() skips the word and the
			// second yields the epoch millis, so banned|1500 throws with new Date(1500). A
			// non-numeric second field makes parseLong throw a NumberFormatException instead.
			SimpleStringSplitter splitter = new SimpleStringSplitter('|');
			splitter.setString(singleResult);
			splitter.next();
			String bannedUntilMillis = splitter.next();
			throw new TeamBannedException(new Date(Long.parseLong(bannedUntilMillis)));
		}

		// The private serialization keys of an empty Team(null) give the column layout for this
		// reply. Other team lookups in this class pass the Team itself to the deserializer
		// instead.
		Map<String, String> team = deserializer
				.deserialize(singleResult,
						new Team(null).getSerializationKeysPrivate());

		Team t =  new Team(team);
		// A missing acceptance date and one at epoch zero both count as not accepted. acceptAgb is
		// the call in this class that records acceptance.
		if (t.getAcceptedAgbDate() == null || t.getAcceptedAgbDate().getTime() == 0) {
			throw new AgbNotAcceptedException();
		}
		return t;
    }

    /**
     * Each reply entry is one player row, read with the keys of an empty Player. An empty reply
     * gives an empty list.
     */
    public List<Player> getTeamPlayers(String loginToken) throws ConnectivityException {
		List<Player> result = new ArrayList<Player>();
		List<String> multiResult = client
				.callMultiResult("getTeamPlayers",
						createLoginTokenOnlyParameters(loginToken));
		for (String entry : multiResult) {
			Map<String, String> attributes = deserializer.deserialize(entry,
					new Player(null));
			result.add(new Player(attributes));
		}
		return result;
	}

    public List<Transaction> getTeamTransactions(String loginToken, int offset, int count) throws ConnectivityException {
        List<Transaction> result = new ArrayList<Transaction>();
		// offset and count are sent as decimal strings without any range check.
		Map<String, String> createLoginTokenOnlyParameters = createLoginTokenOnlyParameters(loginToken);
		createLoginTokenOnlyParameters.put("offset", Integer.toString(offset));
		createLoginTokenOnlyParameters.put("count", Integer.toString(count));

		List<String> multiResult = client.callMultiResult("transactions",
				createLoginTokenOnlyParameters);
		for (String entry : multiResult) {
			Map<String, String> attributes = deserializer.deserialize(entry,
					new Transaction(null));
			result.add(new Transaction(attributes));
		}

		// Only the number of rows is logged, not their contents.
		Log.d("KiO", "found " + result.size() + " transactions");

		return result;
	}

    /**
     * Registers a new team and returns the raw reply with every pipe removed rather than split on.
     * For example, a reply abc| becomes abc.
     */
    public String registerTeam(String teamName,
                               String color1, String color2, String countryCode,
                               String agb, String aid, String bonusCode, int difficulty, String previousTeamLoginToken, String scenario)
            throws ConnectivityException {

		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("countryCode", countryCode);
		// The same country code fills both the country and the language country fields. The
		// language itself comes from the application under lang.
		parameters.put("languageCountryCode", countryCode);
		parameters.put("color1", color1);
		parameters.put("color2", color2);
		parameters.put("teamName", teamName);

		parameters.put("aid", aid);
		// Acceptance is sent as the fixed value 1 on every registration.
		parameters.put("agb", "1");
		parameters.put("channel", "Android");
		parameters.put("device", android.os.Build.MODEL);
		parameters.put("bonusCode", bonusCode);
		parameters.put("scenario", scenario);
		parameters.put("difficulty", Integer.toString(difficulty));
		parameters.put("lang", KickItOutApplication.getInstance().getLanguage());

		parameters.put("extresult", "2");
		parameters.put("previousTeamLoginToken", previousTeamLoginToken);

		// Debug builds use the plain client and release builds the one from getSecureClient. Both
		// use a 60000 ms timeout, which is twice the one login uses.
		String singleResult = KickItOutApplication.getInstance()
				.isDebugVersion() ? client
				.callSingleResultWithTimeout("register", parameters, 60000)
				: getSecureClient().callSingleResultWithTimeout("register",
						parameters, 60000);
		return singleResult.replace("|", "");
	}

    public List<Team> getTeamsInfo(Long[] teamIds) throws ConnectivityException {
        // An empty array returns the immutable Collections.emptyList without a server call, so
        // callers must not add to the result.
        if (teamIds.length == 0) {
			return Collections.emptyList();
		}

		Map<String, String> parameters = new HashMap<String, String>();
		String ids = "";
		// Ids of zero or below are dropped, and the rest are joined by commas with no trailing
		// comma. For example, {5, 0, 7} becomes 5,7. If every id is dropped, an empty id value is
		// still sent.
		for (long id : teamIds) {
			if (id > 0) {
				if (ids.length() != 0) {
					ids += ",";
				}
				ids += Long.toString(id);
			}
		}
		parameters.put("id", ids);
		// Needs no login token; only the id list is sent, through the plain client.
		List<String> multiResult = client.callMultiResult("getTeamsInfo",
				parameters);
		List<Team> result = new ArrayList<Team>();
		for (String entry : multiResult) {
			Map<String, String> attributes = deserializer.deserialize(entry,
					new Team(null));
			result.add(new Team(attributes));
		}
		return result;
	}

    /**
     * Exchanges team name, password and device id for a login token, or null when the first reply
     * field fails the length check.
     */
    public String login(String team, String password, String androidId)
            throws ConnectivityException {
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("team", team);
		parameters.put("password", password);
		parameters.put("androidId", androidId);
		parameters.put("channel", "Android");
parameters.put("domain", "Android");
		// The test is negated here. Release builds use getSecureClient and debug builds the plain
		// client, the same split as registerTeam written the other way round.
		String singleResult = !KickItOutApplication.getInstance()
				.isDebugVersion() ? getSecureClient().callSingleResultWithTimeout(
				"login", parameters, 30000) : client
				.callSingleResultWithTimeout("login", parameters, 30000);

		// The token is the first pipe field. A field shorter than 5 or longer than 30 characters
		// is logged and replaced by null, so abc|x gives null, while a 20-character field is
		// returned unchanged.
		SimpleStringSplitter splitter = new SimpleStringSplitter('|');
		splitter.setString(singleResult);
		String result = splitter.next();
		if (result.length() > 30 || result.length() < 5) {
			Log.w("KiO", "invalid login token: " + result);
			result = null;
		}
		return result;
	}

    public String sendPasswordToEmail(String loginToken, String email,
                                      String team) throws ConnectivityException {
		Map<String, String> createLoginTokenOnlyParameters = createLoginTokenOnlyParameters(loginToken);
		createLoginTokenOnlyParameters.put("email", email);
		createLoginTokenOnlyParameters.put("team", team);
		// Same debug/release client split and 30000 ms timeout as login.
		String singleResult = !KickItOutApplication.getInstance()
				.isDebugVersion() ? getSecureClient().callSingleResultWithTimeout(
				"sendPassword", createLoginTokenOnlyParameters, 30000)
				: client.callSingleResultWithTimeout("sendPassword",
						createLoginTokenOnlyParameters, 30000);

		SimpleStringSplitter splitter = new SimpleStringSplitter('|');
		splitter.setString(singleResult);
		// Returns the first pipe field as text, uninterpreted.
		return splitter.next();
	}

    /**
     * Synchronized on the shared instance, so two squad saves never interleave their requests or
     * their rewriting of a player list.
     */
    public synchronized List<Player> saveSquad(String loginToken,
                                               List<Player> players, String formation) throws ConnectivityException {
		Map<String, String> parameters = createLoginTokenOnlyParameters(loginToken);
		String ids = "";
		int count = 0;
		// Takes the first eleven players whose isSetup is true, appending each setup string
		// followed by a pipe, so the sent value ends in a pipe. Players that are not set up are
		// skipped, and any after the eleventh are ignored.
		for (Player player : players) {
			if (player.isSetup()) {
				ids += player.toSetupString() + "|";
				count++;
			} else {
				continue;
			}
			if (count == 11) {
				break;
			}
		}
		// Fewer than eleven set-up players stops before any request and returns null, leaving the
		// passed list untouched.
		if (count < 11) {
			return null;
		}
		parameters.put("players", ids);
		parameters.put("scheme", formation);
		parameters.put("returnPlayers", "1");
		// Sent through getSecureClient. The reply is then read as player rows.
		List<String> multiResult = getSecureClient().callMultiResult(
				"saveTeamSquad", parameters);
		// The caller's list is cleared and refilled from the reply. The returned list is therefore
		// the same object that was passed in, now holding new Player instances.
		players.clear();
		for (String entry : multiResult) {
			Map<String, String> attributes = deserializer.deserialize(entry,
					new Player(null));
			players.add(new Player(attributes));
		}

		return players;
	}

    public List<InventoryEntity> getInventory(String loginToken)
            throws ConnectivityException {
        // Own inventory with no clan filter.
        return getInventory(loginToken, null);
    }

    public List<InventoryEntity> getInventory(String loginToken, String fileName)
            throws ConnectivityException {
		List<InventoryEntity> result = new ArrayList<InventoryEntity>();
        Map<String, String> createLoginTokenOnlyParameters = createLoginTokenOnlyParameters(loginToken);
        // A null fileName leaves out the clan parameter. Any other value, even an empty one, is
        // sent under that key.
        if (fileName != null) {
            createLoginTokenOnlyParameters.put("clan", fileName);
        }
        List<String> multiResult = client.callMultiResult("getInventory",
				createLoginTokenOnlyParameters);
		for (String entry : multiResult) {
			Map<String, String> attributes = deserializer.deserialize(entry,
					new InventoryEntity(null));
			result.add(new InventoryEntity(attributes));
		}
		// Sorted with InventoryEntityComparator before returning, as getOtherTeamInventory also
		// does.
		Collections.sort(result, new InventoryEntityComparator());
		return result;
	}

    public List<InventoryEntity> getOtherTeamInventory(long teamId)
            throws ConnectivityException {
		List<InventoryEntity> result = new ArrayList<InventoryEntity>();
        // An empty login token is sent, and the team is chosen by teamId instead.
        Map<String, String> createLoginTokenOnlyParameters = createLoginTokenOnlyParameters("");
		createLoginTokenOnlyParameters.put("teamId", Long.toString(teamId));
        List<String> multiResult = client.callMultiResult("getInventory",
				createLoginTokenOnlyParameters);
		for (String entry : multiResult) {
			Map<String, String> attributes = deserializer.deserialize(entry,
					new InventoryEntity(null));
			result.add(new InventoryEntity(attributes));
		}
		Collections.sort(result, new InventoryEntityComparator());
		return result;
	}

    public List<Challenge> getChallenges(String loginToken)
            throws ConnectivityException {
		List<Challenge> result = new ArrayList<Challenge>();
        Map<String, String> createLoginTokenOnlyParameters = createLoginTokenOnlyParameters(loginToken);
		// Plain client; one Challenge per reply row, in server order.
		List<String> multiResult = client.callMultiResult("challenges",
				createLoginTokenOnlyParameters);
		for (String entry : multiResult) {
			Map<String, String> attributes = deserializer.deserialize(entry,
					new Challenge(null));
			result.add(new Challenge(attributes));
		}
		return result;
	}

    public List<TeamBuddy> getBuddies(String loginToken, int limit)
            throws ConnectivityException {
		List<TeamBuddy> buddies = new ArrayList<TeamBuddy>();
        Map<String, String> createLoginTokenOnlyParameters = createLoginTokenOnlyParameters(loginToken);
		// magic is always 2; limit is sent as given.
		createLoginTokenOnlyParameters.put("magic", "2");
		createLoginTokenOnlyParameters.put("limit", Integer.toString(limit));
		List<String> multiResult = client.callMultiResult("findBuddies",
				createLoginTokenOnlyParameters);
		for (String entry : multiResult) {
			Map<String, String> attributes = deserializer.deserialize(entry,
					new TeamBuddy(null));
			// Rows whose map lacks teamIdSender are dropped, so the list can be shorter than the
			// reply.
			if (attributes.get("teamIdSender") != null) {
				buddies.add(new TeamBuddy(attributes));
			}
		}
		return buddies;
	}

    public boolean removeBuddy(String loginToken, long buddyId)
            throws ConnectivityException {
        Map<String, String> createLoginTokenOnlyParameters = createLoginTokenOnlyParameters(loginToken);
		createLoginTokenOnlyParameters.put("id", String.valueOf(buddyId));
		String singleResult = getSecureClient().callSingleResult(
				"removeBuddy", createLoginTokenOnlyParameters);
		SimpleStringSplitter splitter = new SimpleStringSplitter('|');
		splitter.setString(singleResult);
		// Boolean.parseBoolean gives true only when the first field reads true, ignoring case. Any
		// other text, including an error reply, gives false.
		return Boolean.parseBoolean(splitter.next());
	}

    public boolean sendBuddyInvitation(String loginToken, long buddyId)
            throws ConnectivityException {
		Map<String, String> parameters = createLoginTokenOnlyParameters(loginToken);
        // The buddy is named by teamIdFriend. createBumpBuddyInvitation uses the same action with
        // bump instead.
        parameters.put("teamIdFriend", String.valueOf(buddyId));
        String singleResult = getSecureClient().callSingleResult(
				"createNewBuddyInvitation", parameters);
		SimpleStringSplitter splitter = new SimpleStringSplitter('|');
		splitter.setString(singleResult);
		return Boolean.parseBoolean(splitter.next());
	}

    public boolean confirmBuddyInvitation(String loginToken, long buddyId)
            throws ConnectivityException {
		Map<String, String> parameters = createLoginTokenOnlyParameters(loginToken);
		// Same parameter as sendBuddyInvitation, but for the confirmBuddyInvitation action.
		parameters.put("teamIdFriend", String.valueOf(buddyId));
		String singleResult = getSecureClient().callSingleResult(
				"confirmBuddyInvitation", parameters);
		SimpleStringSplitter splitter = new SimpleStringSplitter('|');
		splitter.setString(singleResult);
		return Boolean.parseBoolean(splitter.next());
	}

    public List<TeamAndPlace> getTopList(String listType, String loginToken)
            throws ConnectivityException {
        Map<String, String> parameters = createLoginTokenOnlyParameters(loginToken);
        parameters.put("list", listType);
		// o is always sent as 0 and c as 100, so listType is the only value that varies between
		// calls.
		parameters.put("o", "0");
		parameters.put("c", "100");
        List<String> bestLists = client.callMultiResult("getBestList",
				parameters);
		List<TeamAndPlace> result = new ArrayList<TeamAndPlace>();
		for (String entry : bestLists) {
			Map<String, String> attributes = deserializer.deserialize(entry,
					new TeamAndPlace(null));
			result.add(new TeamAndPlace(attributes));
		}
		return result;
	}

    /**
     * Needs no login token. The literal reply null means no match and gives null; any other reply
     * is read as one team row.
     */
    public Team findTeamByName(String teamSearchString)
			throws ConnectivityException {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("ttf", teamSearchString);
		String response = client.callSingleResult("findTeamByName", parameters);
		if ("null".equals(response)) {
			return null;
		}
		Map<String, String> team = deserializer.deserialize(response,
				new Team(null));
		return new Team(team);
	}

    public int extend(String loginToken, String ext, String aid,
                      String country) throws ConnectivityException {
		Map<String, String> parameters = createLoginTokenOnlyParameters(loginToken);
		// data is ext, a pipe, and the md5 of ext, the login token and a fixed suffix,
		// concatenated in that order. Changing that order changes the sum sent.
		parameters.put("data",
				ext + "|" + Tools.md5sum(ext + loginToken + "EXTEND_SALT_PLACEHOLDER"));
		parameters.put("aid", aid);
		parameters.put("country", country);

		// Uses a 60000 ms timeout. The first reply field is returned as an int, with 0 passed to
		// parseIntSafe as the fallback.
		String singleResult = getSecureClient().callSingleResultWithTimeout(
				"extend", parameters, 60000);
		SimpleStringSplitter splitter = new SimpleStringSplitter('|');
		splitter.setString(singleResult);
		return parseIntSafe(splitter.next(), 0);

	}

    public int activateEntity(String loginToken, int entityId, long value, String stringValue)
            throws ConnectivityException {
		Map<String, String> parameters = createLoginTokenOnlyParameters(loginToken);
		parameters.put("id", Integer.toString(entityId));
		parameters.put("extres", "1");
		parameters.put("v", Long.toString(value));
		// sv is sent only for a non-null, non-empty string, since TextUtils.isEmpty checks both.
		if (!TextUtils.isEmpty(stringValue)) {
			parameters.put("sv", stringValue);
		}

		String singleResult = getSecureClient().callSingleResult("activate",
				parameters);
		// Unlike most calls here, the whole reply is deserialized as an ActivationResult. Only its
		// consumed flag is kept, returned as 1 or 0.
		ActivationResult a = new ActivationResult(deserializer.deserialize(
				singleResult, new ActivationResult(null)));
		return a.isConsumed() ? 1 : 0;
	}

    public int activateCoachAction(String loginToken, String type,
			long matchId, boolean planned) throws ConnectivityException {
		Map<String, String> parameters = createLoginTokenOnlyParameters(loginToken);
		parameters.put("action", type);
		parameters.put("match", Long.toString(matchId));
		// planned is sent as 1 or 0. The first reply field is parsed as an int, with 0 as the
		// fallback.
		parameters.put("planned", planned ? "1" : "0");
		String singleResult = getSecureClient().callSingleResult("coach",
				parameters);
		SimpleStringSplitter splitter = new SimpleStringSplitter('|');
		splitter.setString(singleResult);
		String next = splitter.next();

		return parseIntSafe(next, 0);
	}

    public boolean acceptAgb(String token) throws ConnectivityException {
		Map<String, String> parameters = createLoginTokenOnlyParameters(token);
		String singleResult = getSecureClient().callSingleResult("acceptAgb",
				parameters);
		SimpleStringSplitter splitter = new SimpleStringSplitter('|');
		splitter.setString(singleResult);
		// True only when the first field parses to a number above zero.
		return parseIntSafe(splitter.next(), 0) > 0;

	}

    public List<Extension> getTeamExtensions(String loginToken)
            throws ConnectivityException {
		Map<String, String> parameters = createLoginTokenOnlyParameters(loginToken);
		List<String> callMultiResult = client.callMultiResult("getTeamExtensions", parameters);
		List<Extension> result = new ArrayList<Extension>();
		
		for (String s : callMultiResult) {
			Map<String, String> attributes = deserializer.deserialize(s, new Extension(null));
			result.add(new Extension(attributes));
		}
		
		// Sorted ascending by id. The difference of the two ids is cast to int to form the
		// comparator result.
		Collections.sort(result, new Comparator<Extension>() {

			public int compare(Extension object1, Extension object2) {
			    return (int)(object1.getId()-object2.getId());
			}
			});

		
		return result;
	}

    public boolean sendFeedback(String token, String message, String system, String title, int clientVersion)
    		throws ConnectivityException {
		Map<String, String> parameters = createLoginTokenOnlyParameters(token);
		parameters.put("message", message);
		parameters.put("system", system);
		// title is sent under the key topic.
		parameters.put("topic", title);
		parameters.put("clientVersion", Integer.toString(clientVersion));
		String singleResult = getSecureClient().callSingleResult("feedback",
				parameters);
		SimpleStringSplitter splitter = new SimpleStringSplitter('|');
		splitter.setString(singleResult);
		return Boolean.parseBoolean(splitter.next());

	}
    public boolean setTicketPrices(String token, int price, int standsPrice)
    		throws ConnectivityException {
		Map<String, String> parameters = createLoginTokenOnlyParameters(token);
		// The seat price goes under seat and the stands price under stands; the result is true
		// only for a first field of true.
		parameters.put("seat", Integer.toString(price));
		parameters.put("stands", Integer.toString(standsPrice));
		String singleResult = getSecureClient().callSingleResult("ticketPrices",
				parameters);
		SimpleStringSplitter splitter = new SimpleStringSplitter('|');
		splitter.setString(singleResult);
		return Boolean.parseBoolean(splitter.next());
	}

    public int startScoutSearch(String token, String pos, int fromQ, int toQ,
                                int fromAge, int toAge, String prospect, String talent, String weakerFoot)
            throws ConnectivityException {

		Map<String, String> parameters = createLoginTokenOnlyParameters(token);

		parameters.put("fromQ", Integer.toString(fromQ));
		parameters.put("toQ", Integer.toString(toQ));
		parameters.put("fromAge", Integer.toString(fromAge));
		parameters.put("toAge", Integer.toString(toAge));
		parameters.put("position", pos);
		parameters.put("prospects", prospect);
		parameters.put("specialist", talent);
		// A null weakerFoot is sent as an empty string. The other string filters are passed as
		// given, including null.
		parameters.put("foot", weakerFoot == null ? "" : weakerFoot);

		String singleResult = getSecureClient().callSingleResult("sendScout",
				parameters);
		SimpleStringSplitter splitter = new SimpleStringSplitter('|');
		splitter.setString(singleResult);
		// The first reply field, parsed with 0 as the fallback, is what the method returns.
		int scoutCost = parseIntSafe(splitter.next(), 0);

		return scoutCost;
	}

    public int acceptOffer(String token, long id)
            throws ConnectivityException {
		Map<String, String> parameters = createLoginTokenOnlyParameters(token);
		parameters.put("id", Long.toString(id));
		// acceptOffer and denyOffer share the acceptOffer action and differ only in d, which is 0
		// here and 1 there.
		parameters.put("d", "0");

		String singleResult = getSecureClient().callSingleResult(
				"acceptOffer", parameters);
		SimpleStringSplitter splitter = new SimpleStringSplitter('|');
		splitter.setString(singleResult);
		int cash = parseIntSafe(splitter.next(), 0);
		return cash;
	}

	public int denyOffer(String token, long id) throws ConnectivityException {
		Map<String, String> parameters = createLoginTokenOnlyParameters(token);
		parameters.put("id", Long.toString(id));
		// d set to 1 marks the offer as denied. The reply is parsed the same way as in
		// acceptOffer.
		parameters.put("d", "1");

		String singleResult = getSecureClient().callSingleResult(
				"acceptOffer", parameters);
		SimpleStringSplitter splitter = new SimpleStringSplitter('|');
		splitter.setString(singleResult);
		int cash = parseIntSafe(splitter.next(), 0);
		return cash;
	}
	

    public int changeKitDesign(String token,
                               String color1, String color2, int emblem)
            throws ConnectivityException {
		Map<String, String> parameters = createLoginTokenOnlyParameters(token);
		parameters.put("color1", color1);
		parameters.put("color2", color2);
		// emblem is sent as a decimal string; the first reply field is returned as an int, 0 if
		// unparsable.
		parameters.put("emblem", Integer.toString(emblem));

		String singleResult = getSecureClient().callSingleResult(
				"appearance", parameters);
		SimpleStringSplitter splitter = new SimpleStringSplitter('|');
		splitter.setString(singleResult);
		int cash = parseIntSafe(splitter.next(), 0);
		return cash;
	}

	public String getPaymentKey(String loginToken, String articleType)
			throws ConnectivityException {
		Map<String, String> parameters = createLoginTokenOnlyParameters(loginToken);
		parameters.put("article", articleType);
		String singleResult = getSecureClient().callSingleResult("getpaykey",
				parameters);
		// Every pipe is stripped from the reply rather than split on, and the resulting key is
		// written to the debug log.
		String key = singleResult.replace("|", "");
		Log.d("KiO", "created payment key: " + key);
		return key;
	}

    public List<ExtensionInfo> getAvailableExtensions(
            String loginToken, String lang) throws ConnectivityException {
		List<ExtensionInfo> result = new ArrayList<ExtensionInfo>();
		Map<String, String> createLoginTokenOnlyParameters = createLoginTokenOnlyParameters(loginToken);
		createLoginTokenOnlyParameters.put("lang", lang);
		// domain is sent in lower case here, while getTeam sends Android with a capital letter.
		createLoginTokenOnlyParameters.put("domain", "android");
		List<String> multiResult = client.callMultiResult("extensions",
				createLoginTokenOnlyParameters);
		for (String entry : multiResult) {
			Map<String, String> attributes = deserializer.deserialize(entry,
					new ExtensionInfo(null));
			result.add(new ExtensionInfo(attributes));
		}

		return result;
	}

    public boolean createBumpBuddyInvitation(String loginToken, long bump)
			throws ConnectivityException {
		Map<String, String> parameters = createLoginTokenOnlyParameters(loginToken);
		// Same action as sendBuddyInvitation, but the buddy is identified by the bump value
		// instead of teamIdFriend.
		parameters.put("bump", String.valueOf(bump));
		String singleResult = getSecureClient().callSingleResult(
				"createNewBuddyInvitation", parameters);
		SimpleStringSplitter splitter = new SimpleStringSplitter('|');
		splitter.setString(singleResult);
		return Boolean.parseBoolean(splitter.next());
	}

    public boolean sendItem(String loginToken, long buddy, InventoryEntity item)
            throws ConnectivityException {
		Map<String, String> parameters = createLoginTokenOnlyParameters(loginToken);
		parameters.put("buddy", String.valueOf(buddy));
		// Only the item's id is sent, not the rest of the entity.
		parameters.put("item", String.valueOf(item.getId()));
		String singleResult = getSecureClient().callSingleResult(
				"sendItem", parameters);
		SimpleStringSplitter splitter = new SimpleStringSplitter('|');
		splitter.setString(singleResult);
		return Boolean.parseBoolean(splitter.next());
	}

    public String saveTeamSetting(String loginToken, String key, String value)
			throws ConnectivityException {
		Map<String, String> parameters = createLoginTokenOnlyParameters(loginToken);
		parameters.put("key", key);
		parameters.put("value", value);
		// Writes through getSecureClient, while getTeamSetting reads through the plain client. The
		// first reply field is returned as text.
		String singleResult = getSecureClient().callSingleResult(
				"setting", parameters);
		SimpleStringSplitter splitter = new SimpleStringSplitter('|');
		splitter.setString(singleResult);
		String next = splitter.next();
		return next;
	}

    public String getTeamSetting(String loginToken, String key) throws ConnectivityException {
		Map<String, String> parameters = createLoginTokenOnlyParameters(loginToken);
		parameters.put("key", key);
		// The first pipe field of the stored value is returned, so any text after a pipe is lost.
		String singleResult = client.callSingleResult("getSetting",
				parameters);
		SimpleStringSplitter splitter = new SimpleStringSplitter('|');
		splitter.setString(singleResult);
		String next = splitter.next();
		return next;
	}

    public List<PromotionCampaign> getAvailablePromotionCampaigns(
            String token) throws ConnectivityException {
		List<PromotionCampaign> result = new ArrayList<PromotionCampaign>();
		Map<String, String> createLoginTokenOnlyParameters = createLoginTokenOnlyParameters(token);
		List<String> multiResult = client.callMultiResult("promotions",
				createLoginTokenOnlyParameters);
		for (String entry : multiResult) {
			Map<String, String> attributes = deserializer.deserialize(entry,
					new PromotionCampaign(null));
			result.add(new PromotionCampaign(attributes));
		}

		return result;
	}

	public int activatePromocode(String loginToken, String code)
			throws ConnectivityException {
		Map<String, String> parameters = createLoginTokenOnlyParameters(loginToken);
		// The code is sent as given. The first reply field is returned as an int, 0 if unparsable.
		parameters.put("code", code);

		String singleResult = getSecureClient().callSingleResult(
				"promocode", parameters);
		SimpleStringSplitter splitter = new SimpleStringSplitter('|');
		splitter.setString(singleResult);
		int cash = parseIntSafe(splitter.next(), 0);
		return cash;
	}

    public List<CoachAction> getAvailableCoachActions(
            String token, long preMatch) throws ConnectivityException {
		List<CoachAction> result = new ArrayList<CoachAction>();
		Map<String, String> createLoginTokenOnlyParameters = createLoginTokenOnlyParameters(token);
		createLoginTokenOnlyParameters.put("preMatch",
				Long.toString(preMatch));
		// The language comes from the application instance, not from a parameter.
		createLoginTokenOnlyParameters.put("lang", KickItOutApplication
				.getInstance().getLanguage());
		List<String> multiResult = client.callMultiResult("coachactions",
				createLoginTokenOnlyParameters);

        // The usable count only feeds the timing log; the returned list holds every action, usable
        // or not.
        int usable = 0;

		for (String entry : multiResult) {
			Map<String, String> attributes = deserializer.deserialize(entry,
					new CoachAction(null));
            CoachAction coachAction = new CoachAction(attributes);
            result.add(coachAction);

            if (coachAction.isUsable()) {
                usable++;
            }
		}

        Log.i("KiOTiming", "loaded coachactions, useable: " + usable);

		return result;

	}

	public List<Achievement> getAchievements(int team)
			throws ConnectivityException {
		List<Achievement> result = new ArrayList<Achievement>();
		// Needs no login token, only the team id and the application language.
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("team", Integer.toString(team));
		parameters.put("lang", KickItOutApplication.getInstance().getLanguage());
		List<String> multiResult = client.callMultiResult("achievements",
				parameters);
		for (String entry : multiResult) {
			Map<String, String> attributes = deserializer.deserialize(entry,
					new Achievement(null));
			result.add(new Achievement(attributes));
		}
		return result;
	}

	public List<Special> getSpecials(String loginToken, int maxAmount)
			throws ConnectivityException {
		List<Special> result = new ArrayList<Special>();
		Map<String, String> parameters = createLoginTokenOnlyParameters(loginToken);
		// maxAmount is sent as max without a range check.
		parameters.put("max", Integer.toString(maxAmount));
		List<String> multiResult = client.callMultiResult("specials",
				parameters);
		for (String entry : multiResult) {
			Map<String, String> attributes = deserializer.deserialize(entry,
					new Special(null));
			result.add(new Special(attributes));
		}
		return result;
	}
	
	public int recycle(String loginToken, long entityId, long price) throws ConnectivityException {
		Map<String, String> parameters = createLoginTokenOnlyParameters(loginToken);
		parameters.put("id", Long.toString(entityId));
		parameters.put("cash", Long.toString(price));
		String singleResult = getSecureClient().callSingleResult(
				"recycle", parameters);
		// Parses the whole reply rather than its first pipe field, with 0 as the fallback.
		return parseIntSafe(singleResult, 0);
	}
	
	public int countTeamsRegisteredOnDevice() throws ConnectivityException {
		Map<String, String> parameters = new HashMap<String, String>();
		// Uses the device's android id from the application rather than a login token.
		parameters.put("aid", KickItOutApplication.getInstance().getAndroidId());
		String singleResult = client.callSingleResult("countTeamsForDeviceId",
				parameters);
		SimpleStringSplitter splitter = new SimpleStringSplitter('|');
		splitter.setString(singleResult);
		return parseIntSafe(splitter.next(), 0);
	}


    public int training(String token, Player player, int type, boolean socks, int beers)
            throws ConnectivityException {
        Map<String, String> parameters = createLoginTokenOnlyParameters(token);
        parameters.put("playerId", Integer.toString(player.getId()));
        parameters.put("p", Integer.toString(type));
        parameters.put("beerCount", Integer.toString(beers));
        // socks is sent only when true; when false the key is left out.
        if (socks) {
            parameters.put("socks", "1");
        }
        String singleResult = getSecureClient().callSingleResult("training", parameters);


        SimpleStringSplitter splitter = new SimpleStringSplitter('|');
        splitter.setString(singleResult);
        int result = parseIntSafe(splitter.next(), 0);

        // A positive first field means the reply also carries player data after the first pipe.
        // For a reply such as 2|rest, everything after the first pipe is deserialized, and only
        // quality and health are copied onto the given player, which is changed in place.
        if (result > 0) {
            String playerData = singleResult.substring(singleResult.indexOf('|') + 1);
            Map<String, String> playerMap = deserializer.deserialize(playerData, new Player(null));

            player.updateQAndHealth(playerMap.get("quality"), playerMap.get("health"));

        }

        return result;
    }

    public List<Clan> getClans(String loginToken, String mode) throws ConnectivityException {

        List<Clan> clans = new ArrayList<Clan>();
        Map<String, String> parameters = createLoginTokenOnlyParameters(loginToken);
        parameters.put("mode", mode);
        List<String> multiResult = client.callMultiResult("clans", parameters);
        for (String entry : multiResult) {
            Map<String, String> attributes;
            // Modes starting with clanchampions or clan_master_cup are read with the Clan's short
            // key set. Every other mode uses the full Clan keys.
            if (mode.startsWith("clanchampions") || mode.startsWith("clan_master_cup")) {
                attributes = deserializer.deserialize(entry,
                        new Clan(null).getSerializationKeysShort());
            } else {
                attributes = deserializer.deserialize(entry,
                        new Clan(null));
            }
            clans.add(new Clan(attributes));
        }


        Log.d("KiO", "loaded " + clans.size() + " clans");

        return clans;
    }

    public List<Team> getClanMembers(String loginToken, String clan) throws ConnectivityException {
        List<Team> result = new ArrayList<Team>();
        Map<String, String> parameters = createLoginTokenOnlyParameters(loginToken);
        parameters.put("clan", clan);
        // Members come back as team rows, read with the keys of an empty Team.
        List<String> multiResult = client.callMultiResult("clanMembers", parameters);
        for (String entry : multiResult) {
            Map<String, String> attributes = deserializer.deserialize(entry,
                    new Team(null));
            result.add(new Team(attributes));
        }
        return result;
    }

    public boolean applyForMembership(String token, String clan, long target, long teamId, String teamName, int prestige) throws ConnectivityException {


        Map<String, String> parameters = createLoginTokenOnlyParameters(token);
        parameters.put("subject", "APPLY");
        // The body joins clan, team name, team id and prestige with commas in that order. For
        // example, clan A, team B, id 7 and prestige 3 give A,B,7,3.
        parameters.put("body", clan + "," + teamName + "," + teamId + "," + prestige);
        parameters.put("target", Long.toString(target));
        parameters.put("tag", "clans");

        String singleResult = getSecureClient().callSingleResult("sendMessage", parameters);

        SimpleStringSplitter splitter = new SimpleStringSplitter('|');
        splitter.setString(singleResult);
        // Success only when the first field equals ok exactly, case included.
        return "ok".equals(splitter.next());
    }


    public boolean sendGenericMessage(String token, long target, String subject, String text) throws ConnectivityException {
        Map<String, String> parameters = createLoginTokenOnlyParameters(token);
        parameters.put("subject", subject);
        parameters.put("body", text);
        parameters.put("target", Long.toString(target));
        // generic is set to 1 and no tag is sent, unlike the two clan messages.
        parameters.put("generic", "1");


        String singleResult = getSecureClient().callSingleResult("sendMessage", parameters);

        SimpleStringSplitter splitter = new SimpleStringSplitter('|');
        splitter.setString(singleResult);
        return "ok".equals(splitter.next());
    }

    public boolean rejectMembership(String token, long target, String subject, String text) throws ConnectivityException {
        Map<String, String> parameters = createLoginTokenOnlyParameters(token);
        parameters.put("subject", subject);
        parameters.put("body", text);
        parameters.put("target", Long.toString(target));
        // Same action and tag as applyForMembership, but the subject and body come from the
        // caller.
        parameters.put("tag", "clans");

        String singleResult = getSecureClient().callSingleResult("sendMessage", parameters);

        SimpleStringSplitter splitter = new SimpleStringSplitter('|');
        splitter.setString(singleResult);
        return "ok".equals(splitter.next());
    }

    public void addTeamToMyClan(String token, String clan, long target) throws ConnectivityException {
        Map<String, String> parameters = createLoginTokenOnlyParameters(token);
        parameters.put("clan", clan);
        parameters.put("add", Long.toString(target));


        // The reply is ignored, so only a thrown exception reports failure.
        client.callSingleResult("updateClan", parameters);
    }

    public void leaveClan(String token) throws ConnectivityException {
        Map<String, String> parameters = createLoginTokenOnlyParameters(token);
        // Sends only the token and discards the reply.
        client.callSingleResult("leaveClan", parameters);
    }

    public void nextDay(String token) throws ConnectivityException {
        Map<String, String> parameters = createLoginTokenOnlyParameters(token);
        // Sends only the token and discards the reply, as leaveClan does.
        client.callSingleResult("nextDay", parameters);
    }

	/**
	 * Loads the top scorer of a team.
	 * @param token The session token.
	 * @param team Team ID
	 * @return The top scorer. */
	public Player getTeamScorer(String token, long team) throws ConnectivityException {
		// Reuses the getTeamPlayers action with scorerof set, and reads the single reply as one
		// player row.
		Map<String, String> parameters = createLoginTokenOnlyParameters(token);
		parameters.put("scorerof", Long.toString(team));
		
		String response = client.callSingleResult("getTeamPlayers", parameters);
		Map<String, String> player = deserializer.deserialize(response, new Player(null));
		return new Player(player);
	}
	
	/** 
	 * Loads the calendar.
	 * @param token The session token.
	 * @return The raw calendar response.
	 * @throws ConnectivityException 
	 */
	public String getKngCalendar(String token) throws ConnectivityException {
		Map<String, String> parameters = createLoginTokenOnlyParameters(token);
		// The reply is returned raw, without splitting or deserializing.
		return client.callSingleResult("calendar", parameters);
	}
}
