/*
 * Mutable set of player-search filters plus an onSearch callback; defaults span quality 0 to 100
 * and age 17 to 38, with null feet and specialist and -1 for plussigns and maxFee.
 */
package de.elvevio.android.kickitout.model;

public class PlayerSearchParams {
	public String position = "GOAL";
	public int minQ = 0, maxQ = 100;
	public String feet = null;
	public String specialist = null;
	public int plussigns = -1;
	public int minAge = 17, maxAge = 38;
	public boolean allowAnyPosition;
	public long minFee = 0;
	public long maxFee = -1;
	public Runnable onSearch;

	public String toString() {
		// The text leaves out allowAnyPosition and onSearch.
		return "playersearchparams[" + position + "/" + specialist + "Q" + minQ
				+ ".." + maxQ + "/" + feet + "/" + plussigns + "@" + minAge + ".."
				+ maxAge + ",$" + minFee + ".." + maxFee;
	}
}
