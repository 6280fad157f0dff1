/*
 * Wraps the shop data for one extension type as a string map; the numeric getters parse fields
 * directly and throw NumberFormatException when a field is missing or not numeric.
 */
package de.elvevio.android.kickitout.model;

import de.elvevio.android.kickitout.webservice.CsvDeserializable;

import java.util.Map;

public class ExtensionInfo extends MapStoredEntity implements CsvDeserializable {
	public ExtensionInfo(Map<String, String> map) {
		super(map);
	}

	public String getId() {
		String id = get("id");
		return id;
	}

	public int getMaxOwn() {
		return Integer.parseInt(get("maxown"));
	}

	/**
	 * True when marketname is non-empty; the field must be present, because length() is called on
	 * it directly.
	 */
	public boolean availableInMarket() {
		return get("marketname").length() != 0;
	}

	public int getMaxPerMonth() {
		return Integer.parseInt(get("maxpermonth"));
	}

	public int getPrice() {
		return Integer.parseInt(get("price"));
	}

	public boolean availableInShop() {
		return true;
	}

	@Override
	public String[] getSerializationKeys() {
		return new String[] { "id", "name", "description", "price", "maxown",
				"marketname", "maxpermonth" };
	}

}
