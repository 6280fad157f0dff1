/*
 * Base for singleton caches. get returns the stored object and first calls update, which runs the
 * subclass's fetchObject, when nothing is stored or the last fetch is older than getTtlSec
 * seconds. reset forces the next get to fetch.
 */
package de.elvevio.android.kickitout.game;

import de.elvevio.android.transport.ConnectivityException;

import java.util.Collections;

public abstract class CacheableObjectHolder<T extends Object> {

	protected static int UPDATE_INTERVAL_SEC=30;
			
	protected T cachedObject;
	private long lastUpdate = 0;

	public synchronized void update() throws ConnectivityException {
		cachedObject = fetchObject();
		lastUpdate = System.currentTimeMillis();
	}

	protected abstract T fetchObject() throws ConnectivityException; 
	
	public synchronized T get() throws ConnectivityException {
		if (cachedObject==null || lastUpdate==0
				|| System.currentTimeMillis() - lastUpdate > getTtlSec()*1000) {
			update();
		}
		return cachedObject;
	}
	
	protected int getTtlSec() {
		return UPDATE_INTERVAL_SEC;
	}
	
	public synchronized T getCached() {
		// With nothing stored it returns an empty list cast to T, which fits only subclasses whose
		// T is a List.
		if (cachedObject==null) return (T) Collections.emptyList();
		return cachedObject;
	}
	
	public synchronized void reset() {
		lastUpdate = 0;
		cachedObject = null;
	}
	
}
