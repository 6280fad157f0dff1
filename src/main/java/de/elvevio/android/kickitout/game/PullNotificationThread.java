/*
 * Polls the server on a background thread for event rows newer than the last handled id and
 * forwards each one to a NotificationConsumer as a subject and message. The last handled id is
 * kept in shared preferences, so polling picks up where it stopped after a restart. The wait
 * between polls is short while the user is active and switches to a long interval after a stretch
 * of inactivity, which is reported as an ASLEEP notification. notifyAnyUserAction and
 * setDontSleepUntil, called from other threads, bring the short interval back.
 */
package de.elvevio.android.kickitout.game;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.model.TeamMessage;
import de.elvevio.android.kickitout.webservice.EventsCsvWebService;
import de.elvevio.android.transport.ConnectivityException;

/**
 * Pulls new server notifications (event-table) repeatedly, polling server in given interval.
 * Calls consumer when new notifications are available.
 * Note: this is a background process, so you cannot toast popup notifications here, just push consumer data!
 */
public class PullNotificationThread extends Thread implements IEventPullingThread {

	private static final String LOG_TAG = "KiO/EventLoader";
	private volatile boolean abort = false;
	private NotificationConsumer consumer;
	
	/**
	 * Set at the start of every loop pass and cleared on a connectivity failure or an interrupt; a
	 * generic exception leaves it unchanged.
	 */
	private volatile boolean connected = false;

	private int POLL_INTERVAL_SEC = 4;
	private int POLL_INTERVAL_LONG_SEC = 180;
	private int POLL_INTERVAL_SWITCH_TO_LONG_AFTER_INACTIVITY_SEC = 360;
	/**
	 * Volatile because the poll loop reads it on every one-second tick while notifyAnyUserAction
	 * may change it from another thread.
	 */
	private volatile int currentPollInterval = POLL_INTERVAL_SEC;
	private volatile long lastUserActivity = System.currentTimeMillis();
	private static final int RETRY_AFTER_CONNECTIVITY_EXCEPTION = 20;
	
	private String loginToken = "";

	/**
	 * until this point in time, the thread doesn't switch to the long
	 * poll interval, even without any user activity
	 */
	private long dontSleepUntil = 0;

	/**
	 * Subject sent to the consumer when the thread switches to the long interval.
	 */
	public static final String EVENT_ASLEEP = "ASLEEP";
	
	public PullNotificationThread(NotificationConsumer consumer) {
		Log.d(LOG_TAG,"started");
		this.consumer = consumer;
	}

	@Override
	public void abort() {
		abort = true;
		Log.d(LOG_TAG,"aborting...");
	}

	@Override
	public boolean isAborted() {
		return abort;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public boolean isSleeping() {
		// Sleeping simply means the long interval is in use.
		return currentPollInterval == POLL_INTERVAL_LONG_SEC;
	}

	@Override
	public void run() {
		super.run();
		int i;
		while (!abort) {
			connected = true;
			try {
				loginToken=LoginTokenProvider.get();
				// Without a usable token nothing is polled, and the loop checks again after ten
				// seconds.
				if (!TextUtils.isEmpty(loginToken) && !"null".equals(loginToken)) {
					pollAndHandleEvents();
					// The bound is read again on every tick, so a change takes effect mid-wait. If
					// the switch to 180 happens at i = 10, the wait runs on to 180 seconds. If
					// user activity sets it back to 4 when i is already past 4, the wait ends at
					// the next check.
					for (i=0; i<currentPollInterval; i++) {
						sleep(1000);
						if (abort) break;
						// Switches only when no dontSleepUntil deadline is still pending, more
						// than 360 s have passed since the last user action, and the long interval
						// is not already in use, so ASLEEP is sent once per idle period.
						if ( ((dontSleepUntil == 0) || (System.currentTimeMillis() > dontSleepUntil)) 
								&& ((System.currentTimeMillis()-lastUserActivity) 
										> (POLL_INTERVAL_SWITCH_TO_LONG_AFTER_INACTIVITY_SEC*1000)) 
								&& currentPollInterval != POLL_INTERVAL_LONG_SEC) {
							Log.d(LOG_TAG,"closing one eye...");
							currentPollInterval = POLL_INTERVAL_LONG_SEC;
							if (consumer != null) {
								consumer.handleNotification(EVENT_ASLEEP, "");
							}
						}
					}
				} else {
					sleep(10000);
				}
			} catch (InterruptedException ie) {
				connected = false;
				Log.d(LOG_TAG,"interrupted");
				// An interrupt during a normal wait ends the thread. An interrupt during a retry
				// wait below is ignored and polling goes on.
				return;
			} catch (ConnectivityException e) {
				connected = false;
				Log.d(LOG_TAG,"ConnectivityException",e);
				try {
					sleep(RETRY_AFTER_CONNECTIVITY_EXCEPTION*1000);
				} catch (InterruptedException e1) {
					// keep polling
				}
			} catch (Exception e) {
				Log.d(LOG_TAG,"Exception", e);
				try {
					sleep(RETRY_AFTER_CONNECTIVITY_EXCEPTION*1000);
				} catch (InterruptedException e1) {
					// keep polling
				}
			}
		}
		Log.d(LOG_TAG,"aborted.");
		
	}
	
	@Override
	public synchronized void pollAndHandleEvents() throws ConnectivityException {
		loginToken = LoginTokenProvider.get();
		long lastId = getLastHandledEventId();
		Log.d(LOG_TAG,"polling server for events newer than "+lastId+"...");
		for (TeamMessage event : EventsCsvWebService.getInstance().getEventsNewerThan(loginToken, lastId)) {
			if (consumer != null) {
				consumer.handleNotification(event.get("subject").trim(), event.get("message"));
				setLastHandledEventId(event.getId());
			}
		}
	}

	/**
	 * stores the event id in shared prefs
	 * @param lastHandledEventId
	 */
	private void setLastHandledEventId(long lastHandledEventId) {
		SharedPreferences prefs = KickItOutApplication.getInstance().getContext().getSharedPreferences("KickItOutPrefs", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("LAST_HANDLED_EVENT_ID", lastHandledEventId);
		editor.commit();
	}
	
	private long getLastHandledEventId() {
		SharedPreferences prefs = KickItOutApplication.getInstance().getContext().getSharedPreferences("KickItOutPrefs", 0);
		// Returns 0 when no id has been stored yet, which asks for every event.
		return prefs.getLong("LAST_HANDLED_EVENT_ID", 0);
	}

	@Override
	public void notifyAnyUserAction() {
		lastUserActivity = System.currentTimeMillis();
		currentPollInterval = POLL_INTERVAL_SEC;
	}

	@Override
	public void setDontSleepUntil(long untilMillis) {
		dontSleepUntil = untilMillis;
		notifyAnyUserAction();
	}
	
}
