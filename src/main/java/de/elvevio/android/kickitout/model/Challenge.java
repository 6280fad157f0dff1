/*
 * Wraps a challenge row as a string map, with getters for its fields and a progress percentage;
 * setValue writes back into the same map.
 */
package de.elvevio.android.kickitout.model;

import de.elvevio.android.kickitout.webservice.CsvDeserializable;

import java.util.Map;

public class Challenge extends MapStoredEntity implements CsvDeserializable {
	public Challenge(Map<String, String> map) {
		super(map);
	}

	public int getValue() {
		return getInt("value");
	}

	public int getTarget() {
		return getInt("target");
	}

	public String getProperty() {
		return get("property");
	}

	public String getAwardDescr() {
		return get("awardDescr");
	}

	/**
	 * Integer percentage of value over target. For example, value 30 and target 120 give 3000 /
	 * 120 = 25, and a zero target returns 0 instead of dividing by zero.
	 */
	public int calcPercentage() {
		if (getTarget() == 0) {
			return 0;
		}
		return 100 * getValue() / getTarget();
	}

	public int getId() {
		return getInt("id");
	}

	public int getLevel() {
		return getInt("level");
	}

	public long getTimeout() {
		return Long.parseLong(get("timeout") == null ? "0" : get("timeout"));
	}

	public void setValue(int value) {
		put("value", Integer.toString(value));
	}

	@Override
	public String[] getSerializationKeys() {
		return new String[] { "id", "name", "description", "level", "value",
				"target", "property", "timeout", "award", "awardDescr" };
	}
}
