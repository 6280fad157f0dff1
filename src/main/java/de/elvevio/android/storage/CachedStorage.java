/*
 * Puts an in-memory map in front of the inherited storage: writes and removals update both, and
 * reads are served from the map first, falling back to the parent on a miss.
 */
package de.elvevio.android.storage;

import android.content.Context;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CachedStorage extends LocalMapStorage {
	
	private Map<String,Object> cache;

	public CachedStorage(Context context) {
		super(context);
		cache = new HashMap<String, Object>();
	}
	
	@Override
	public void put(String key, Object value) {
		cache.put(key, value);
		super.put(key, value);
	}
	
	@Override
	public Object get(String key) {
		if(cache.containsKey(key)) {
			return cache.get(key);
		}
		else {
			Object value = super.get(key);
			// Null results are not cached, so a key the parent lacks is looked up in the parent
			// again on every call.
			if(value != null) {
				cache.put(key, value);
			}
			return value;
		}
	}
	
	@Override
	public void remove(String key) {
		cache.remove(key);
		super.remove(key);
	}
	
	public Collection<String> getAllKeys()  {
		return super.getAllKeys();
	}
	
	public void flush() {
		super.flush();
	}

}
