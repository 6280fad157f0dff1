/*
 * Base for the model classes: keeps a row's fields as a string-to-string map, parses them on
 * demand, and records the creation time so callers can tell how old the data is.
 */
package de.elvevio.android.kickitout.model;

import android.text.TextUtils;

import de.elvevio.android.tools.Tools;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MapStoredEntity implements Serializable {
	private long timestamp = 0;
	/**
	 * The constructor stores the caller's map itself, so puts made here and writes made by the
	 * caller are seen by both.
	 */
	protected Map<String, String> m;

	public MapStoredEntity(Map<String, String> map) {
		this.m = map;
		timestamp = System.currentTimeMillis();
	}

	public String get(String property) {
		return m.get(property);
	}

	public int getInt(String property) {
		return get(property) == null || !Tools.isNumeric(get(property))
				|| TextUtils.isEmpty(get(property)) ? 0 : Integer
				.parseInt(get(property));
	}

	/**
	 * Only null is mapped to 0; unlike getInt, non-numeric text throws NumberFormatException.
	 */
	public long getLong(String property) {
		return get(property) == null ? 0 : Long.parseLong(get(property));
	}

	protected void put(String property, String value) {
		m.put(property, value);
	}

	public int getAgeSeconds() {
		return (int) ((System.currentTimeMillis() - timestamp) / 1000);
	}

	public Map<String, String> getMapCopy() {
		HashMap<String,String> copy = new HashMap<String, String>();
		copy.putAll(m);
		return copy;
	}

	public boolean getBoolean(String string) {
		return getInt(string)!=0;
	}
	
}
