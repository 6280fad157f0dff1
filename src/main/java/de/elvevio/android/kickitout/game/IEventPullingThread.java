package de.elvevio.android.kickitout.game;

import de.elvevio.android.transport.ConnectivityException;

/**
 * The methods mirror java.lang.Thread (run, start, setPriority, isAlive), so a Thread subclass can
 * implement this interface largely through inherited methods.
 */
public interface IEventPullingThread {

	public abstract void run();

	public abstract void notifyAnyUserAction();

	public abstract void start();

	public abstract void pollAndHandleEvents() throws ConnectivityException;

	/**
	 * Call this when you know the server will not update your team for a while
	 * so this thread does not have to wake up too regularly
	 * 
	 * @param untilMillis
	 */
	public abstract void setDontSleepUntil(long untilMillis);

	public abstract boolean isConnected();

	public void abort();

	public boolean isSleeping();

	public void setPriority(int i);

	public boolean isAlive();

	public boolean isAborted();

}
