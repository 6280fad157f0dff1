/*
 * Wraps a clan row as a string map and exposes its fields through typed getters, where numeric
 * getters return 0 when a field is missing. It offers two key lists: the full one used for
 * serialization and a shorter one.
 */
package de.elvevio.android.kickitout.model;

import de.elvevio.android.kickitout.webservice.CsvDeserializable;

import java.util.Map;

public class Clan extends MapStoredEntity implements CsvDeserializable {
	public Clan(Map<String, String> map) {
		super(map);
	}

	public String getAbbreviation() {
		return get("abbr");
	}

	public String getName() {
		return get("name");
	}

	public int getId() {
		return getInt("id");
	}

	public String getDescription() {
		return get("description");
	}

	public String getImage() {
		return get("image");
	}

	public String getColor() {
		return get("color");
	}

	public int getPrestigePreviousSeason() {
		return getInt("prestigePrevious");
	}

	public long getFoundation() {
		return getLong("foundation");
	}

	public long getFounder() {
		return getLong("founder");
	}

	public int getPrestige() {
		return getInt("prestige");
	}

	public int getScore() {
		return getInt("score");
	}

	public int getScorePrevious() {
		return getInt("scorePrevious");
	}

	/**
	 * True only when the "open" field is a positive number.
	 */
	public boolean isOpen() {
		return getInt("open") > 0;
	}

	public int getSeason() {
		return getInt("season");
	}
	
	public String getHomepage() {
		return get("homepage");
	}

	@Override
	public String[] getSerializationKeys() {
		return new String[] { "id", "founder", "name", "description", "abbr",
				"image", "color", "prestige", "foundation", "abbrPos", "prestigePrevious","open","score","scorePrevious","homepage","season" };
	}

	/**
	 * Not an override: it keeps the same key order as getSerializationKeys but leaves out score,
	 * scorePrevious and homepage, giving thirteen keys instead of sixteen.
	 */
	public String[] getSerializationKeysShort() {
		return new String[] { "id", "founder", "name", "description", "abbr",
				"image", "color", "prestige", "foundation", "abbrPos", "prestigePrevious","open","season" };
	}

}
