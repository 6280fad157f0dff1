/*
 * Describes one popup menu entry: an id, an activity class, an optional button id and extra
 * string, and three icon ids. Both constructors start the active and disabled icons equal to the
 * normal icon. The setters return this, so they can be chained right after construction to
 * override those icons or add the extra.
 */
package de.elvevio.android.kickitout.model;

public class PopupMenuEntry {
	private int id;
	private int iconId;
	private int activeIconId;
	private int disabledIconId;
	private Class<?> activityClass;
	private int buttonId;
	private String extra;

	public PopupMenuEntry(int id, int iconId, Class<?> activityClass) {
		this.id = id;
		this.iconId = iconId;
		this.activeIconId = iconId;
		this.disabledIconId = iconId;
		this.activityClass = activityClass;
	}

	/**
	 * Same as the three-argument constructor but also records a buttonId, which otherwise stays 0.
	 */
	public PopupMenuEntry(int id, int iconId, int buttonId, Class<?> activityClass) {
		this.id = id;
		this.iconId = iconId;
		this.activeIconId = iconId;
		this.disabledIconId = iconId;
		this.buttonId = buttonId;
		this.activityClass = activityClass;
	}

	public int getId() {
		return id;
	}

	public Class<?> getActivityClass() {
		return activityClass;
	}

	public int getIconId() {
		return iconId;
	}

	public PopupMenuEntry setDisabledIconId(int disabledIconId) {
		this.disabledIconId = disabledIconId;
		return this;
	}

	public PopupMenuEntry setActiveIconId(int activeIconId) {
		this.activeIconId = activeIconId;
		return this;
	}

	public int getDisabledIconId() {
		return disabledIconId;
	}

	public int getActiveIconId() {
		return activeIconId;
	}

	public int getButtonId() {
		return buttonId;
	}

	public String getExtra() {
		return extra;
	}

	/**
	 * extra stays null unless set here.
	 */
	public PopupMenuEntry setExtra(String extra) {
		this.extra = extra;
		return this;
	}
}
