/*
 * Extends Tournament with a league cup's country list, registration mode, winner and tactical
 * flag, read from the same string map; its key list matches League's.
 */
package de.elvevio.android.kickitout.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LeagueCup extends Tournament {

	public LeagueCup(Map<String, String> map) {
		super(map);
	}

	/**
	 * Comma split of COUNTRIES that skips blank entries but keeps surrounding spaces on the
	 * others; a missing COUNTRIES field yields an empty list.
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

	/**
	 * True when the field is exactly 0; a missing field makes Long.parseLong throw.
	 */
	public boolean isLastMinuteRegistration() {
		return Long.parseLong(get("lastMinuteRegistration")) == 0;
	}

	public int getWinnerId() {
		return getInt("winner");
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
