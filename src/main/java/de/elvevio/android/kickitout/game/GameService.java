/*
 * Runs as a sticky Android service that logs connectivity changes and, for a team with few
 * matches, shows a one-time "your team wants to play" status bar notification. onCreate registers
 * the connectivity receiver and posts the first check 10 seconds later on the handler. Each check
 * starts a worker thread that reads the team, may show the notification, and reposts itself every
 * 10 seconds until the notification has been shown. The notification flag lives in shared
 * preferences, so it survives restarts. The destroyed flag, guarded by the service's monitor,
 * stops reposting once onDestroy has run.
 */
package de.elvevio.android.kickitout.game;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.MainMenuActivity;
import de.elvevio.android.kickitout.R;
import de.elvevio.android.kickitout.model.Team;
import de.elvevio.android.kickitout.webservice.AgbNotAcceptedException;
import de.elvevio.android.kickitout.webservice.ClientOutdatedException;
import de.elvevio.android.kickitout.webservice.TeamBannedException;
import de.elvevio.android.transport.ConnectivityException;

import java.util.Date;

/**
 * Background service that logs connectivity changes and shows a
 * "your team wants to play" notification to new teams.
 */
public class GameService extends Service {
	
	public static final String PREFS_NAME = "KickItOutPrefs";
	
	/** time in hours after which a "your team wants to play" notification is shown */
	private static final int SHOW_PLAY_NOTIFICATION_THRESHOLD_HOURS = 24;
	
	/**
	 * Upper bound on played matches: the notification is shown and checks keep being rescheduled
	 * only below this count.
	 */
	private static final int SHOW_PLAY_NOTIFICATION_THRESHOLD_MATCHES = 15;
	
	/**
	 * Bound clients call getService to reach this service instance directly.
	 */
	public class GameServiceBinder extends Binder {
		public GameService getService() {
			return GameService.this;
		}

	}
	
	private final IBinder mBinder = new GameServiceBinder();

	private static final String LOG_TAG = "KiO";

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * Created during field initialisation, so posted runnables run on the looper of the thread
	 * that constructs the service.
	 */
	private Handler handler = new Handler();
	
	private boolean destroyed = false;
	
	private Runnable showTeamWantsToPlayRunnable = new Runnable() {
		
		@Override
		public void run() {
			showTeamWantsToPlayNotificationIfNotYet();
		}
	};
	
	/**
	 * getTeam can throw ConnectivityException, so the check runs on a fresh thread rather than on
	 * the handler's thread.
	 */
	private void showTeamWantsToPlayNotificationIfNotYet() {
		
		new Thread() {
			@Override
			public void run() {
				try {
					Team team = MyTeamHolder.getInstance().getTeam();
					// A team with zero matches is skipped here but still rescheduled below, so it
					// keeps being checked until it has played a match.
					if (team != null && team.getMatches() > 0 && team.getMatches() < SHOW_PLAY_NOTIFICATION_THRESHOLD_MATCHES) {
						Date acceptedAgbDate = team.getAcceptedAgbDate();
						// The threshold is 24*60*60*1000 = 86,400,000 ms; terms were accepted 25
						// hours ago gives 90,000,000 ms, which passes.
						if ( (System.currentTimeMillis()-acceptedAgbDate.getTime()) > SHOW_PLAY_NOTIFICATION_THRESHOLD_HOURS*60*60*1000 ) {
							
							SharedPreferences prefs = GameService.this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
							
							boolean notificationShown = prefs.getBoolean("NOTIFICATION_SHOWN", false);
							if (!notificationShown) {
								Log.d(LOG_TAG, "showing team wants to play");
								KickItOutApplication.getInstance().displayStatusBarNotification(MainMenuActivity.class,
										R.drawable.notification_ball, R.string.your_team_wants_to_play,0,0);
								SharedPreferences.Editor editor = prefs.edit();
								editor.putBoolean("NOTIFICATION_SHOWN", true);
								// Once this flag is stored, later runs neither show the
								// notification nor reschedule themselves.
								editor.commit();
							} 
						}
					}
					
					if (team != null && team.getMatches()<15) {
						// schedule remaining checks
						SharedPreferences prefs = GameService.this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
						boolean notificationShown = prefs.getBoolean("NOTIFICATION_SHOWN", false);
						if (notificationShown) {
							// no need
						} else {
							// Checking destroyed and posting under the same lock as onDestroy's
							// removeCallbacks keeps a post from landing after the removal and
							// outliving the service.
							synchronized (GameService.this) {
								if (!destroyed) {
									handler.postDelayed(showTeamWantsToPlayRunnable, 10000);
								}
							}
						}
					}
				} catch (ConnectivityException | TeamBannedException | ClientOutdatedException | AgbNotAcceptedException e) {
					// ignore silently
				}
			}
		}.start();
	}

	@Override
	public void onCreate() {
		Log.i(LOG_TAG, "starting KiO GameService. KiO version: "+KickItOutApplication.getInstance().getClientVersionName());
		// Must be paired with the unregisterReceiver call in onDestroy.
		registerReceiver(mConnectivityChanged, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
		handler.postDelayed(showTeamWantsToPlayRunnable, 10000);
	}

	@Override
	public void onDestroy() {
		Log.i(LOG_TAG, "destroying KiO GameService");
		// Drops a pending check; a worker thread that is already running no longer posts
		// another one.
		synchronized (this) {
			destroyed = true;
			handler.removeCallbacks(showTeamWantsToPlayRunnable);
		}
		try {
			unregisterReceiver(mConnectivityChanged);
		} catch (Exception e) {
			// already unregistered
		}

		super.onDestroy();
	}

	private BroadcastReceiver mConnectivityChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo info = (NetworkInfo) intent
					.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			// A missing NetworkInfo extra counts as disconnected.
			boolean connected=info!=null && info.isConnected();
			Log.d(LOG_TAG, "Connectivity changed: connected="+connected);
		}
	};

	public void stop() {
		Log.i(LOG_TAG, "stopping"); 
		stopSelf();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed; the intent is
		// not used, so a null redelivery is harmless.
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning false means onRebind is not called when clients bind again.
		return false;
	}

}
