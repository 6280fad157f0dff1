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

/**
 * Team-side server calls. Every method declares ConnectivityException, so any call may fail on the
 * network and callers must catch or rethrow it.
 */
public interface ITeamWebservice {
    List<Transaction> getTeamTransactions(String loginToken, int page, int count) throws ConnectivityException;

    /**
     * Only this call also declares ClientOutdatedException, TeamBannedException and
     * AgbNotAcceptedException, so callers must handle each of them besides ConnectivityException.
     */
    Team getTeam(String loginToken, int teamId,
                 String teamIds, Location location, boolean simple,
                 String deviceId, String deviceToken) throws ClientOutdatedException, ConnectivityException, TeamBannedException, AgbNotAcceptedException;

    /**
     * Takes a boxed Long array and no login token; these ids are not the int that getTeam takes.
     */
    List<Team> getTeamsInfo(Long[] ids) throws ConnectivityException;

    Team findTeamByName(String clanName) throws ConnectivityException;

    List<Player> getTeamPlayers(String loginToken) throws ConnectivityException;

    String login(String teamName, String password, String deviceToken) throws ConnectivityException;

    void nextDay(String loginToken) throws ConnectivityException;

    /**
     * Ten parameters, most of them Strings, are positional. Swapping two Strings, such as teamName
     * and coachName, still compiles, so keep the declared order.
     */
    String registerTeam(String teamName, String coachName, String language, String stadiumName,
                        String kitType, String token, String email, int countryCode,
                        String buddyTeam, String deviceToken) throws ConnectivityException;

    int training(String loginToken, Player player, int type, boolean intense, int training_intensity) throws ConnectivityException;

    /**
     * Age and strength bounds come as min/max int pairs, and country, type, region and loyalty are
     * all Strings, so swapped arguments compile unnoticed.
     */
    int startScoutSearch(String loginToken, String country, int minAge, int maxAge, int minStrength, int maxStrength, String type, String region, String loyalty) throws ConnectivityException;

    Player getTeamScorer(String loginToken, long teamId) throws ConnectivityException;

    List<Player> saveSquad(String loginToken, List<Player> players, String formation) throws ConnectivityException;

    List<Special> getSpecials(String loginToken, int category) throws ConnectivityException;

    boolean applyForMembership(String loginToken, String url, long clanId, long teamId,
                               String message, int role) throws ConnectivityException;

    boolean rejectMembership(String loginToken, long clanId, String url, String message) throws ConnectivityException;

    List<Clan> getClans(String loginToken, String token) throws ConnectivityException;

    void leaveClan(String loginToken) throws ConnectivityException;

    int extend(String loginToken, String group, String package_id, String campaign) throws ConnectivityException;

    int recycle(String loginToken, long teamId, long playerId) throws ConnectivityException;

    List<Extension> getTeamExtensions(String loginToken) throws ConnectivityException;

    List<ExtensionInfo> getAvailableExtensions(String loginToken, String campaign) throws ConnectivityException;

    List<Challenge> getChallenges(String loginToken) throws ConnectivityException;

    int activateEntity(String loginToken, int id, long price, String campaign) throws ConnectivityException;

    List<InventoryEntity> getInventory(String loginToken) throws ConnectivityException;

    List<InventoryEntity> getOtherTeamInventory(long id) throws ConnectivityException;

    int changeKitDesign(String loginToken, String type, String color, int price) throws ConnectivityException;

    String getPaymentKey(String loginToken, String productId) throws ConnectivityException;

    String getTeamSetting(String loginToken, String key) throws ConnectivityException;

    String saveTeamSetting(String loginToken, String key, String value) throws ConnectivityException;

    int activatePromocode(String loginToken, String token) throws ConnectivityException;

    /**
     * acceptOffer and denyOffer take identical parameters, so mixing them up still compiles.
     */
    int acceptOffer(String loginToken, long price) throws ConnectivityException;

    int denyOffer(String loginToken, long price) throws ConnectivityException;

    /**
     * lastCheckTime is a long that activateCoachAction also takes, so both calls can be given the
     * same value.
     */
    List<CoachAction> getAvailableCoachActions(String loginToken, long lastCheckTime) throws ConnectivityException;

    int activateCoachAction(String loginToken, String promoEffect, long lastCheckTime, boolean atPause) throws ConnectivityException;

    List<Achievement> getAchievements(int progress) throws ConnectivityException;

    boolean acceptAgb(String token) throws ConnectivityException;

    boolean sendGenericMessage(String loginToken, long toId, String message, String parameter) throws ConnectivityException;

    boolean setTicketPrices(String loginToken, int lowprice, int highprice) throws ConnectivityException;

    String getKngCalendar(String loginToken) throws ConnectivityException;

    boolean sendBuddyInvitation(String loginToken, long buddyId) throws ConnectivityException;

    List<TeamBuddy> getBuddies(String loginToken, int max) throws ConnectivityException;

    boolean confirmBuddyInvitation(String loginToken, long buddyId) throws ConnectivityException;

    boolean removeBuddy(String loginToken, long buddyId) throws ConnectivityException;

    List<Team> getClanMembers(String loginToken, String teamListString) throws ConnectivityException;

    /**
     * Takes a parameter String and the buddy id instead of a login token, unlike
     * sendBuddyInvitation and removeBuddy.
     */
    boolean sendItem(String parameter, long buddyId, InventoryEntity item) throws ConnectivityException;

    List<PromotionCampaign> getAvailablePromotionCampaigns(String parameter) throws ConnectivityException;

    String sendPasswordToEmail(String teamName, String email, String deviceId) throws ConnectivityException;

    /**
     * Takes no arguments, so the caller passes nothing about the team or device.
     */
    int countTeamsRegisteredOnDevice() throws ConnectivityException;

    List<TeamAndPlace> getTopList(String loginToken, String type) throws ConnectivityException;

    boolean sendFeedback(String loginToken, String subject, String message, String email, int teamId) throws ConnectivityException;

    boolean createBumpBuddyInvitation(String loginToken, long buddyId) throws ConnectivityException;

    void addTeamToMyClan(String loginToken, String comment, long toId) throws ConnectivityException;
}
