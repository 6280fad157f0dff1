package de.elvevio.android.storage;

import de.elvevio.android.kickitout.model.SelectionInfo;

import java.util.Collection;

/**
 * Saved squad selections: per selection number the players' positions and the tactics scheme.
 */
public interface ISelectionStorage {

	void saveSelectionInfo(int selection, Collection<SelectionInfo> infos, String scheme);

	String loadSelectionScheme(int selection);

	void removeSelectionInfo(int selection);

	Collection<SelectionInfo> loadSelectionInfo(int selection);

	void close();

	boolean isPlayerInAnySavedSetup(long playerId);
}
