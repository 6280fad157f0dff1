/*
 * Base for event listeners. Subclasses supply the sleeping and connected state, event polling,
 * restart and stop, while this class adds a network check. Both ensureActive() and
 * notifyUserChange() end in ensureActive(1).
 */
package de.elvevio.android.kickitout.game;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.elvevio.android.kickitout.KickItOutApplication;

import java.util.HashSet;
import java.util.Set;

public abstract class EventListener {
	
	protected Set<Long> handledIds = new HashSet<Long>();

	protected EventListener() {
	}

	public abstract boolean isSleeping();
	public abstract boolean isConnected();

	/**
	 * Asks Android's ConnectivityManager for the active network; having no active network counts
	 * as offline.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager)KickItOutApplication.getInstance().getContext().
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return (ni != null && ni.isConnected());
	}

	/**
	 * Passes 1 as minutesAlive. notifyUserChange takes the same path.
	 */
	public void ensureActive() {
		ensureActive(1);
	}
	
	public void notifyUserChange() {
		ensureActive();
	}

	public abstract void ensureActive(int minutesAlive);
	public abstract void notifyAnyUserAction();
	public abstract void pollAndHandleEventsNow();

	public abstract void restart();
	
	public abstract void stopListening();
	
}
