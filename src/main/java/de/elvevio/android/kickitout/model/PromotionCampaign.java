/*
 * Map-backed campaign with id, description and url accessors that return raw strings; the
 * serialization keys also list "reward", which has no getter here.
 */
package de.elvevio.android.kickitout.model;

import de.elvevio.android.kickitout.webservice.CsvDeserializable;

import java.util.Map;

public class PromotionCampaign extends MapStoredEntity implements CsvDeserializable {

	public PromotionCampaign(Map<String, String> map) {
		super(map);
	}

	public String getDescription() {
		return get("description");
	}

	public String getUrl() {
		return get("url");
	}

	public String getId() {
		return get("id");
	}

	@Override
	public String[] getSerializationKeys() {
		return new String[] { "id", "description", "reward", "url", };
	}

}
