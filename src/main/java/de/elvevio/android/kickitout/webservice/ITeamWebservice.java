/*
 * Declares the team-level calls of the remote game service. These cover login and registration,
 * squad, training and scouting, clans and buddies, inventory, extensions, settings, offers,
 * messages and feedback. Most methods take the session login token as their first argument.
 * getTeamsInfo, findTeamByName, login, registerTeam, getOtherTeamInventory, getAchievements and
 * countTeamsRegisteredOnDevice take no token, and getTopList takes it second. Every method
 * declares ConnectivityException, and getTeam declares three more checked exceptions.
 */
package de.elvevio.android.kickitout.webservice;

import android.location.Location;

import de.elvevio.android.kickitout.model.Achievement;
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
import de.elvevio.android.transport.ConnectivityException;

import java.util.List;

public interface ITeamWebservice {
    /**
     * Pages by offset and count rather than by page number.
     */
    List<Transaction> getTeamTransactions(String loginToken, int offset, int count) throws ConnectivityException;

    /**
     * Besides connectivity failure, a caller must handle ClientOutdatedException,
     * TeamBannedException and AgbNotAcceptedException. Client version, aid, location, tablet flag,
     * install source and install campaign are all positional in the same call.
     */
    Team getTeam(String loginToken, int clientVersion,
                 String aid, Location location, boolean tablet,
                 String installSource, String installCampaign) throws ClientOutdatedException, ConnectivityException, TeamBannedException, AgbNotAcceptedException;

    /**
     * Takes a boxed Long array of team ids and no login token.
     */
    List<Team> getTeamsInfo(Long[] teamIds) throws ConnectivityException;

    Team findTeamByName(String teamSearchString) throws ConnectivityException;

    List<Player> getTeamPlayers(String loginToken) throws ConnectivityException;

    /**
     * Takes team name, password and androidId instead of a login token.
     */
    String login(String teamName, String password, String androidId) throws ConnectivityException;

    void nextDay(String loginToken) throws ConnectivityException;

    /**
     * Ten parameters, most of them Strings, are positional. Swapping two Strings, such as color1
     * and color2, still compiles, so keep the declared order.
     */
    String registerTeam(String teamName, String color1, String color2, String countryCode,
                        String agb, String aid, String bonusCode, int difficulty,
                        String previousTeamLoginToken, String scenario) throws ConnectivityException;

    /**
     * Takes the Player object itself rather than an id, with type, socks and beers as separate
     * positional arguments.
     */
    int training(String loginToken, Player player, int type, boolean socks, int beers) throws ConnectivityException;

    /**
     * Quality and age bounds come as from/to int pairs, and pos, prospect, talent and weakerFoot
     * are all Strings, so swapped arguments compile unnoticed.
     */
    int startScoutSearch(String loginToken, String pos, int fromQ, int toQ, int fromAge, int toAge, String prospect, String talent, String weakerFoot) throws ConnectivityException;

    Player getTeamScorer(String loginToken, long teamId) throws ConnectivityException;

    /**
     * Sends the whole player list together with a formation String and returns a List of Player
     * rather than a status value.
     */
    List<Player> saveSquad(String loginToken, List<Player> players, String formation) throws ConnectivityException;

    List<Special> getSpecials(String loginToken, int maxAmount) throws ConnectivityException;

    /**
     * The applicant's own teamId, teamName and prestige are passed separately from the target id.
     * target and teamId are both longs, so swapping them still compiles.
     */
    boolean applyForMembership(String loginToken, String clan, long target, long teamId,
                               String teamName, int prestige) throws ConnectivityException;

    /**
     * Takes target, subject and text in the same order as sendGenericMessage.
     */
    boolean rejectMembership(String loginToken, long target, String subject, String text) throws ConnectivityException;

    List<Clan> getClans(String loginToken, String mode) throws ConnectivityException;

    void leaveClan(String loginToken) throws ConnectivityException;

    int extend(String loginToken, String group, String package_id, String campaign) throws ConnectivityException;

    /**
     * entityId and price are both longs, so swapped arguments compile unnoticed.
     */
    int recycle(String loginToken, long entityId, long price) throws ConnectivityException;

    List<Extension> getTeamExtensions(String loginToken) throws ConnectivityException;

    List<ExtensionInfo> getAvailableExtensions(String loginToken, String campaign) throws ConnectivityException;

    List<Challenge> getChallenges(String loginToken) throws ConnectivityException;

    /**
     * entityId is an int here, while recycle takes a long entityId.
     */
    int activateEntity(String loginToken, int entityId, long value, String stringValue) throws ConnectivityException;

    List<InventoryEntity> getInventory(String loginToken) throws ConnectivityException;

    /**
     * Unlike getInventory, takes a team id and no login token.
     */
    List<InventoryEntity> getOtherTeamInventory(long teamId) throws ConnectivityException;

    int changeKitDesign(String loginToken, String color1, String color2, int emblem) throws ConnectivityException;

    String getPaymentKey(String loginToken, String productId) throws ConnectivityException;

    String getTeamSetting(String loginToken, String key) throws ConnectivityException;

    String saveTeamSetting(String loginToken, String key, String value) throws ConnectivityException;

    int activatePromocode(String loginToken, String code) throws ConnectivityException;

    /**
     * acceptOffer and denyOffer have identical signatures, so calling the wrong one compiles.
     */
    int acceptOffer(String loginToken, long id) throws ConnectivityException;

    int denyOffer(String loginToken, long id) throws ConnectivityException;

    /**
     * preMatch is sent as given; callers pass another team's id, or 0.
     */
    List<CoachAction> getAvailableCoachActions(String loginToken, long preMatch) throws ConnectivityException;

    int activateCoachAction(String loginToken, String type, long matchId, boolean planned) throws ConnectivityException;

    /**
     * Takes an int team id and no token, while getTeamScorer takes a long teamId.
     */
    List<Achievement> getAchievements(int team) throws ConnectivityException;

    /**
     * The token parameter is named token rather than loginToken but keeps the same first position.
     */
    boolean acceptAgb(String token) throws ConnectivityException;

    boolean sendGenericMessage(String loginToken, long target, String subject, String text) throws ConnectivityException;

    /**
     * price and standsPrice are both ints, so their order matters.
     */
    boolean setTicketPrices(String loginToken, int price, int standsPrice) throws ConnectivityException;

    String getKngCalendar(String loginToken) throws ConnectivityException;

    boolean sendBuddyInvitation(String loginToken, long buddyId) throws ConnectivityException;

    List<TeamBuddy> getBuddies(String loginToken, int limit) throws ConnectivityException;

    boolean confirmBuddyInvitation(String loginToken, long buddyId) throws ConnectivityException;

    boolean removeBuddy(String loginToken, long buddyId) throws ConnectivityException;

    List<Team> getClanMembers(String loginToken, String clan) throws ConnectivityException;

    /**
     * Takes the login token and the buddy id, like sendBuddyInvitation and removeBuddy.
     */
    boolean sendItem(String loginToken, long buddyId, InventoryEntity item) throws ConnectivityException;

    List<PromotionCampaign> getAvailablePromotionCampaigns(String loginToken) throws ConnectivityException;

    String sendPasswordToEmail(String loginToken, String email, String team) throws ConnectivityException;

    int countTeamsRegisteredOnDevice() throws ConnectivityException;

    /**
     * listType comes first and the login token second, the reverse of most methods here.
     */
    List<TeamAndPlace> getTopList(String listType, String loginToken) throws ConnectivityException;

    boolean sendFeedback(String loginToken, String message, String system, String title, int clientVersion) throws ConnectivityException;

    boolean createBumpBuddyInvitation(String loginToken, long bump) throws ConnectivityException;

    /**
     * Returns nothing, while applyForMembership reports a boolean.
     */
    void addTeamToMyClan(String loginToken, String clan, long target) throws ConnectivityException;
}
