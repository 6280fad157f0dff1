/*
 * Stores match states in a CachedStorage under caller-chosen keys and hands them back only while
 * they are fresh. putMatch stamps each match with its write time, and getMatch treats stamps older
 * than TTL_MS as absent. Each write or removal is flushed right away.
 */
package de.elvevio.android.kickitout.game;

import android.content.Context;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.model.Match;
import de.elvevio.android.storage.CachedStorage;
import de.elvevio.android.storage.MapStorage;

import java.util.Map;

public class PersistedGameState {

	/**
	 * That is 300000 ms, or five minutes.
	 */
	private static final long TTL_MS = 1000*60*5; // how long a match state is kept
	private static final String MODIFIED = "__modified";
	private static PersistedGameState instance;
	
	private Context context = KickItOutApplication.getInstance().getContext();
	private MapStorage storage = new CachedStorage(context);
	
	public static synchronized PersistedGameState getInstance() {
		if (instance==null) {
			instance = new PersistedGameState();
		}
		
		return instance;
	}
	
	
	
	public void putMatch(String key, Match value) {
		// The time stamp is written into the match's own map, so the caller's Match object is
		// changed as well.
		value.getMap().put(MODIFIED, Long.toString(System.currentTimeMillis()));
		storage.put(key, value.getMap());
		storage.flush();
	}
	
	public Match getMatch(String key) {
		Object obj = storage.get(key);
		if (obj==null) return null;
		
		Map map = (Map)obj;
		String modified = (String) map.get(MODIFIED);
		if (modified == null) return null;
		
		long modifiedInMs = Long.parseLong(modified);
		// Entries that are stale or have no stamp return null but stay in storage until remove is
		// called.
		if (System.currentTimeMillis()>modifiedInMs+TTL_MS) return null; // too old
		
		return new Match(map);
	}
	
	public void remove(String key) {
		storage.remove(key);
		storage.flush();
	}
	
	public void close() {
	}
}
