package de.elvevio.android.kickitout.model;

import android.text.TextUtils;

import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.webservice.CsvDeserializable;
import de.elvevio.android.kickitout.webservice.MapCsvSerializer;

import java.util.Date;
import java.util.Map;

/**
 * A team record. Other teams carry the public columns; the own team (getTeam) carries the public
 * columns followed by the private ones. Dates are epoch milliseconds.
 */
public class Team extends MapStoredEntity implements CsvDeserializable {

	public static final String[] KEYS = new String[] { "id", "name", "color1", "color2",
			"countryCode", "emblem", "stars", "q", "prestige", "matches", "prestigeSeason",
			"matchesSeason", "clan", "clanScore", "stadiumType", "stadiumName", "stadiumSize",
			"registrationDate", "lastTransferDate", "lastTournamentDate", "tactics", "ai" };
	public static final String[] KEYS_PRIVATE = new String[] { "id", "name", "color1", "color2",
			"countryCode", "emblem", "stars", "q", "prestige", "matches", "prestigeSeason",
			"matchesSeason", "clan", "clanScore", "stadiumType", "stadiumName", "stadiumSize",
			"registrationDate", "lastTransferDate", "lastTournamentDate", "tactics", "ai",
			"cash", "morale", "day", "season", "nextTraining", "premium", "scenario",
			"bonusCode", "formations", "acceptedAgbDate" };

	public Team(Map<String, String> map) {
		super(map);
	}

	@Override
	public String[] getSerializationKeys() {
		return KEYS;
	}

	public String[] getSerializationKeysPrivate() {
		return KEYS_PRIVATE;
	}

	public String getCsvSerialized() {
		return new MapCsvSerializer(KEYS_PRIVATE).serialize(m);
	}

	// Read on every call: TeamsCache fills the map after construction.
	public int getId() {
		return getInt("id");
	}

	public String getName() {
		return get("name");
	}

	/**
	 * False for the "?" placeholder that stands for a team whose data is not loaded yet.
	 */
	public boolean isKnown() {
		return getName() != null && !"?".equals(getName());
	}

	public String getCountryCode() {
		return get("countryCode");
	}

	public int getEmblemType() {
		return getInt("emblem");
	}

	public int getStars() {
		return getInt("stars");
	}

	public int getQ() {
		return getInt("q");
	}

	/** The strength as received. */
	public String getQStr() {
		return get("q");
	}

	public int getPrestige() {
		return getInt("prestige");
	}

	public int getMatches() {
		return getInt("matches");
	}

	public long getCash() {
		return getLong("cash");
	}

	/** The clan abbreviation, empty or null without a clan. */
	public String getClan() {
		return get("clan");
	}

	public int getClanScore() {
		return getInt("clanScore");
	}

	public String getStadiumType() {
		return get("stadiumType");
	}

	public String getStadiumName() {
		return get("stadiumName");
	}

	public int getMorale() {
		return getInt("morale");
	}

	/** Day of the season, starting at 1. */
	public int getDay() {
		return getInt("day");
	}

	public int getSeason() {
		return getInt("season");
	}

	/** Matches to play until the next training. */
	public int getNextTraining() {
		return getInt("nextTraining");
	}

	public String getScenario() {
		return get("scenario");
	}

	public boolean isPremium() {
		return getBoolean("premium");
	}

	public boolean isAI() {
		return getBoolean("ai");
	}

	/**
	 * "formations" lists scheme:percent pairs, e.g. "4-4-2:80,3-4-3:35". An unlisted scheme gives 0.
	 */
	public int getFormationKnowledge(String scheme) {
		String formations = get("formations");
		if (formations != null) {
			for (String f : TextUtils.split(formations, ",")) {
				if (f.startsWith(scheme + ":"))
					return Integer.parseInt(f.substring(scheme.length() + 1).trim());
			}
		}
		return 0;
	}

	public Date getAcceptedAgbDate() {
		return getDate("acceptedAgbDate");
	}

	public Date getRegistrationDate() {
		return getDate("registrationDate");
	}

	public Date getLastTransferDate() {
		return getDate("lastTransferDate");
	}

	public Date getLastTournamentDate() {
		return getDate("lastTournamentDate");
	}

	// Absent, empty, "null" (as TeamsCache files hold it) or 0 means no date.
	private Date getDate(String property) {
		String val = get(property);
		if (TextUtils.isEmpty(val) || "null".equals(val) || "0".equals(val))
			return null;
		return new Date(Long.parseLong(val));
	}

	/** Full years since registration. */
	public int calcYearsInGame() {
		Date reg = getRegistrationDate();
		return reg == null ? 0 : (int) ((System.currentTimeMillis() - reg.getTime()) / (365L * 24 * 60 * 60 * 1000));
	}

	/**
	 * Prestige needed to reach a level: level 1 at 0, then 100, 300, 600, 1000, ...
	 */
	private static int prestigeForLevel(int level) {
		return 50 * level * (level - 1);
	}

	public int calcLevel() {
		int level = 1;
		while (prestigeForLevel(level + 1) <= getPrestige())
			level++;
		return level;
	}

	public int calcPrestigeForNextLevel() {
		return prestigeForLevel(calcLevel() + 1);
	}

	public int calcPrestigeUntilNextLevel() {
		return calcPrestigeForNextLevel() - getPrestige();
	}

	/** Percentage of the way from the current level to the next. */
	public int calcNextLevelProgress() {
		int from = prestigeForLevel(calcLevel());
		return (getPrestige() - from) * 100 / (calcPrestigeForNextLevel() - from);
	}

	/** The highest player strength the current level allows to buy. */
	public int calcMaxPurchasablePlayerStrength() {
		int q = 0;
		while (q < 99 && Settings.calcMinLevelForPurchaseOfPlayerStrength(q + 1) <= calcLevel())
			q++;
		return q;
	}

	// Same id, same team: a placeholder is found and replaced once the real data arrives.
	@Override
	public boolean equals(Object o) {
		return o instanceof Team && ((Team) o).getId() == getId();
	}

	@Override
	public int hashCode() {
		return getId();
	}
}
