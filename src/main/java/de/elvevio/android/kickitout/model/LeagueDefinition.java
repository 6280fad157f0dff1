/*
 * Describes a league setup as a string map: its id, name, country list, lowest division and
 * whether it is tactical.
 */
package de.elvevio.android.kickitout.model;

import android.text.TextUtils;

import de.elvevio.android.kickitout.webservice.CsvDeserializable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LeagueDefinition extends MapStoredEntity implements
		CsvDeserializable {
	public LeagueDefinition(Map<String, String> map) {
		super(map);
	}

	public int getId() {
		return getInt("id");
	}

	/**
	 * Parses the same way as the tournament classes: comma-separated, with blank pieces dropped,
	 * other pieces left untrimmed, and a missing field giving a new empty list.
	 */
	public List<String> getCountries() {
		String cs = get("COUNTRIES");
		if (cs != null) {
			TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
			splitter.setString(cs);
			List<String> list = new ArrayList<String>();
			while (splitter.hasNext()) {
				String next = splitter.next();
				if (next.trim().length() > 0) {
					list.add(next);
				}
			}
			return list;
		} else
			return new ArrayList<String>();

	}

	public int getLowestDivision() {
		return getInt("lowestDivision");
	}

	public String getName() {
		return get("name");
	}

	/**
	 * A positive "tactical" value means true; a missing or non-numeric value reads as 0, so false.
	 */
	public boolean isTactical() {
		return getInt("tactical")>0;
	}

	@Override
	public String[] getSerializationKeys() {
		return new String[] { "id", "name", "COUNTRIES", "lowestDivision",
				"tactical" };
	}

}
