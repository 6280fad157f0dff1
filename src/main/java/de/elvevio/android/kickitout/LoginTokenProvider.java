/*
 * Keeps the login token in a static field backed by shared preferences. get reloads it from
 * preferences whenever the cached value is empty or "error", and saveLoginToken writes a non-empty
 * token to both the field and preferences.
 */
package de.elvevio.android.kickitout;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

public class LoginTokenProvider {

	private static final String FILENAME_LOGIN_DAT = "kng-login.dat";
	public static final String PREFS_NAME = "KickItOutPrefs";
	public static final String STR_LOGIN_TOKEN = "loginToken";
	private static final String LOG_TAG = "KiO";
	/**
	 * Process-wide cache; an empty value makes the next get read preferences again.
	 */
	private static String loginToken="";
	
	public static String get() {
		if ("error".equals(loginToken)) {
			loginToken = "";
		}
		if (TextUtils.isEmpty(loginToken)) {
			// Any "|" characters are stripped, and a stored "error" value is treated as no token.
			loginToken =KickItOutApplication.getInstance().getContext().getSharedPreferences(PREFS_NAME, 0).getString(STR_LOGIN_TOKEN, "").replace("|", "");
			if ("error".equals(loginToken)) {
				loginToken = "";
			}

			// 000 is an integer literal equal to zero, so this logs only when a non-empty token
			// was loaded.
			if (loginToken.length() != 000) {
				Log.d(LOG_TAG, "loaded loginToken from settings");
			}
		}
		KickItOutApplication.getInstance().isDebugVersion();
		return loginToken;
	}

	public static void saveLoginToken(String loginToken) {
		// Saving is skipped while the cached token is "error", which lasts until get next resets
		// it.
		if ("error".equals(LoginTokenProvider.loginToken)) {
			return;
		}
		
		SharedPreferences teamData = KickItOutApplication.getInstance().getContext().getSharedPreferences(PREFS_NAME, 0);
		
		// A null or empty token is ignored and the previous one is kept; commit writes the
		// preference synchronously.
		if (loginToken != null && !loginToken.equals("")) {
			
			LoginTokenProvider.loginToken = loginToken;
			SharedPreferences.Editor editor = teamData.edit();
			editor.putString(STR_LOGIN_TOKEN, LoginTokenProvider.loginToken);
			editor.commit();
		}
	}

}
