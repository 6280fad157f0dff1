/*
 * Builds random German-style club names, for example "FC Waldberg 73", from a prefix, a place
 * suffix and a number from 50 to 99.
 */
package de.elvevio.android.kickitout;

import de.elvevio.android.kickitout.game.TeamNameGenerator;

import java.util.Random;

class GermanTeamNameGenerator implements TeamNameGenerator{

	private static final String[] PART1 = new String[] { "Haus", "Fluss",
			"Berg", "Kahl", "Loh", "Feld", "Mais", "Korn", "Schild", "Roh",
			"Kühn", "Wald", "Schön", "Kühl", "Land", "Flur", "Platz", "Sieben",
			"Stahl", "Eisen", "Salz", "Wasser", "Regen", "Burg", "Schloss",
			"Weiher", "Bach", "Teich", "Forst", "Grün", "Blau", "Rot", "Gelb",
			"Kohl", "Hell", "Rast", "Schlau", "Rau" };

	private static final String[] PART2 = new String[] { "hausen", "stadt",
			"dorf", "berg", "burg", "bach", "feld" };

	private Random rnd = new Random();

	public GermanTeamNameGenerator() {
	}
	
	@Override
	public String generate() {
		
		// 38 prefixes, 7 suffixes and 50 numbers give 13300 possible names; nothing stops the same
		// name coming up twice.
		String part1 = PART1[rnd.nextInt(PART1.length)];
		String part2 = PART2[rnd.nextInt(PART2.length)];
		// nextInt(50) yields 0 to 49, so adding 50 gives 50 to 99.
		int idx = rnd.nextInt(50)+50;
		return "FC "+part1+part2+" "+Integer.toString(idx);
	}
}
