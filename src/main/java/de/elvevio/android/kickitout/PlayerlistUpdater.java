package de.elvevio.android.kickitout;

import de.elvevio.android.kickitout.model.TransferlistEntry;

/**
 * Receives the players of a transfer list load, called from the loading thread.
 */
public interface PlayerlistUpdater {
	void addPlayer(TransferlistEntry player);

	void clear();

	/** Called once all players of a load were added. */
	void notifyChanged();

	/** Tells whether more players can be loaded for the regular or the premium list. */
	void notifyThereIsMore(boolean thereIsMore, boolean premium);
}
