/*
 * Event service behind IEventWebservice, built on the CSV client. Message calls send "getEvents"
 * with different filters. Each returned line is split by the deserializer using TeamMessage's
 * serialization keys, and the resulting map is turned into a TeamMessage. News and deletion use
 * the client's other calls. Every call goes through the inherited client field and passes
 * ConnectivityException on.
 */
package de.elvevio.android.kickitout.webservice;

import android.text.TextUtils;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.model.TeamMessage;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventsCsvWebService extends BaseCsvWebservice implements IEventWebservice {

	// singleton instance
	private static EventsCsvWebService instance = new EventsCsvWebService();

	public static EventsCsvWebService getInstance() {
		return instance;
	}

	/**
	 * Fetches the unread events whose generic timestamp is newer than the given one.
	 */
	@Override
	public List<TeamMessage> getEventsNewerThan(String loginToken, long lastGenericTimestamp) throws ConnectivityException {
		List<TeamMessage> messages = new ArrayList<TeamMessage>();
		Map<String, String> parameters = createLoginTokenOnlyParameters(loginToken);
		parameters.put("onlyUnread", "1");
		// Sends the timestamp plus one as the lower bound. For example, 1000 becomes "1001".
		parameters.put("generic", Long.toString(lastGenericTimestamp + 1)); // only events after the given timestamp
		List<String> serializedMessages = client.callMultiResult("getEvents", parameters);
		for (String serializedMessage : serializedMessages) {
			// The empty TeamMessage only supplies the key order through getSerializationKeys.
			Map<String, String> messageMap = deserializer.deserialize(serializedMessage, new TeamMessage(null));
			TeamMessage msg = new TeamMessage(messageMap);
			messages.add(msg);
		}
		return messages;
	}

	@Override
	public List<TeamMessage> getAllNonGenericMessages(String loginToken) throws ConnectivityException {
		List<TeamMessage> messages = new ArrayList<TeamMessage>();

		// A null or empty token skips the call and returns an empty list.
		if (!TextUtils.isEmpty(loginToken)) {
			Map<String, String> parameters = createLoginTokenOnlyParameters(loginToken);

			parameters.put("onlyUnread", "0");
			parameters.put("generic", "0");

			List<String> serializedMessages = client.callMultiResult("getEvents", parameters);

			for (String serializedMessage : serializedMessages) {
				Map<String, String> messageMap = deserializer.deserialize(serializedMessage, new TeamMessage(null));
				TeamMessage msg = new TeamMessage(messageMap);
				messages.add(msg);
			}
		}
		return messages;
	}

	@Override
	public String getLatestNews() throws ConnectivityException {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("channel", "Android");
		parameters.put("lang", KickItOutApplication.getInstance().getLanguage());

		List<String> serializedNews = client.callMultiResult("getLatestNews", parameters);
		// No lines from the server gives an empty string.
		if (serializedNews.size() == 0) {
			return "";
		}
		TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
		splitter.setString(serializedNews.get(0));
		// Only the first '|' field of the first line is returned.
		return splitter.next();
	}

	@Override
	public List<String> getLatestNewsExt() throws ConnectivityException {

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("channel", "Android");
		parameters.put("lang", KickItOutApplication.getInstance().getLanguage());
		parameters.put("ext", "1");

		// With "ext" set, the raw lines are returned without splitting.
		return client.callMultiResult("getLatestNews", parameters);
	}

	@Override
	public String removeMessage(String loginToken, long messageId) throws ConnectivityException {

		Map<String, String> parameters = createLoginTokenOnlyParameters(loginToken);
		parameters.put("messageId", Long.toString(messageId));
		// The server's single result string is passed back unchanged.
		return client.callSingleResult("deleteMessage", parameters);

	}

}
