package de.elvevio.android.kickitout;

import de.elvevio.android.kickitout.model.Scenario;
import de.elvevio.android.tools.GUITools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fixed game settings. Arrays that are read by the same index (e.g. SPECIALISTS and the
 * SPECIALIST_*_RESIDS) must keep the same order and length.
 */
public class Settings {

	private static final String SERVER_URL = ServerEnvironment.is(ServerEnvironment.DEV) ? "https://dev.gameserver.example" : "https://gameserver.example";
	/** Image service; callers append "?img=…", "?emblem=…" and the like. */
	public static final String IMG_WS_URL = SERVER_URL + "/kio/img";
	/** JSON array of news entries, read by KioNewsHolder. */
	public static final String KIO_JSONFEED_URL = SERVER_URL + "/kio/news.json";

	public enum MainPage {
		LANDSCAPE, MENU, MAGAZINE, PAGER
	}

	/** Each name has a "warn_" + lowercased name string. */
	public enum BuyPlayerLockReason {
		ICU, CASH, DEBT, LEVEL, STRENGTH, OWN_PLAYER, PLAYERMAX
	}

	/** Kng never swipes, so it always shows the first page. */
	public static final MainPage[] PAGES = { MainPage.PAGER, MainPage.LANDSCAPE, MainPage.MENU, MainPage.MAGAZINE };

	/** The first scenario is the one a plain registration or login uses. */
	public static final Scenario[] SCENARIOS = {
			new Scenario("career", R.string.scenario_career, R.drawable.bg_scenario_career, 0, true, true, true),
			new Scenario("underdog", R.string.scenario_underdog, R.drawable.bg_scenario_underdog, 1, false, true, false),
			new Scenario("survival", R.string.scenario_survival, R.drawable.bg_scenario_survival, 2, false, true, false) };

	/** Named kit colours as understood by tools.RGB. */
	public static final String[] COLORS = { "red", "green", "darkred", "lightred", "darkgreen", "blue", "lightblue",
			"white", "black", "yellow", "purple", "orange", "grey" };

	/** Lowercase country codes; each is also the name of its flag drawable. */
	public static final String[] COUNTRIES = { "de", "at", "ch", "gb", "fr", "it", "es", "nl", "be", "pl", "pt", "dk",
			"se", "no", "cz", "tr", "us", "br" };
	/** Registration spinners index COUNTRIES, so this is the same array. */
	public static final String[] TEAM_REGISTRATION_COUNTRIES = COUNTRIES;
	/** Countries where ads are shown: none. */
	public static final List<String> AD_COUNTRIES = Collections.emptyList();

	/** The last entry ("ALL") is the any-position choice. */
	public static final String[] PLAYER_POSITIONS = { "GOAL", "WING_BACK", "CENTER_BACK", "DEF_MIDFIELD", "OFF_MIDFIELD",
			"ATTACKER", "ALL" };
	public static final String[] PLAYER_CLASSES = { "beginner", "silver", "gold", "platinum" };
	/** Highest Q of each class in PLAYER_CLASSES. */
	public static final int[] PLAYER_CLASS_MAX_Q = { 40, 60, 80, 199 };
	public static final int[] STADIUM_LEVEL_FOR_PLAYER_CLASSES = { 0, 1, 2, 3 };

	public static final String[] SPECIALISTS = { "HEADER", "CROSSING", "CAT", "MAN_TO_MAN_MARKER", "COUNTER_ACE",
			"PLAYMAKER", "HAMMER", "MOTIVATOR", "SUPERSTITIOUS", "ALLROUNDER" };
	public static final int[] SPECIALIST_RESIDS = { R.string.headerSpecialist, R.string.crossingSpecialist,
			R.string.catSpecialist, R.string.manToManMarkerSpecialist, R.string.counterAceSpecialist,
			R.string.playmakerSpecialist, R.string.hammerSpecialist, R.string.motivatorSpecialist, R.string.superstitious,
			R.string.allrounderSpecialist };
	public static final int[] SPECIALIST_ABBR_RESIDS = { R.string.specabbr_he, R.string.specabbr_cr,
			R.string.specabbr_ca, R.string.specabbr_ma, R.string.specabbr_co, R.string.specabbr_pl, R.string.specabbr_ha,
			R.string.specabbr_mo, R.string.specabbr_su, R.string.specabbr_al };
	public static final int[] SPECIALIST_DESCR_RESIDS = { R.string.specdescr_he, R.string.specdescr_cr,
			R.string.specdescr_ca, R.string.specdescr_ma, R.string.specdescr_co, R.string.specdescr_pl,
			R.string.specdescr_ha, R.string.specdescr_mo, R.string.specdescr_su, R.string.specdescr_al };
	/** Search choices: null (any specialist), then SPECIALISTS; labels in SPECIALIST_STRING_RESIDS. */
	public static final List<String> SPECIALIST_SEARCHPARAM;
	public static final List<Integer> SPECIALIST_STRING_RESIDS;
	/** "position/specialist": the specialists a player of that position may become. */
	public static final String[] SPECIALIST_POSITIONS = { "GOAL/CAT", "GOAL/MOTIVATOR", "GOAL/SUPERSTITIOUS",
			"WING_BACK/CROSSING", "WING_BACK/MAN_TO_MAN_MARKER", "WING_BACK/ALLROUNDER", "CENTER_BACK/HEADER",
			"CENTER_BACK/MAN_TO_MAN_MARKER", "CENTER_BACK/ALLROUNDER", "DEF_MIDFIELD/PLAYMAKER",
			"DEF_MIDFIELD/MAN_TO_MAN_MARKER", "DEF_MIDFIELD/MOTIVATOR", "OFF_MIDFIELD/PLAYMAKER", "OFF_MIDFIELD/CROSSING",
			"OFF_MIDFIELD/HAMMER", "ATTACKER/HEADER", "ATTACKER/HAMMER", "ATTACKER/COUNTER_ACE", "ATTACKER/SUPERSTITIOUS" };

	static {
		SPECIALIST_SEARCHPARAM = new ArrayList<>();
		SPECIALIST_STRING_RESIDS = new ArrayList<>();
		SPECIALIST_SEARCHPARAM.add(null);
		SPECIALIST_STRING_RESIDS.add(R.string.any_specialist);
		for (int i = 0; i < SPECIALISTS.length; i++) {
			SPECIALIST_SEARCHPARAM.add(SPECIALISTS[i]);
			SPECIALIST_STRING_RESIDS.add(SPECIALIST_RESIDS[i]);
		}
	}

	/** Premium ("tlist_type_premium") must stay last. */
	public static final String[] TRANSFERLIST_MODES = { "tlist_type_all", "tlist_type_auctions_only",
			"tlist_type_without_auctions", "tlist_type_premium" };
	public static final String[] TOP_LIST_TYPES = { "q", "prestige", "cash", "matches", "stars", "champions",
			"weeklycupwinners", "veterans" };
	public static final String[] CLAN_LIST_TYPES = { "lastseason", "lastseason11", "newcomer11", "clanchampions",
			"clanchampions11", "clan_master_cup" };
	/** Inventory filters, see InventoryItemVisualizer.acceptsPhysicalEntityType. */
	public static final String[] INVENTORY_TYPES = { "infrastructure", "stadium", "personell", "paperwork", "boosts",
			"rare", "other", "trophies" };
	/** Shop item categories; "packs" is the in-app pack page. */
	public static final String[] SHOP_PAGES = { "packs", "infrastructure", "stadium", "personell", "other" };
	public static final String[] SHOP_PAGES_NON_PREMIUM = { "infrastructure", "stadium", "personell", "other" };
	public static final String[] friendly_lounges = { "1", "2", "3" };
	public static final String[] leaguesViewType = { "table", "schedule", "scorer" };

	public static final int[] OTHERTEAM_PAGES = { R.layout.otherteam_page1, R.layout.otherteam_page2,
			R.layout.otherteam_page3, R.layout.otherteam_page4 };
	public static final int[] ARCHIVIST_PAGES = { R.string.team, R.string.leagues, R.string.league_cups,
			R.string.cup_clan_master_cup, R.string.regional_cup, R.string.galaxy_cup, R.string.universe_cup,
			R.string.won_tournaments, R.string.lastMatches, R.string.highest_results };

	/** Achievement ids never shown as "nearly achieved": none. */
	public static final String[] ACHIEVEMENTS_EXCLUDED_FROM_TEAMINFO_BOX = {};

	/** Packages of known purchase-cracking apps; with one installed no purchase starts. */
	public static final String[] FRAUD_APP_PACKAGE_NAMES = { "com.chelpus.lackypatch", "com.dimonvideo.luckypatcher",
			"com.forpda.lp", "com.android.vending.billing.InAppBillingService.LUCK", "cc.madkite.freedom" };

	/** Item types with a use/activate button. */
	public static final Set<String> ACTIVATABLE_TYPES = new HashSet<>(Arrays.asList(GUITools.PET_KIT_DESIGN,
			GUITools.PET_RELOCATION, GUITools.PET_RENAME, GUITools.PET_RENAME_STADIUM, GUITools.PET_RENAME_PLAYER,
			GUITools.PET_SECRETARY, GUITools.PET_TOURNAMENT_TICKET, GUITools.PET_BUILDING_SITE,
			GUITools.PET_CRYSTAL_BALL, GUITools.PET_SPECIALIST_ERASER, GUITools.PET_PROLONGATION,
			GUITools.PET_MAGIC_SHOES, GUITools.PET_BOOST, GUITools.PET_SPECIALIST_TRAINING,
			GUITools.PET_CLAN_FOUNDATION, GUITools.PET_CLAN_DELETION, GUITools.PET_ENERGYDRINK,
			GUITools.PET_WONDER_SOCKS, GUITools.PET_PRESENT, GUITools.PET_SURPRISE, GUITools.PET_SURPRISEPACK,
			GUITools.PET_TRAININGCAMP, GUITools.PET_COACH_PULLOVER, GUITools.PET_CONCENTRATED_FEED,
			GUITools.PET_EASTEREGG, GUITools.PET_TREASURE, GUITools.PET_ENLIGHTENMENT, GUITools.PET_REVELATION,
			GUITools.PET_COLLECTIBLE, GUITools.PET_SPONSOR_EVENT, GUITools.PET_ROOKIECONTRACT,
			GUITools.PET_ROCK_CONCERT, GUITools.PET_FRIENDLYTOUR, GUITools.PET_MEGA_CHALLENGE,
			GUITools.PET_COACH_COURSE));

	/** Cash paid for recycling one item, keyed by "type_subtype" or "type". */
	private static final Map<String, Integer> RECYCLING_CASH = new HashMap<>();

	static {
		RECYCLING_CASH.put(GUITools.PET_CUP, 5000);
		RECYCLING_CASH.put(GUITools.PET_KIOJUNIORCUP, 5000);
		RECYCLING_CASH.put(GUITools.PET_KIOAMATEURCUP, 10000);
		RECYCLING_CASH.put(GUITools.PET_KIOCUP, 25000);
		RECYCLING_CASH.put(GUITools.PET_KIOPLATINUMCUP, 50000);
		RECYCLING_CASH.put(GUITools.PET_KIOTITANCUP, 100000);
	}

	/** Share of a league's payout (cash) and bonus (prestige) per final place. */
	public static final double[] LEAGUE_PAYOUT_FACTOR = { 1.0, 0.33, 0.2, 0.15, 0.1, 0.08, 0.06, 0.05, 0.04, 0.03,
			0.02, 0.02, 0.01, 0.01, 0, 0 };
	public static final double[] LEAGUE_BONUS_FACTOR = { 1.0, 0.5, 0.33, 0.25, 0.2, 0.15, 0.1, 0.1, 0.05, 0.05, 0.05,
			0.05, 0, 0, 0, 0 };
	/** Payouts offered when organising a tournament. */
	public static final int[] TOURNAMENT_PAYOUTS = { 600, 1200, 3000, 6000, 12000, 30000, 60000 };

	/** Paper-scissors-rock: each tactic is beaten by the next one (cyclic). */
	public static final String[] TACTICS_FOR_PSR = { "4-4-2", "3-4-3", "5-4-1" };

	public static final RookieContractUpgradeDescriptor[] ROOKIE_CONTRACT_UPGRADE_DESCRIPTORS = {
			new RookieContractUpgradeDescriptor("silver", "silver_specialist", 7, 0, true),
			new RookieContractUpgradeDescriptor("silver", "gold", 7, 0, false),
			new RookieContractUpgradeDescriptor("silver_specialist", "gold_specialist", 7, 0, false),
			new RookieContractUpgradeDescriptor("gold", "gold_specialist", 14, 0, true),
			new RookieContractUpgradeDescriptor("gold_specialist", "platinum_specialist", 14, 0, false),
			new RookieContractUpgradeDescriptor("platinum_specialist", "platinum_specialist_top", 58, 0, true) };

	/** Upgrade of a rookie contract subtype: horizontal adds a specialist, vertical raises the class. */
	public static class RookieContractUpgradeDescriptor {
		private final String from;
		private final String to;
		private final int cost;
		private final int minPrestige;
		private final boolean horizontal;

		public RookieContractUpgradeDescriptor(String from, String to, int cost, int minPrestige, boolean horizontal) {
			this.from = from;
			this.to = to;
			this.cost = cost;
			this.minPrestige = minPrestige;
			this.horizontal = horizontal;
		}

		public String getFrom() {
			return from;
		}

		public String getTo() {
			return to;
		}

		public int getCost() {
			return cost;
		}

		public int getMinPrestige() {
			return minPrestige;
		}

		public boolean isHorizontal() {
			return horizontal;
		}
	}

	/** One ICU per started 4 remaining building hours, at least 1. */
	public static int calcIcuAccelerationCost(int buildingTimeHours) {
		return Math.max(1, (buildingTimeHours + 3) / 4);
	}

	/** Team level needed to buy a player of strength q; the inverse of a maximum of 40 + 5 * level. */
	public static int calcMinLevelForPurchaseOfPlayerStrength(int q) {
		return q <= 40 ? 0 : (q - 36) / 5;
	}

	/** 0 means the item cannot be recycled. */
	public static int findRecyclingCashForPet(String type, String subtype) {
		Integer cash = RECYCLING_CASH.get(type + "_" + subtype);
		if (cash == null)
			cash = RECYCLING_CASH.get(type);
		return cash == null ? 0 : cash;
	}

	/** The tactic that beats the given one, or "?" for a tactic outside TACTICS_FOR_PSR. */
	public static String getCounterTactics(String tactics) {
		int i = Arrays.asList(TACTICS_FOR_PSR).indexOf(tactics);
		return i < 0 ? "?" : TACTICS_FOR_PSR[(i + 1) % TACTICS_FOR_PSR.length];
	}
}
