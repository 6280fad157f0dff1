package de.elvevio.android.kickitout.webservice;

/**
 * A record read from a '|'-separated line: column i holds the value of key i.
 */
public interface CsvDeserializable {
	String[] getSerializationKeys();
}
