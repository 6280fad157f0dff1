/*
 * Wraps one inventory row as a string map, caching its id at construction and reading the other
 * fields on demand, with defaults for missing values. decCount rewrites count in the same map.
 */
package de.elvevio.android.kickitout.model;

import android.text.TextUtils;

import de.elvevio.android.kickitout.webservice.CsvDeserializable;

import java.util.Map;

public class InventoryEntity extends MapStoredEntity implements
		CsvDeserializable {
	public static final String[] KEYS = { "id", "pet", "name", "opt1", "opt2",
			"opt3", "opt4", "subtype", "count", "upkeep", "buildingtime",
			"workers" };

	private int id = 0;

	public InventoryEntity(Map<String, String> map) {
		super(map);
		if (map != null)
			id = getInt("id");
	}

	@Override
	public String[] getSerializationKeys() {
		return KEYS;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return get("name");
	}

	public String getSubtype() {
		String res = get("subtype");
		if (res == null)
			return null;
		return res.trim();
	}

	public int getUpkeep() {
		return getInt("upkeep");
	}

	public int getBuildingTime() {
		int res = getInt("buildingtime");
		if (res < 0)
			return 0;
		return res;
	}

	/**
	 * Whole hours, truncated: 5400 seconds give 1 and 7200 give 2, while negative values give 0,
	 * as in getBuildingTime.
	 */
	public int getBuildingTimeHours() {
		int buildingtime = getInt("buildingtime");
		if (buildingtime < 0)
			return 0;
		else
			return buildingtime / 3600;
	}

	public int getCount() {
		if (get("count") == null)
			return 1;
		return getInt("count");
	}

	public long getOpt1() {
		if (get("opt1") == null)
			return 0;
		return getLong("opt1");
	}

	public long getOpt2() {
		if (get("opt2") == null)
			return 0;
		return getLong("opt2");
	}

	public long getOpt3() {
		if (get("opt3") == null)
			return 0;
		return getLong("opt3");
	}

	public String getPhysicalEntityType() {
		return get("pet");
	}

	/**
	 * Widens put from protected to public so outside code can set fields.
	 */
	@Override
	public void put(String key, String value) {
		super.put(key, value);
	}

	/**
	 * Counts down from getCount: with count 5 and amount 2 it stores "3", and with no count stored
	 * it stores 1 minus amount.
	 */
	public void decCount(int amount) {
		put("count", Integer.toString(getCount() - amount));
	}

	public long getValidity() {
		// Text with non-digits returns 0 before parsing; the catch covers digit strings that still
		// fail, such as ones too long for a long.
		if (get("opt4") == null || !TextUtils.isDigitsOnly(get("opt4")))
			return 0;
		try {
			return Long.parseLong(get("opt4"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
