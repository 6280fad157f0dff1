package de.elvevio.android.tools;

/**
 * Receives the chosen kit: top and bottom colour (entries of Settings.COLORS) and the emblem
 * (shape * 100 + emblem index).
 */
public interface OnKitChangeListener {
	void onChangeKit(String color1, String color2, int emblemIndex);
}
