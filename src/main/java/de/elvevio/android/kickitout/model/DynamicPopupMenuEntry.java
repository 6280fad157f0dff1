package de.elvevio.android.kickitout.model;

/**
 * A popup menu entry whose icon is asked for each time it is drawn.
 */
public class DynamicPopupMenuEntry extends PopupMenuEntry {

	public interface IconIdProvider {
		int getIconId();
	}

	private final IconIdProvider iconIdProvider;

	public DynamicPopupMenuEntry(int id, Class<?> activityClass, IconIdProvider iconIdProvider) {
		super(id, 0, activityClass);
		this.iconIdProvider = iconIdProvider;
	}

	@Override
	public int getIconId() {
		return iconIdProvider.getIconId();
	}

	/**
	 * The current icon unless a disabled icon was set.
	 */
	@Override
	public int getDisabledIconId() {
		return super.getDisabledIconId() != 0 ? super.getDisabledIconId() : getIconId();
	}
}
