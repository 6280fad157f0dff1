/*
 * Caches the team's non-generic messages from the events webservice as a synchronized list and
 * offers lookups and edits on that cached copy. Lookups scan the list linearly by id. remove and
 * setStatus act on the cached list and its message objects. Order is kept as delivered, and
 * getLatestMessage takes the first element.
 */
package de.elvevio.android.kickitout.game;

import de.elvevio.android.kickitout.LoginTokenProvider;
import de.elvevio.android.kickitout.model.TeamMessage;
import de.elvevio.android.kickitout.webservice.EventsCsvWebService;
import de.elvevio.android.transport.ConnectivityException;

import java.util.Collections;
import java.util.List;

/**
 * Keeps the team's non-generic messages
 */
public class MessagesHolder extends CacheableObjectHolder<List<TeamMessage>> {
    protected static MessagesHolder instance;

    /** singleton */
    public static MessagesHolder getInstance() {
        if (instance == null) {
            instance = new MessagesHolder();
        }
        return instance;
    }

    @Override
    protected List<TeamMessage> fetchObject() throws ConnectivityException {

        // Wrapped so that single list operations from different threads are synchronized.
        return Collections.synchronizedList(EventsCsvWebService.getInstance().getAllNonGenericMessages(LoginTokenProvider.get()));
    }

    /**
     * Returns the first message with that id, or null when none has it.
     */
    public TeamMessage findMessageById(long id) {
        for (TeamMessage msg : getCached()) {
            if (id == msg.getId()) {
                return msg;
            }
        }
        return null;
    }

    public int countUnreadMessages() {
        int count = 0;
        for (TeamMessage msg : getCached()) {
            // A message with no read date counts as unread.
            if (msg.getReadDate() == null) {
                count++;
            }
        }
        return count;
    }

    public TeamMessage getLatestMessage() {
        if (getCached().isEmpty()) {
            return null;
        }
        // Index 0 of the list as delivered by the webservice.
        return getCached().get(0);
    }

    public void remove(long messageId) {
        for (TeamMessage msg : getCached()) {
            if (msg.getId() == messageId) {
                getCached().remove(msg);
                // Leaving the for-each right after the removal is required, since continuing to
                // iterate a list changed this way throws ConcurrentModificationException. At most
                // one message is removed.
                break;
            }
        }
    }

    public int getStatus(long messageId) {
        if (findMessageById(messageId) != null) {
            return findMessageById(messageId).getStatus();
        }
        // 0 when no cached message has that id.
        return 0;

    }

    public void setStatus(long messageId, int newStatus) {
        // Unknown ids are ignored.
        if (findMessageById(messageId) != null) {
            findMessageById(messageId).setStatus(newStatus);
        }

    }
}
