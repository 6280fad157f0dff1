/*
 * Contract for event and news calls. It covers fetching team messages newer than a value or all
 * non-generic ones, reading news as one string or as raw lines, and deleting a message. Each call
 * may throw ConnectivityException.
 */
package de.elvevio.android.kickitout.webservice;

import de.elvevio.android.kickitout.model.TeamMessage;
import de.elvevio.android.transport.ConnectivityException;

import java.util.List;

public interface IEventWebservice {
	public List<TeamMessage> getEventsNewerThan(String loginToken, long lastGenericId)
			throws ConnectivityException;

	public List<TeamMessage> getAllNonGenericMessages(String loginToken)
			throws ConnectivityException;

	public String getLatestNews() throws ConnectivityException;

	public List<String> getLatestNewsExt() throws ConnectivityException;

	public String removeMessage(String loginToken, long messageId)
			throws ConnectivityException;
}
