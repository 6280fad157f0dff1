/*
 * A Player that also carries scorer ranking entries; its key list lacks auctionFactor and opt1 to
 * opt3 from Player.KEYS and adds scorerplace and scorergoals.
 */
package de.elvevio.android.kickitout.model;

import java.util.Map;

public class Scorer extends Player {

	public Scorer(Map<String, String> map) {
		super(map);
	}

	public int getScorerGoals() {
		// Parsed on each call; null or non-numeric text makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(get("scorergoals"));
	}

	@Override
	public String[] getSerializationKeys() {
		return new String[] { "id", "name", "firstname", "countryCode", "health",
				"quality", "playerPosition", "look", "foot", "age", "goals",
				"matches", "lastTransferFee", "currentTransferFee", "positionX",
				"positionY", "positionZ", "teamId", "specialist", "teamName",
				"color1", "color2", "inDays", "value", "salary", "notforsale",
				"scorerplace", "scorergoals", "face" };
	}

}
