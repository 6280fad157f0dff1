package de.elvevio.android.kickitout.webservice;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.URLSettings;
import de.elvevio.android.transport.StringListHttpClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for the CSV services. It builds the service URL from URLSettings and forces https. It also
 * holds the HTTP client and a '|' deserializer for subclasses, and adds helpers for parameter maps
 * and integer parsing.
 */
public class BaseCsvWebservice {
	private static final String BASE_URL_PROD = URLSettings.BASE_URL;
	
	/**
	 * Evaluated when the class loads, which calls KickItOutApplication.getInstance(), so the
	 * application instance must exist first.
	 */
	public static final String ACTUAL_URL = getUrl().replace("http://", "https://");

	/**
	 * True whenever the URL contains "dev" anywhere.
	 */
	public static boolean devServer() {
		return getUrl().contains("dev");
	}

	private StringListHttpClient secureClient = new StringListHttpClient(ACTUAL_URL);

	protected StringListHttpClient client = secureClient;

	/**
	 * Debug builds get the client field, which subclasses may reassign. Other builds always get
	 * the https client.
	 */
	protected StringListHttpClient getSecureClient() {
		if(KickItOutApplication.getInstance().isDebugVersion())
			return client;

		return secureClient;
	}

	protected CsvDeserializer deserializer = new CsvDeserializer('|');

	private static String getUrl() {
		if(KickItOutApplication.getInstance().isDebugVersion())
			return URLSettings.BASE_URL;
		else
			return BASE_URL_PROD;
	}

	protected Map<String, String> createLoginTokenOnlyParameters(String token) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("loginToken", token);
		return parameters;
	}

	protected Map<String, String> createLoginTokenAndLangParameters(String token) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("loginToken", token);
		parameters.put("lang", KickItOutApplication.getInstance().getLanguage());
		return parameters;
	}

	/**
	 * For example, "12" gives 12, while "abc" or null gives defaultValue, since parseInt throws
	 * NumberFormatException for both.
	 */
	protected int parseIntSafe(String value, int defaultValue) {
		int result = defaultValue;
		try {
			result = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			// keep the default value
		}
		return result;
	}
}
