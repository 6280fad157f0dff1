/*
 * Counts how many players in a lineup stand where their specialist trait takes effect. calculate
 * walks the player-to-position map and asks isSpecialistEffective about each player. That method
 * checks each trait the player has against the position. Some checks also look at other players in
 * the same map: a header needs a crosser, and a crosser needs an offensive header. The man marker
 * check looks at the defender count parsed from the scheme name.
 */
package de.elvevio.android.kickitout.simulation;

import android.text.TextUtils;

import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Vector2;

import java.util.Map;

public class SpecialistRating {

	public static int calculate(Map<Player, Vector2> positions,
			String tacticsScheme) {

		int rating = 0;
		// Each player adds at most one point, even when several of its traits match.
		for (Player player : positions.keySet()) {
			if (isSpecialistEffective(positions, tacticsScheme, player,
					positions.get(player)))
				rating++;
		}
		return rating;
	}

	public static boolean isSpecialistEffective(
			Map<Player, Vector2> positions, String tacticsScheme,
			Player player, Vector2 position) {

		if (player.isCatSpecialist()) {
			if (position.y <= -1.0 && position.x == 0.0) {
				return true;
			}
		}
		// A header specialist counts in two spots: central (|x| <= 0.3) and at or ahead of y = 0
		// while a crosser is off-centre, or central (|x| <= 0.4) and deep, below y = -0.6.
		if (player.isHeaderSpecialist()) {
			if (Math.abs(position.x) <= 0.3f && position.y >= 0.0
					&& hasCrossing(positions)) {
				return true;
			}
		}
		if (player.isHeaderSpecialist()) {
			if (Math.abs(position.x) <= 0.4f && position.y < -0.6f) {
				return true;
			}
		}
		if (player.isCrossingSpecialist()) {
			if (position.x != 0.0 && hasOffensiveHeader(positions)) {
				return true;
			}
		}
		if (player.isManToManMarkerSpecialist()) {
			// With "4-4-2" the count is 4, so a marker in his own half counts; with "5-4-1" it is
			// 5, so he does not.
			if (position.y < 0.0&& countDefenders(tacticsScheme)<5) {
				return true;
			}
		}
		if (player.isCounterAce()) {
			if (position.y >= 0.25) {
				return true;
			}
		}
		if (player.isPlaymaker()) {
			if (position.y < 0.5 && position.y > -0.5) {
				return true;
			}
		}
		if (player.isHammer()) {
			if (position.y >= -0.71 && position.y <= 0.0
					&& position.x >= -0.4 && position.x <= 0.4
					&& (TacticsSchemeProvider.TACTIC_352.equals(tacticsScheme)
							|| TacticsSchemeProvider.TACTIC_343
									.equals(tacticsScheme)
							|| TacticsSchemeProvider.TACTIC_4231
									.equals(tacticsScheme) || TacticsSchemeProvider.TACTIC_541
								.equals(tacticsScheme))) {
				return true;
			}
		}
		return false;
	}

	private static int countDefenders(String tactic) {
		// Takes the first dash-separated number, e.g. "4-2-3-1" gives 4; a non-numeric first part
		// makes parseInt throw NumberFormatException.
		String[] split = TextUtils.split(tactic, "-");
		int def = Integer.parseInt(split[0]);
		return def;
	}

	private static boolean hasOffensiveHeader(Map<Player, Vector2> specialists) {
		for (Player specialist : specialists.keySet()) {
			Vector2 pos = specialists.get(specialist);
			// Needs y strictly above 0, while the header's own check accepts y = 0.0.
			if (specialist.isHeaderSpecialist() && pos.y > 0.0
					&& Math.abs(pos.x) <= 0.3f)
				return true;
		}
		return false;
	}

	private static boolean hasCrossing(Map<Player, Vector2> specialists) {
		for (Player specialist : specialists.keySet()) {
			Vector2 pos = specialists.get(specialist);
			// Any nonzero x counts, so a crosser only fails this check on the centre line.
			if (specialist.isCrossingSpecialist() && pos.x != 0.0)
				return true;
		}
		return false;
	}
}
