/*
 * Computes a player's effective quality at a pitch position, returning the raw Q when the position
 * is null. A factor f starts at 1.0 and is multiplied down by checks of role, specialist and foot
 * against the x and y coordinates. The mascot bonus and efficiency boost are added to Q before f
 * is applied. The result is then capped at the current tournament's max Q and scaled by health as
 * a percentage.
 */
package de.elvevio.android.kickitout.simulation;

import android.content.Context;

import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.TournamentState;
import de.elvevio.android.kickitout.model.Player;
import de.elvevio.android.kickitout.model.Vector2;

public class PlayerQCalculator {

	public static double calculatePlayerGameQuality(Context ctx, Player p, Vector2 pos) {
		if (pos == null)
			return p.getQ();
		double f = 1.0;
		double x = pos.x;
		double y = pos.y;
		
		// A goalkeeper placed anywhere but the slot (0, -1) keeps only a tenth of the factor.
		if ("GOAL".equals(p.getPlayerPosition())
				&& (x != 0.0 || y != -1.0)) {
			f *= 0.1;
		}
		if ("ATTACKER".equals(p.getPlayerPosition())) {
			if (!"ALLROUNDER".equals(p.getSpecialist())) {
				
				// Penalties stack: a non-allrounder attacker at y = -0.25 passes both checks and
				// gets 0.8 * 0.5 = 0.4.
				if (y < 0.5) {
					f *= 0.8;
				}
				if (y < 0.0) {
					f *= 0.5;
				}
			}
			// Allrounder or not, this outfield role on the goal slot (0, -1) is cut to a tenth.
			if (x == 0.0 && y == -1.0) {
				f *= 0.1;
			}
		}
		if ("CENTER_BACK".equals(p.getPlayerPosition())) {
			if (!"ALLROUNDER".equals(p.getSpecialist())) {
				
				if (y > -0.5) {
					f *= 0.8;
				}
				if (y > 0.0) {
					f *= 0.5;
				}
				// Centre backs lose out wide (|x| >= 0.65), while wing backs below lose out
				// centrally (|x| < 0.65), so the two penalties split the pitch.
				if (Math.abs(x) >= 0.65) {
					f *= 0.8;
				}
			}
			if (x == 0.0 && y == -1.0) {
				f *= 0.1;
			}
		}
		if ("WING_BACK".equals(p.getPlayerPosition())) {
			if (!"ALLROUNDER".equals(p.getSpecialist())) {
				
				if (y > -0.5) {
					f *= 0.8;
				}
				if (y > 0.0) {
					f *= 0.5;
				}
				if (Math.abs(x) < 0.65) {
					f *= 0.8;
				}
			}
			if (x == 0.0 && y == -1.0) {
				f *= 0.1;
			}
		}
		if ("DEF_MIDFIELD".equals(p.getPlayerPosition())) {
			if (!"ALLROUNDER".equals(p.getSpecialist())) {
				
				if (y < -0.5) {
					f *= 0.8;
				}
				if (y > 0.0) {
					f *= 0.8;
				}
	
			}
			if (x == 0.0 && y == -1.0) {
				f *= 0.1;
			}
		}
		if ("OFF_MIDFIELD".equals(p.getPlayerPosition())) {
			if (!"ALLROUNDER".equals(p.getSpecialist())) {
				
				if (y > 0.5) {
					f *= 0.8;
				}
				if (y < 0.0) {
					f *= 0.8;
				}
	
			}
			if (x == 0.0 && y == -1.0) {
				f *= 0.1;
			}
	
		}

		// A left-footed player at x = 0.8 passes both checks and keeps 0.8 * 0.8 = 0.64 of the
		// factor; right-footed players mirror this on the negative side.
		if ("LEFT".equals(p.getFoot())) {
			if (x > 0.2)
				f *= 0.8;
			if (x > 0.7)
				f *= 0.8;
		}
		if ("RIGHT".equals(p.getFoot())) {
			if (x < -0.2)
				f *= 0.8;
			if (x < -0.7)
				f *= 0.8;
		}
		int bonusQ = 0;
		if ("SUPERSTITIOUS".equals(p.get("specialist")))
			bonusQ = CachedInventory.getInstance().calcMascotBonus();

		// Example: Q 60, bonus 5, boost 0 and f 0.8 give 52; with no lower cap and health 50 the
		// result is 26. The cap is applied before health, so health can push the value below the
		// cap.
		double q = p.getQ() + bonusQ + p.getEffBoost();
		q = q * f;
		if (TournamentState.getInstance().getCurrentTournament() != null && q > TournamentState.getInstance().getCurrentTournament().getMaxQ()) {
			q = TournamentState.getInstance().getCurrentTournament().getMaxQ();
		}
		q = q * p.getHealth() / 100.;
		return q;
	}

}
