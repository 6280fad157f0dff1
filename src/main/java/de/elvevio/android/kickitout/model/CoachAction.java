/*
 * Wraps a coach action row as a string map, with getters for its cost, requirements and usability,
 * and one mutator that marks it unusable.
 */
package de.elvevio.android.kickitout.model;

import de.elvevio.android.kickitout.webservice.CsvDeserializable;

import java.util.Map;

public class CoachAction extends MapStoredEntity implements CsvDeserializable {

	public CoachAction(Map<String, String> map) {
		super(map);
	}

	public String getId() {
		return get("id");
	}

	public String getDescription() {
		return get("description");
	}

	/**
	 * Reads "costplanned" when planned is true, otherwise "cost".
	 */
	public int getCost(boolean planned) {
		return getInt(planned ? "costplanned" : "cost");
	}

	public int getRequiresXp() {
		return getInt("requiresxp");
	}

	public boolean isOnce() {
		return getInt("once") > 0;
	}

	public boolean isUsable() {
		return getInt("usable") > 0;
	}

	public String getScenario() {
		return get("scenario");
	}

	/**
	 * Writes "0" straight into the shared map, so later isUsable calls return false.
	 */
	public void setUnusable() {
		m.put("usable", "0");
	}

	public String getRequiresCA() {
		return get("requiresCA");
	}

	@Override
	public String[] getSerializationKeys() {
		return new String[] { "id", "description", "cost", "requiresxp",
				"costplanned", "once", "usable", "requiresCA", "disablesca",
				"scenario" };
	}
}
