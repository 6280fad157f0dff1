/*
 * Holds fixed formation layouts. Each tactic name maps to eleven Vector2 slots, and each layout
 * starts with the goal slot (0, -1). The array index is the shared identity of a slot across
 * schemes. switchScheme uses it to move a player from slot i of the old scheme to slot i of the
 * new one. The other helpers look a layout up by name and return its coordinate bounds, distinct
 * coordinate counts, or the first slot that falls inside a rectangle.
 */
package de.elvevio.android.kickitout.simulation;

import de.elvevio.android.kickitout.model.Vector2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TacticsSchemeProvider {

	/**
	 * The order here defines getTacticsSchemeIndex, e.g. "4-2-4" is 6; it is independent of the
	 * map below, which keeps no order.
	 */
	private static String[] tacticSchemeNames = { "4-4-2", "4-3-3","5-4-1", "4-2-3-1", "3-5-2", "3-4-3", "4-2-4" };

	/**
	 * Each layout here has eleven entries with the goal slot at index 0, which lets switchScheme
	 * pair slots by index.
	 */
	private static Vector2[] playerPositions_442 = { 
			new Vector2(0.0, -1.0),
			new Vector2(-0.2, -0.7), 
			new Vector2(0.2, -0.7), 
			new Vector2(-0.7, -0.5),
			new Vector2(0.7, -0.5), 
			new Vector2(-0.3, -0.25), 
			new Vector2(0.3, -0.25),
			new Vector2(-0.5, 0.2), 
			new Vector2(0.5, 0.2), 
			new Vector2(-0.2, 0.5),
			new Vector2(0.2, 0.5) };

	private static Vector2[] playerPositions_433 = { 
				new Vector2(0.0, -1.0),
				new Vector2(-0.2, -0.7),
				new Vector2(0.2, -0.7), 
				new Vector2(-0.7, -0.5), 
				new Vector2(0.7, -0.5),
				new Vector2(0.0, -0.3), 
				new Vector2(-0.4, 0.1), 
				new Vector2(0.4, 0.1),
				new Vector2(-0.8, 0.5), 
				new Vector2(0.8, 0.5), 
				new Vector2(0.0, 0.6) };

	private static Vector2[] playerPositions_541 = { 
				new Vector2(0.0, -1.0),
				new Vector2(-0.4, -0.65), 
				new Vector2(0.4, -0.65),
				new Vector2(-0.8, -0.55), 
				new Vector2(0.8, -0.55),
				new Vector2(0.0, -0.7),
				new Vector2(-0.2, -0.25),
				new Vector2(0.2, -0.25), 
				new Vector2(-0.55, 0.25),
				new Vector2(0.55, 0.25), 
				new Vector2(0.0, 0.55) };

	private static Vector2[] playerPositions_4231 = { 
				new Vector2(0.0, -1.0),
				new Vector2(-0.2, -0.7), 
				new Vector2(0.2, -0.7), 
				new Vector2(-0.7, -0.7),
				new Vector2(0.7, -0.7), 
				new Vector2(-0.3, -0.3), 
				new Vector2(0.3, -0.3),
				new Vector2(-0.7, 0.25), new Vector2(0.0, 0.15),
				new Vector2(0.7, 0.25), new Vector2(0.0, 0.6) };

	private static Vector2[] playerPositions_343 = { 
				new Vector2(0.0, -1.0),
				new Vector2(0.0, -0.7), new Vector2(-0.7, -0.5), new Vector2(0.7, -0.5), new Vector2(-0.2, 0.0),
				new Vector2(0.2, 0.0), new Vector2(-0.6, 0.0), new Vector2(0.6, 0.0), new Vector2(-0.7, 0.5),
				new Vector2(0.7, 0.5), new Vector2(0.0, 0.5) };

	private static Vector2[] playerPositions_424 = { 
				new Vector2(0.0, -1.0), new Vector2(-0.2, -0.7),
				new Vector2(0.2, -0.7), new Vector2(-0.7, -0.7), 
				new Vector2(0.7, -0.7),
				new Vector2(-0.3, -0.1), new Vector2(0.3, 0.1),
				new Vector2(-0.7, 0.5), new Vector2(0.7, 0.5),
				new Vector2(-0.3, 0.6), new Vector2(0.3, 0.6)

	};

	private static Vector2[] playerPositions_352 = { 
				new Vector2(0.0, -1.0),
				new Vector2(0.0, -0.7), new Vector2(-0.7, -0.7), new Vector2(0.7, -0.7),
				new Vector2(-0.4, -0.2), new Vector2(0.0, -0.35), new Vector2(0.4, -0.2), new Vector2(-0.6, 0.1),
				new Vector2(0.6, 0.1), new Vector2(-0.2, 0.5), new Vector2(0.2, 0.5)

	};

	public final static String TACTIC_442 = "4-4-2";
	public final static String TACTIC_433 = "4-3-3";
	public final static String TACTIC_541 = "5-4-1";
	public final static String TACTIC_4231 = "4-2-3-1";
	public final static String TACTIC_343 = "3-4-3";
	public final static String TACTIC_424 = "4-2-4";
	public final static String TACTIC_352 = "3-5-2";

	/**
	 * Filled once by the static block; a name not put there yields null from getPlayerPositions,
	 * and the bound, count and rectangle helpers then throw NullPointerException when they
	 * iterate.
	 */
	private static Map<String, Vector2[]> tacticsMap = new HashMap<String, Vector2[]>();
	static {
		tacticsMap.put(TACTIC_442, playerPositions_442);
		tacticsMap.put(TACTIC_433, playerPositions_433);
		tacticsMap.put(TACTIC_541, playerPositions_541);
		tacticsMap.put(TACTIC_4231, playerPositions_4231);
		tacticsMap.put(TACTIC_343, playerPositions_343);
		tacticsMap.put(TACTIC_424, playerPositions_424);
		tacticsMap.put(TACTIC_352, playerPositions_352);
	}
	
	/**
	 * Keys of defaultLineup are player ids and values are slots. For each old slot i, the player
	 * whose value equals it is moved to the new slot i. Players on no old slot are left unchanged.
	 */
	public static void switchScheme(String oldScheme, String newScheme, Map<Integer, Vector2> defaultLineup) {
		
		Vector2[] oldSchemeVectors = getPlayerPositions(oldScheme);
		Vector2[] newSchemeVectors = getPlayerPositions(newScheme);
		
		for (int i=0;i<oldSchemeVectors.length;i++) {
			// 0 is the not-found sentinel, so only positive ids are moved; if several entries
			// match, the last one iterated wins.
			int foundId = 0;
			for (Map.Entry<Integer, Vector2> entry : defaultLineup.entrySet()) {
				if (entry.getValue().equals(oldSchemeVectors[i]))
					foundId = entry.getKey();
			}
			if (foundId>0) {
				defaultLineup.put(foundId, newSchemeVectors[i]);
			}
		}
	}

	/**
	 * Returns the first index whose slot equals position, or -1 when none does.
	 */
	public static int findPositionInScheme(Vector2[] schemePositions, Vector2 position) {
		for (int i=0;i<schemePositions.length;i++) {
			if (position.equals(schemePositions[i]))
				return i;
		}
		return -1;
	}
	
	public static int getTacticsSchemeIndex(String tacticsScheme) {
		for (int i=0;i<tacticSchemeNames.length;i++) 
			if (tacticSchemeNames[i].equals(tacticsScheme))
				return i;
		return -1;
	}
	
	public static Vector2[] getPlayerPositions(String tacticsScheme) {
		return tacticsMap.get(tacticsScheme);
	}

	public static String[] getTacticsSchemes() {
		return tacticSchemeNames;
	}
	
	public static double getLowestX(String tacticsScheme) {
		// The seed 99 lies above any coordinate used here, so the first slot always replaces it;
		// for "4-4-2" this returns -0.7, and getLowestY returns -1.0.
		double x = 99;
		Vector2[] positions = getPlayerPositions(tacticsScheme);
		for (Vector2 pos : positions) {
			if (pos.x < x)
				x=pos.x;
		}
		return x;
	}
	
	public static double getLowestY(String tacticsScheme) {
		double y = 99;
		Vector2[] positions = getPlayerPositions(tacticsScheme);
		for (Vector2 pos : positions) {
			if (pos.y < y)
				y=pos.y;
		}
		return y;
	}
	
	public static double getHighestX(String tacticsScheme) {
		double x = -99;
		Vector2[] positions = getPlayerPositions(tacticsScheme);
		for (Vector2 pos : positions) {
			if (pos.x > x)
				x=pos.x;
		}
		return x;
	}
	
	public static double getHighestY(String tacticsScheme) {
		double y = -99;
		Vector2[] positions = getPlayerPositions(tacticsScheme);
		for (Vector2 pos : positions) {
			if (pos.y > y)
				y=pos.y;
		}
		return y;
	}

	/**
	 * For "4-4-2" the x values give 9 distinct entries, because ±0.2 appears twice;
	 * countDifferentY gives 6 there.
	 */
	public static int countDifferentX(String tacticsScheme) {
		Set<Double> xs = new HashSet<Double>();		
		Vector2[] positions = getPlayerPositions(tacticsScheme);
		for (Vector2 pos : positions) {
			xs.add(new Double(pos.x));
		}
		return xs.size();
	}

	public static int countDifferentY(String tacticsScheme) {
		Set<Double> ys = new HashSet<Double>();		
		Vector2[] positions = getPlayerPositions(tacticsScheme);
		for (Vector2 pos : positions) {
			ys.add(new Double(pos.y));
		}
		return ys.size();
	}

	/**
	 * Bounds are inclusive, and slots are tested in array order; e.g. x from -0.1 to 0.1 and y
	 * from -1.1 to -0.9 returns the goal slot. Returns null when no slot fits.
	 */
	public static Vector2 findPositionInRect(String tacticsScheme, double from_x,
			double from_y, double to_x, double to_y) {
		Vector2[] positions = getPlayerPositions(tacticsScheme);
		for (Vector2 pos : positions) {
			if (pos.x>=from_x&&pos.x<=to_x&&pos.y>=from_y&&pos.y<=to_y)
				return pos;
		}
		return null;
	}

	
	
}
