/*
 * Persists numbered lineup selections, meaning player placements plus a formation string, with the
 * Paper key-value library, using one book per career. Each selection number maps to two keys,
 * "selection_N" and "scheme_N", and saving and removing always write or delete both together.
 */
package de.elvevio.android.storage;

import android.content.Context;

import de.elvevio.android.kickitout.model.SelectionInfo;

import io.paperdb.Paper;

import java.util.Collection;
import java.util.Collections;

public class SelectionStoragePaper implements ISelectionStorage {

    private final Context context;
    private final String book;

	public SelectionStoragePaper(Context context, String careerId) {
		this.context = context;

        // Null, empty or "career" ids, in any case, share the base book, while for example
        // careerId "7" gives the book "selectionStorage7".
        if (careerId == null || careerId.length() == 0 || careerId.equalsIgnoreCase("career")) {
            this.book = "selectionStorage";
        } else {
            this.book = "selectionStorage" + careerId;
        }

        Paper.init(context);
    }

	@Override
	public void saveSelectionInfo(int selection,
			Collection<SelectionInfo> infos, final String scheme) {
        Paper.book(book).write("selection_" + selection, infos);
        Paper.book(book).write("scheme_" + selection, scheme);
    }

	@Override
	public String loadSelectionScheme(int selection) {
        // Falls back to "4-4-2" when no scheme was saved for this selection number.
        return Paper.book(book).read("scheme_" + selection, "4-4-2");
    }

	@Override
	public void removeSelectionInfo(int selection) {
        Paper.book(book).delete("selection_" + selection);
        Paper.book(book).delete("scheme_" + selection);
    }

	@Override
	public Collection<SelectionInfo> loadSelectionInfo(int selection) {
		return Paper.book(book).read("selection_" + selection, Collections.emptySet());
	}

	@Override
	public void close() {
		
	}

	@Override
	public boolean isPlayerInAnySavedSetup(long playerId) {
        // Scans every key in the book but only reads the lineup entries, skipping the scheme
        // strings stored alongside them.
        for (String key : Paper.book(book).getAllKeys()) {
            if (key.startsWith("selection_")) {
                Collection<SelectionInfo> infos = Paper.book(book).read(key);
                for (SelectionInfo selectionInfo : infos) {
                    if (selectionInfo.getPlayerId() == playerId) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

}
