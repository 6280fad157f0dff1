/*
 * Wraps one row of a standings table held as string key/value data, exposing the team id as an int
 * and the team name; the key list names the seven columns the row carries.
 */
package de.elvevio.android.kickitout.model;

import de.elvevio.android.kickitout.webservice.CsvDeserializable;

import java.util.Map;

public class TableEntry extends MapStoredEntity implements CsvDeserializable {

    public TableEntry(Map<String, String> data) {
        super(data);
    }

    public int getTeamId() {
        return Integer.parseInt(get("teamId"));
    }

    public String getTeamName() {
        return get("teamName");
    }

    @Override
    public String[] getSerializationKeys() {
        return new String[]{"teamId", "matches", "points", "goals", "goalsTaken", "teamName", "placeType"};
    }

}
