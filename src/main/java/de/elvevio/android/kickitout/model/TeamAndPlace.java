package de.elvevio.android.kickitout.model;

import java.util.Map;

/**
 * A top list row: the public team columns followed by the place, the cash and a list specific
 * value.
 */
public class TeamAndPlace extends Team {

	public static final String[] KEYS = new String[] { "id", "name", "color1", "color2",
			"countryCode", "emblem", "stars", "q", "prestige", "matches", "prestigeSeason",
			"matchesSeason", "clan", "clanScore", "stadiumType", "stadiumName", "stadiumSize",
			"registrationDate", "lastTransferDate", "lastTournamentDate", "tactics", "ai",
			"place", "cash", "value" };

	public TeamAndPlace(Map<String, String> map) {
		super(map);
	}

	@Override
	public String[] getSerializationKeys() {
		return KEYS;
	}

	public int getPlace() {
		return getInt("place");
	}
}
