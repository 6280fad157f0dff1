package de.elvevio.android.kickitout;

import de.elvevio.android.kickitout.model.PopupMenuEntry;

import java.util.List;

/**
 * Supplies the entries of a main menu.
 */
public interface MainMenuGenerator {
	List<PopupMenuEntry> getEntries();
}
