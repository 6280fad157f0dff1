/*
 * Runs team-related server calls on the activity's background executor and reports the outcome
 * through optional Android handlers.
 */
package de.elvevio.android.kickitout.game;

import android.os.Handler;

import de.elvevio.android.kickitout.BaseKickitoutActivity;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.webservice.TeamCsvWebservice;
import de.elvevio.android.transport.ConnectivityException;

/**
 * Executes tasks on team object.
 */
public class TeamActionExecutor extends BaseActionExecutor {

	private Team team;
	
	public TeamActionExecutor(BaseKickitoutActivity activity, Team team) {
		super(activity);
		this.team = team;
	}

	public void saveEmailAddressAndSendPassword(
			final Handler successHandler, final Handler failureHandler, final String email) {
		// The web call runs off the UI thread, and the result goes back only through the handlers
		// as an empty message with code 0.
		activity.executeInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					String result = TeamCsvWebservice.getInstance().sendPasswordToEmail(LoginTokenProvider.get(), email, "");
					// Only the exact reply "ok" counts as success; any other reply goes to the
					// failure handler.
					if ("ok".equals(result)) {
						if (successHandler!= null) successHandler.sendEmptyMessage(0);
					} else {
						if (failureHandler!= null) failureHandler.sendEmptyMessage(0);
					}
				} catch (ConnectivityException e) {
					// On a connectivity failure neither handler is called; the activity shows its
					// own warning instead.
					activity.showConnectivityWarningUsingHandler();
				}
			}
		});
		
	}

	
}
