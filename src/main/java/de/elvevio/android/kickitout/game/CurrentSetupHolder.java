/*
 * Static state for the lineup being edited: an 11-slot array of player ids, where slot n belongs
 * to the n-th position of the current tactics scheme, plus that scheme's name. Position lookups
 * turn a field vector into a slot index through TacticsSchemeProvider's position array for the
 * scheme. loadSetupFromPlayers first picks the scheme from the players' positions and then fills
 * the slots. A slot holding 0 is empty.
 */
package de.elvevio.android.kickitout.game;

import android.util.Log;

import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Vector2;
import de.elvevio.android.kickitout.simulation.TacticsSchemeProvider;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * holds temporary (!) setup in current view and 
 * encapsulates its calculation based on positions of players and temporary tactical scheme, as well
 * as knowledge about current setup
 *
 */
public class CurrentSetupHolder {
	
	/**
	 * Player id 0 marks an empty slot, so hasSetup needs all 11 slots to be non-zero.
	 */
	private static int currentSetupPlayers[] = new int[11];
	/**
	 * Stays empty until findTacticsScheme runs; hasScheme treats any name of 3 characters or fewer
	 * as no scheme.
	 */
	public static String tacticsScheme = "";

	/**
	 * Keys are player ids, so empty slots all share key 0 and the last empty slot's position
	 * overwrites the earlier ones.
	 */
	public static Map<Integer, Vector2> getCurrentSetup() {
		Map<Integer, Vector2> current = new HashMap<>();
		for (int no=0; no < CurrentSetupHolder.currentSetupPlayers.length; no++) {
			current.put(CurrentSetupHolder.currentSetupPlayers[no], TacticsSchemeProvider.getPlayerPositions(tacticsScheme)[no]);
		}
		return current;
	}
	
	/**
	 * Returns 0 when no position of the scheme equals the vector, the same value as an empty slot.
	 */
	public static int findPlayerOnPos(Vector2 position) {
		for (int no=0; no < CurrentSetupHolder.currentSetupPlayers.length; no++) {
			Vector2 vector2 = TacticsSchemeProvider.getPlayerPositions(tacticsScheme)[no];
			if (vector2.equals(position)) {
				return CurrentSetupHolder.currentSetupPlayers[no];
			}
		}
		return 0;
	}
	
	/**
	 * Fills the first slot whose scheme position equals the vector; it does not clear the player's
	 * old slot, which is what removePlayerFrom does.
	 */
	public static boolean setupPlayerOnPos(int playerId, Vector2 position) {
		for (int no=0; no < CurrentSetupHolder.currentSetupPlayers.length; no++) {
			Vector2 vector2 = TacticsSchemeProvider.getPlayerPositions(tacticsScheme)[no];
			if (vector2.equals(position)) {
				CurrentSetupHolder.currentSetupPlayers[no] = playerId;
				return true;
			}
		}
		Log.d("KiO", "position not found in current tactics scheme " + tacticsScheme + ": "+position);
		return false;
	}
	
	public static boolean hasSetup() {
		int count = 0;
		for (int i=0; i < CurrentSetupHolder.currentSetupPlayers.length; i++) {
			if (CurrentSetupHolder.currentSetupPlayers[i]!=0) count++;
		}
		return count == 11;
	}
	
	public static void clearCurrentSetup() {
		for (int i=0; i < 11; i++) {
			CurrentSetupHolder.currentSetupPlayers[i] = 0;
		}
	}
	
	public static boolean isPlayerSetup(int playerId) {
		for (int i=0; i < 11; i++) {
			int sP = CurrentSetupHolder.currentSetupPlayers[i];
			if (sP == playerId) return true;
		}
		return false;
	}

	public static void removePlayerFrom(int oldPlayer) {
		for (int i=0; i < 11; i++) {
			if (CurrentSetupHolder.currentSetupPlayers[i] == oldPlayer) CurrentSetupHolder.currentSetupPlayers[i] = 0;
		}		
	}

	public static boolean hasScheme() {
		return tacticsScheme.length() > 3;
	}

	/**
	 * Chooses the first scheme, in provider order, that reaches at least 7 matches between the
	 * players' field positions and the scheme's positions, counting players that are not set up
	 * too. For example, 8 players standing on a scheme's positions select it. If no scheme reaches
	 * 7, it falls back to "4-4-2". The result is stored in tacticsScheme in both cases.
	 */
	public static String findTacticsScheme(List<Player> players) {
		for (String scheme: TacticsSchemeProvider.getTacticsSchemes()) {
			int found = 0;
			for (Player player : players) {
				for (Vector2 v: TacticsSchemeProvider.getPlayerPositions(scheme)) {
					if (v.equals(player.getPositionOnField())) {
						found++;
					}
				}
			}
			if (found >= 7) {
				CurrentSetupHolder.tacticsScheme = scheme;
				return scheme;
			}
		}		
		CurrentSetupHolder.tacticsScheme = "4-4-2";
		return "4-4-2";
	}

	/**
	 * picks the first tactical scheme matching at least 7 player positions and
	 * puts every set up player on his position in that scheme
	 * 	
	 * @param players
	 */
	public static void loadSetupFromPlayers(List<Player> players) {
		clearCurrentSetup();
		// If the player list is changed while it is being read, loading stops and keeps the slots
		// filled so far.
		try {
			findTacticsScheme(players);
			for (Player player : players) {
				for (Vector2 v: TacticsSchemeProvider.getPlayerPositions(tacticsScheme)) {
					// Only players flagged as set up and standing on a scheme position are placed;
					// every other slot stays 0.
					if (v.equals(player.getPositionOnField()) && player.isSetup()) {
						setupPlayerOnPos(player.getId(), v);
					}
				}
			}
		} catch (ConcurrentModificationException ex) {
			/* ignored when the player list is modified concurrently */
		}
	}

	/**
	 * pos is a slot index from 0 to 10; any other value throws ArrayIndexOutOfBoundsException.
	 */
	public static int getPlayerOnPosNo(int pos) {
		return currentSetupPlayers[pos];
	}

}
