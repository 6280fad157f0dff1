/*
 * Map-backed description of a timed special with type, description, start and end dates, priority
 * and remaining seconds, each read from its entry on call.
 */
package de.elvevio.android.kickitout.model;

import de.elvevio.android.kickitout.webservice.CsvDeserializable;

import java.util.Map;

public class Special extends MapStoredEntity implements CsvDeserializable {
	public Special(Map<String, String> map) {
		super(map);
	}

	public String getType() {
		return get("type");
	}

	public String getDescription() {
		return get("description");
	}

	public long getStartDate() {
		return getLong("startdate");
	}

	public long getEndDate() {
		return getLong("enddate");
	}

	public int getPriority() {
		return getInt("priority");
	}

	public int getRemainingSeconds() {
		return getInt("remainingseconds");
	}

	public boolean isCurrentlyActive() {
		// Any positive value means active; zero or a negative value means inactive, and isUpcoming
		// applies the same rule.
		return getInt("active") > 0;
	}

	public boolean isUpcoming() {
		return getInt("upcoming") > 0;
	}

	public String toString() {
		return getType();
	}

	@Override
	public String[] getSerializationKeys() {
		return new String[] { "id", "type", "description", "startdate",
				"enddate", "priority", "active", "upcoming", "remainingseconds" };
	}

}
