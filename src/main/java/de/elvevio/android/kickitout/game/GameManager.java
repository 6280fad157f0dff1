package de.elvevio.android.kickitout.game;

import android.util.Log;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.transport.ConnectivityException;

public class GameManager {
	/**
	 * Returns the login token from the server. After a connectivity failure it shows the warning on
	 * the given activity and returns "".
	 */
	public static String login(BaseKickitoutActivity activity, String loginName, String password) {
		try {
			Log.d("KiO", " trying to login with team " + loginName + "...");
			return TeamCsvWebservice.getInstance().login(loginName, password, KickItOutApplication.getInstance().getAndroidId());
		} catch (ConnectivityException e) {
			activity.showConnectivityWarningUsingHandler();
			return "";
		}
	}

}
