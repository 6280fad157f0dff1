package de.elvevio.android.kickitout;

/**
 * Server environment the build talks to, taken from BuildConfig.FLAVOR_server ("dev" or "live").
 */
public enum ServerEnvironment {
	DEV, LIVE;

	private static final ServerEnvironment CURRENT = "dev".equalsIgnoreCase(BuildConfig.FLAVOR_server) ? DEV : LIVE;

	public static boolean is(ServerEnvironment environment) {
		return CURRENT == environment;
	}
}
