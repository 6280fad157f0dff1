/*
 * Pairs an event's display text with an icon resource id; both are set in the constructor and only
 * read afterwards.
 */
package de.elvevio.android.kickitout.model;

public class MatchEventInfo {
	private String eventString = "";
	private int iconId = 0;

	public MatchEventInfo(String eventString, int iconId) {
		this.eventString = eventString;
		this.iconId = iconId;
	}

	public String getEventString() {
		return eventString;
	}

	public int getIconId() {
		return iconId;
	}
}
