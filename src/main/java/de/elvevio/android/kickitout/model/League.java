/*
 * Extends Tournament with league-specific fields, all read from the same string map: the country
 * list, registration mode, winner, group label and tactical flag.
 */
package de.elvevio.android.kickitout.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class League extends Tournament {

	public League(Map<String, String> map) {
		super(map);
	}

	/**
	 * Splits COUNTRIES on commas and drops blank pieces without trimming the rest, so "DE, FR,,"
	 * yields "DE" and " FR"; a missing field gives an empty list.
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

	public boolean isLastMinuteRegistration() {
		return Long.parseLong(get("lastMinuteRegistration")) == 0;
	}

	public int getWinnerId() {
		return getInt("winner");
	}

	/**
	 * Builds a display suffix: group "B" at level "2" gives " (B)", while a missing group, group
	 * "0" or level "1" each give an empty string.
	 */
	public String getGroupName() {
		if (get("group") == null)
			return "";
		if ("0".equals(get("group")))
			return "";
		if ("1".equals(get("level")))
			return "";
		return " (" + get("group") + ")";
	}

	@Override
	public int getTactical() {
		return getInt("tactical");
	}

	@Override
	public String[] getSerializationKeys() {
		return new String[] { "id", "level", "name", "bonus", "startDate",
				"played", "teamCount", "teams", "payout", "countdown", "type",
				"entryFee", "minPrestige", "minQ", "maxQ", "needsPass",
				"lastMinuteRegistration", "season", "rounds", "COUNTRIES",
				"winner", "group", "free2play", "tactical" };
	}

}
