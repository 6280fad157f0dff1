/*
 * Loads three typefaces from the app assets into a map keyed by the role constants, and picks one
 * of two path sets by the kio5 flag. One shared instance holds them. Call init before getInstance,
 * because getInstance returns null until then. Later init calls are ignored, so the first font set
 * chosen stays until reset clears the map and drops the instance. getTypeface then looks up a
 * loaded typeface by role name.
 */
package de.elvevio.android.tools;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Custom Font Manager class for font replacement
 */
public class FontManager {
	/**
	 * These are the only keys put into the fonts map, so getTypeface returns null for any other
	 * name.
	 */
	public static final String REGULAR = "regular";
	public static final String BOARD = "board";
	public static final String BUTTONS = "buttons";

	/**
	 * The paths are public and non-final, so a change is used only by managers constructed after
	 * it.
	 */
	public static String fontPathRegular = "fonts/RobotoCondensed-Regular.ttf";
	public static String fontPathBoard = "fonts/edundot.ttf";
	public static String fontPathButtons = "fonts/goudsanb.ttf";

	public static String fontPathRegular5 = "fonts/Updike.ttf";
	public static String fontPathBoard5 = "fonts/Updike.ttf";
	public static String fontPathButtons5 = "fonts/shermlock.ttf";
	
	private static FontManager instance;
	private Map<String, Typeface> fonts = new HashMap<String, Typeface>();

	private static final String LOG_TAG = "FontManager";
	
	/**
	 * loads the typefaces of the selected font set
	 * @param kio5 
	 * @param assets 
	 */
	public FontManager(boolean kio5, AssetManager assets) {
		
		Log.d(LOG_TAG, "new font manager, kio5=" + kio5);
		
		if (kio5) {
			fonts.put(REGULAR, Typeface.createFromAsset(assets, fontPathRegular5));
			fonts.put(BOARD, Typeface.createFromAsset(assets, fontPathBoard5));
			fonts.put(BUTTONS, Typeface.createFromAsset(assets,  fontPathButtons5));
		} else {
			fonts.put(REGULAR, Typeface.createFromAsset(assets, fontPathRegular));
			fonts.put(BOARD, Typeface.createFromAsset(assets, fontPathBoard));
			fonts.put(BUTTONS, Typeface.createFromAsset(assets,  fontPathButtons));
		}
	}

	/**
	 * creates the shared instance if there is none yet
	 * @param kio5 
	 * @param assets 
	 */
	public static void init(boolean kio5, AssetManager assets) {
		// A second init with a different kio5 value does nothing while an instance exists; call
		// reset first to switch font sets.
		if (instance == null) {
			instance = new FontManager(kio5, assets);
		}
	}
	
	public static FontManager getInstance() {
		return instance;
	}

	public Typeface getTypeface(String name) {
		return fonts.get(name);
	}
	
	public static void reset() {
		if (instance != null) {
			instance.fonts.clear();
			Log.d(LOG_TAG, "resetting font manager");
			instance = null;
		}
	}
}
