/*
 * Remembers, in memory only, the ids of match reports already shown, so each one can be shown once
 * per process. Adding the same id again changes nothing.
 */
package de.elvevio.android.kickitout.game;

import java.util.HashSet;
import java.util.Set;

public class ShownMatchReportsHolder {

	protected static ShownMatchReportsHolder instance;
	
	private Set<Long> ids = new HashSet<Long>();
	
	public static ShownMatchReportsHolder getInstance() {
		if (instance == null)
			instance = new ShownMatchReportsHolder();
		return instance;
	}
	
	public void notifyShownReport(long id) {
		ids.add(id);
	}
	
	public boolean alreadyShown(long id) {
		return ids.contains(id);
	}
}
