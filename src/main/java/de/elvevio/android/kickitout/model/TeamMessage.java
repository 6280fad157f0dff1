/*
 * Represents a message to a team, stored as string key/value data with typed accessors for dates,
 * ids and class, plus a status kept only in the object.
 */
package de.elvevio.android.kickitout.model;

import de.elvevio.android.kickitout.webservice.CsvDeserializable;

import java.util.Date;
import java.util.Map;

public class TeamMessage extends MapStoredEntity implements CsvDeserializable {

    /**
     * Not part of the stored keys; starts at 0 and changes only through setStatus.
     */
    private int status;

    public TeamMessage(Map<String, String> data) {
        super(data);
    }

    public int getMessageClass() {
        return Integer.parseInt(get("class"));
    }

    public Date getSentDate() {
        return new Date(Long.parseLong(get("date")));
    }

    public Date getReadDate() {
        // A read date of 0 marks an unread message and yields null.
        long ts = Long.parseLong(get("readdate"));
        if (ts == 0)
            return null;
        return new Date(ts);
    }

    public boolean isGeneric() {
        return "EVENTCLASS_GENERIC".equals(get("class"));
    }

    public long getId() {
        return Long.parseLong(get("id"));
    }

    /**
     * The subject is trimmed before each test; the two names match ignoring case, while the
     * championship marker must appear with exact case.
     */
    public boolean isHighPrio() {
        return "TOURNAMENT_WINNER".equalsIgnoreCase(get("subject").trim())
                || "PACK_PURCHASED".equalsIgnoreCase(get("subject").trim())
                || get("subject").trim().contains("$en:CHAMPIONSHIP");
    }

    public String getTags() {
        return get("tags");
    }

    public long getSender() {
        return getLong("senderId");
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }


    @Override
    public String[] getSerializationKeys() {
        return new String[]{"id", "subject", "message", "senderId", "class", "date", "readdate", "tags"};
    }
}
