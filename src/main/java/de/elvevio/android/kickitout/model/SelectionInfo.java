/*
 * Records a player's selected spot, rounded to two decimals, and turns it into ContentValues under
 * a selection number chosen by the caller.
 */
package de.elvevio.android.kickitout.model;

import android.content.ContentValues;

public class SelectionInfo {
	private int playerId;
	private double x;
	private double y;

	public SelectionInfo(int playerId, double x, double y) {
		this.playerId = playerId;
		// Rounds to two decimals: 1.23456 becomes round(123.456) = 123, divided back to 1.23.
		this.x = Math.round(x * 100) / 100.0d;
		this.y = Math.round(y * 100) / 100.0d;
	}

	public ContentValues getAsContentValues(int selection) {
		ContentValues ret = new ContentValues();
		ret.put("playerId", playerId);
		ret.put("x", x);
		ret.put("y", y);
		ret.put("selection", selection);
		return ret;
	}

	@Override
	public String toString() {
		return "P" + playerId + "@" + x + ";" + y;
	}

	public int getPlayerId() {
		return playerId;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
}
