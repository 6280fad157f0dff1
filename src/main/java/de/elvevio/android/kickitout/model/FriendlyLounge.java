/*
 * Holds one friendly lounge row as a string map; the class only declares the serialization keys,
 * so callers read its fields through the inherited get, getInt and getLong.
 */
package de.elvevio.android.kickitout.model;

import de.elvevio.android.kickitout.webservice.CsvDeserializable;

import java.util.Map;

public class FriendlyLounge extends MapStoredEntity implements CsvDeserializable {
	public FriendlyLounge(Map<String, String> map) {
		super(map);
	}

	@Override
	public String[] getSerializationKeys() {
		return new String[] { "name", "minQ", "maxQ", "minPrestige",
				"maxPrestige", "countryPolicy", "offerCountHome",
				"waitTimeHome", "offerCountAway", "waitTimeAway", "maxWait",
				"cost", "botType", "reward", "onlyHome", "onlyAway" };
	}
}
