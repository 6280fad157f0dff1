/*
 * Builds a random team name from three word lists plus a number, with a new pick on each call from
 * one shared Random.
 */
package de.elvevio.android.kickitout.game;

import java.util.Random;

/**
 * Language-neutral names such as "Rivertown United 73"; repeats are not checked.
 */
public class GenericTeamNameGenerator implements TeamNameGenerator {

	private static final String[] PART1 = { "North", "South", "East", "West", "River", "Lake", "Hill", "Stone",
			"Iron", "Green", "Red", "Blue", "Gold", "Silver", "Oak", "Ash", "Bright", "Clear", "Fair", "High" };

	private static final String[] PART2 = { "town", "field", "port", "bridge", "wood", "ford", "vale", "ham" };

	private static final String[] PART3 = { "United", "City", "Athletic", "Rovers", "Wanderers", "Rangers" };

	private final Random rnd = new Random();

	@Override
	public String generate() {
		// 50 to 99, as in GermanTeamNameGenerator.
		int idx = rnd.nextInt(50) + 50;
		// Parts 1 and 2 are joined without a space into one place name, e.g. "Stone" + "ford"
		// gives "Stoneford". With 20, 8 and 6 words and 50 numbers there are 48,000 combinations.
		return PART1[rnd.nextInt(PART1.length)] + PART2[rnd.nextInt(PART2.length)] + " "
				+ PART3[rnd.nextInt(PART3.length)] + " " + idx;
	}
}
