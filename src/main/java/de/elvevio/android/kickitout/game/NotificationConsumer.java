package de.elvevio.android.kickitout.game;

/**
 * Handles the events pulled from the server.
 */
public interface NotificationConsumer {
	void handleNotification(String eventType, String eventData);
}
