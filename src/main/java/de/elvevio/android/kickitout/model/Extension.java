/*
 * Wraps an extension row as a string map; its numeric getters parse the raw strings directly, so a
 * missing or non-numeric field throws NumberFormatException rather than reading as 0.
 */
package de.elvevio.android.kickitout.model;

import de.elvevio.android.kickitout.webservice.CsvDeserializable;

import java.util.Map;

public class Extension extends MapStoredEntity implements CsvDeserializable {
	public Extension(Map<String, String> map) {
		super(map);
	}

	public long getId() {
		return Long.parseLong(get("id"));
	}

	public String getName() {
		return get("name");
	}

	public int getMaxAllowed() {
		return Integer.parseInt(get("maxAllowed"));
	}

	public int getCount() {
		return Integer.parseInt(get("count"));
	}

	public int getMonthCount() {
		return Integer.parseInt(get("monthcount"));
	}

	/**
	 * The limit is inclusive: a month count of 3 with maxPerMonth 3 already counts as exceeded.
	 */
	public boolean isMonthCountExceeded(int maxPerMonth) {
		return getMonthCount() >= maxPerMonth;
	}

	@Override
	public String[] getSerializationKeys() {
		return new String[] { "id", "name", "maxAllowed", "count", "monthcount" };
	}
}
