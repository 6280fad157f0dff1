package de.elvevio.android.kickitout;

public class URLSettings {
	public static final boolean USE_SSL = true;
	/**
	 * Chosen once when the class loads, from the current server environment. Both addresses use
	 * https.
	 */
	public static final String BASE_URL = ServerEnvironment.is(ServerEnvironment.DEV) ? "https://dev.gameserver.example/kio/csv" : "https://gameserver.example/kio/csv";
	/** only set this, if you know what you are doing! */
	public static final String CLAN_MANAGEMENT_URL = "";
	
}
