/*
 * Holds one achievement row as a string map; getNext and getCounter read its numeric fields and
 * return 0 when a field is absent.
 */
package de.elvevio.android.kickitout.model;

import de.elvevio.android.kickitout.webservice.CsvDeserializable;

import java.util.Map;

public class Achievement extends MapStoredEntity implements CsvDeserializable {

	public Achievement(Map<String, String> map) {
		super(map);
	}

	public long getNext() {
		return getLong("next");
	}

	public long getCounter() {
		return getLong("counter");
	}

	@Override
	public String[] getSerializationKeys() {
		return new String[] { "id", "status", "counter", "description", "next" };
	}

}
