/*
 * Holds the latest-news text from the events webservice as a cached string, shared through a
 * lazily created instance.
 */
package de.elvevio.android.kickitout.game;

import de.elvevio.android.kickitout.webservice.EventsCsvWebService;
import de.elvevio.android.transport.ConnectivityException;

/** keeps the latest news */
public class LatestNewsHolder extends CacheableObjectHolder<String> {
	protected static LatestNewsHolder instance;

	/** singleton */
	public static LatestNewsHolder getInstance() {
		if (instance == null) {
			instance = new LatestNewsHolder();
		}
		return instance;
	}

	@Override
	protected String fetchObject() throws ConnectivityException {
		return EventsCsvWebService.getInstance().getLatestNews();
	}
	public LatestNewsHolder() {
		// Seeded with an empty string rather than null, so readers get a string before the first
		// fetch.
		super.cachedObject = "";
	}
}
