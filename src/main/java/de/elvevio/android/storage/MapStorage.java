package de.elvevio.android.storage;

/**
 * Objects stored on the device by key.
 */
public interface MapStorage {

	void put(String key, Object value);

	/** Null if nothing is stored under the key. */
	Object get(String key);

	void remove(String key);

	void flush();
}
