package de.elvevio.android.kickitout.game;

import android.util.Log;

import de.elvevio.android.transport.ConnectivityException;

/**
 * listens for server events by polling over HTTP
 * in a background thread.
 */
public class PollingEventListener extends EventListener {

	private static final String LOG_TAG = "KiO/PullEvntLstnr";
	private PullNotificationThread eventPollingThread;

	public PollingEventListener() {
		Log.i(LOG_TAG, "using HTTP polling for events");

		// we start the poller right away
		ensureActive();
	}
	
	@Override
	public boolean isConnected() {
		return isOnline();
	}
	
	@Override
	public void restart() {
		// NOP, not implemented
	}
	
	/**
	 * makes sure that the poller is running and
	 * doesn't sleep for the next minutesAlive+1 minutes.
	 */
	public void ensureActive(int minutesAlive) {
		// A thread that has ended or was aborted cannot be restarted, so a new one is created.
		if (eventPollingThread == null || !eventPollingThread.isAlive() || eventPollingThread.isAborted()) {
			Log.d(LOG_TAG, "starting to listen for events");
			eventPollingThread = new PullNotificationThread(EventProcessor.getInstance());
			eventPollingThread.setPriority(Thread.MIN_PRIORITY);
			eventPollingThread.start();
		}
		
		// This is also applied to a thread that is already running, extending its awake window.
		// Example: minutesAlive 2 gives now + 180000 ms.
		eventPollingThread.setDontSleepUntil(System.currentTimeMillis()+(minutesAlive+1)*60000);
	}
	

	/**
	 * called when UI needs changes to be visible right away.
	 */
	public void pollAndHandleEventsNow() {
		if (eventPollingThread != null) {
			try {
				// Polls synchronously on the caller's thread, not on the polling thread.
				eventPollingThread.pollAndHandleEvents();
			} catch (ConnectivityException e) {
				// ignored, the polling thread keeps trying
			}
		}
	}

	/** 
	 * makes sure that no events are pushed anymore.
	 */
	public void stopListening() {
		if (eventPollingThread != null) {
			Log.d(LOG_TAG, "stopping");
			eventPollingThread.abort();
			// Clearing the field makes the next ensureActive(int) start a fresh thread and makes
			// isSleeping() report true.
			eventPollingThread = null;
		}
	}

	public void notifyAnyUserAction() {
		if (eventPollingThread!=null) {
			eventPollingThread.notifyAnyUserAction();
			}
	}

	public boolean isSleeping() {
		// Reports true when no polling thread exists.
		return eventPollingThread==null || eventPollingThread.isSleeping();
	}

	@Override
	public void notifyUserChange() {
	}

}
