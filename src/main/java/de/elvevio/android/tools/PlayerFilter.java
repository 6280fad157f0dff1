package de.elvevio.android.tools;

import de.elvevio.android.kickitout.model.Player;

/**
 * Decides which players a player list shows.
 */
public interface PlayerFilter {
	boolean visible(Player p);
}
