/*
 * Checked exception carrying only a message, thrown when an HTTP call fails.
 */
package de.elvevio.android.transport;

public class ConnectivityException extends Exception {

	private static final long serialVersionUID = 296934892732636826L;

	public ConnectivityException(String s_) {
		super(s_);
	}

}
