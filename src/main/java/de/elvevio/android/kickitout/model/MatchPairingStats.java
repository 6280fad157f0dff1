/*
 * Holds head-to-head totals for a pairing as string entries: matches, wins, remis and lost counts,
 * each parsed with Integer.parseInt on every read.
 */
package de.elvevio.android.kickitout.model;

import de.elvevio.android.kickitout.webservice.CsvDeserializable;

import java.util.Map;

public class MatchPairingStats extends MapStoredEntity implements CsvDeserializable {

	private static final long serialVersionUID = -5815845672245946798L;

	public MatchPairingStats(Map<String, String> map) {
		super(map);
	}

	public int getMatchesCount() {
		// A null or non-numeric entry makes parseInt throw NumberFormatException; the other counts
		// behave the same way.
		return Integer.parseInt(get("matchesCount"));
	}

	public int getWinCount() {
		return Integer.parseInt(get("winCount"));
	}

	public int getLostCount() {
		return Integer.parseInt(get("lostCount"));
	}

	public int getRemisCount() {
		return Integer.parseInt(get("remisCount"));
	}

	@Override
	public String[] getSerializationKeys() {
		// A fresh array on each call; it lists remisCount before lostCount.
		return new String[] { "matchesCount", "winCount", "remisCount", "lostCount" };
	}

}
