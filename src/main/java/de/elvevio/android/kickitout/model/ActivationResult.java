/*
 * Wraps the server's answer to an activation as a string map, exposing three flags and a new id.
 */
package de.elvevio.android.kickitout.model;

import de.elvevio.android.kickitout.webservice.CsvDeserializable;

import java.util.Map;

public class ActivationResult extends MapStoredEntity implements
		CsvDeserializable {

	public ActivationResult(Map<String, String> map) {
		super(map);
	}

	/**
	 * Each flag is true only for a positive number; a missing or non-numeric field reads as 0 and
	 * so as false.
	 */
	public boolean isSuccess() {
		return getInt("success") > 0;

	}

	public boolean isConsumed() {
		return getInt("consumed") > 0;
	}

	public boolean isBuildingSiteCompleted() {
		return getInt("buildingSiteCompleted") > 0;
	}

	public long getNewId() {
		return getLong("newID");
	}

	@Override
	public String[] getSerializationKeys() {
		return new String[] { "success", "consumed", "buildingSiteCompleted",
				"newID" };
	}

}
