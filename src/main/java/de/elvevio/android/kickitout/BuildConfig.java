package de.elvevio.android.kickitout;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.elvevio.android.kickngoal";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleKngLive";
  public static final int VERSION_CODE = 10310;
  public static final String VERSION_NAME = "1.3.1";
  public static final String FLAVOR_shop = "google";
  public static final String FLAVOR_server = "live";
  public static final String FLAVOR_game = "kng";
}
