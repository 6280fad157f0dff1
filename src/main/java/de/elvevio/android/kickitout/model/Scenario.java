/*
 * Holds one scenario's fixed settings: a string id, string and background resource ids, a level
 * and three flags for which start choices are allowed. All values are set once in the constructor
 * and only read through getters.
 */
package de.elvevio.android.kickitout.model;

public class Scenario {
	private String id;
	private int strResId;
	private int bgResId;
	private int level;
	private boolean allowsCountryChoice;
	private boolean allowsColorsChoice;
	private boolean allowsStartConditionsChoice;

	/**
	 * Argument order matters: the three booleans are country, colors, then start conditions, and
	 * swapping them still compiles.
	 */
	public Scenario(String id, int strResId, int bgResId, int level,
			boolean allowsCountryChoice, boolean allowsColorsChoice,
			boolean allowsStartConditionsChoice) {
		this.id = id;
		this.strResId = strResId;
		this.bgResId = bgResId;
		this.level = level;
		this.allowsCountryChoice = allowsCountryChoice;
		this.allowsColorsChoice = allowsColorsChoice;
		this.allowsStartConditionsChoice = allowsStartConditionsChoice;
	}

	public String getId() {
		return id;
	}

	public int getStrResId() {
		return strResId;
	}

	public int getBgResId() {
		return bgResId;
	}

	public int getLevel() {
		return level;
	}

	public boolean allowsCountryChoice() {
		return allowsCountryChoice;
	}

	public boolean allowsColorsChoice() {
		return allowsColorsChoice;
	}

	public boolean allowsStartConditionsChoice() {
		return allowsStartConditionsChoice;
	}

}
