package de.elvevio.android.storage;

import android.content.Context;

import io.paperdb.Paper;

import java.util.Collection;

/**
 * MapStorage in the Paper book "mapStorage". Every put and remove is written at once.
 */
public class LocalMapStorage implements MapStorage {

	private static final String BOOK = "mapStorage";

	public LocalMapStorage(Context context) {
		Paper.init(context);
	}

	@Override
	public void put(String key, Object value) {
		Paper.book(BOOK).write(key, value);
	}

	@Override
	public Object get(String key) {
		return Paper.book(BOOK).read(key);
	}

	@Override
	public void remove(String key) {
		Paper.book(BOOK).delete(key);
	}

	public Collection<String> getAllKeys() {
		return Paper.book(BOOK).getAllKeys();
	}

	/**
	 * Nothing is buffered, so there is nothing left to write.
	 */
	@Override
	public void flush() {
	}
}
