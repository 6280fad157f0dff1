package de.elvevio.android.kickitout.webservice;

/**
 * The server asks for a newer client version.
 */
public class ClientOutdatedException extends Exception {

	private static final long serialVersionUID = 1L;

}
