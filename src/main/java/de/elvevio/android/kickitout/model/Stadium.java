/*
 * Stadium inventory item whose level is the first character of the subtype and whose seats,
 * stances and their prices sit in opt1 to opt4.
 */
package de.elvevio.android.kickitout.model;

import java.util.Map;

public class Stadium extends InventoryEntity {
	public Stadium(Map<String, String> map) {
		super(map);
	}

	public int getLevel() {
		// The subtype must start with a digit, or parseInt throws NumberFormatException.
		return Integer.parseInt(getSubtype().substring(0, 1));
	}

	public String getIdentifier() {
		// Subtype "3" gives "stadium_3"; subtype "3b" gives "stadium_3_3b", repeating the full
		// subtype after the level.
		return "stadium_" + getLevel()
				+ (getSubtype().length() > 1 ? "_" + getSubtype() : "");
	}

	public int getSeats() {
		return getInt("opt1");
	}

	public int getStances() {
		return getInt("opt2");
	}

	public int getPriceSeats() {
		return getInt("opt3");
	}

	public int getPriceStances() {
		return getInt("opt4");
	}
}
