/*
 * Represents a buddy link between a sender team and a friend team, stored as string key/value data
 * with typed accessors over it. Sorting puts pairs where either side is online ahead of pairs
 * where neither is, and fillFromTeam copies a team's display details into the friend-side keys so
 * the getters reflect that team.
 */
package de.elvevio.android.kickitout.model;

import de.elvevio.android.kickitout.webservice.CsvDeserializable;

import java.util.Map;

public class TeamBuddy extends MapStoredEntity implements CsvDeserializable, Comparable<TeamBuddy> {

    public TeamBuddy(Map<String, String> data) {
        super(data);
    }

    /**
     * A missing emblem type reads as 0; any present value must parse as an int.
     */
    public int getEmblemType() {
        if (get("emblemTypeFriend") == null)
            return 0;
        return Integer.parseInt(get("emblemTypeFriend"));
    }

    public boolean isPlaying() {
        return "1".equals(get("playing"));
    }

    public int getStars() {
        if (get("stars") == null)
            return 0;
        return Integer.parseInt(get("stars"));
    }


    @Override
    public String[] getSerializationKeys() {
        return new String[]{"id", "teamIdSender", "teamIdFriend", "teamNameSender", "teamNameFriend", "senderOnline", "friendOnline", "colorFriend1", "colorFriend2",
                "emblemTypeFriend", "confirmed", "started", "countryCode", "playing", "stars", "kik"};
    }

    public boolean isFriendOnline() {
        return "1".equalsIgnoreCase(get("friendOnline"));
    }

    public boolean isSenderOnline() {
        return "1".equalsIgnoreCase(get("senderOnline"));
    }

    public long getBuddyId() {
        return Long.parseLong(get("teamIdFriend"));
    }

    // online buddies first, then by start time
    @Override
    public int compareTo(TeamBuddy another) {
        // Example: this pair online with started 500, the other offline with started 300, gives (0
        // - 10000) + 500 - 300 = -9800, so this one sorts first; with equal online state the
        // earlier start sorts first.
        return (int) ((another.isFriendOnline() || another.isSenderOnline() ? 10000 : 0) - (isFriendOnline() || isSenderOnline() ? 10000 : 0)
                + Long.parseLong(get("started")) - Long.parseLong(another.get("started")));
    }

    public String getBuddyTeamName() {
        return get("teamNameFriend");
    }

    /**
     * Stores the club's name, both colours, emblem, country code and stars under the friend-side
     * keys, so getBuddyTeamName, getEmblemType and getStars then report that club.
     */
    public void fillFromTeam(Team club) {
        this.m.put("teamNameFriend", club.getName());
        this.m.put("colorFriend1", club.get("color1"));
        this.m.put("colorFriend2", club.get("color2"));
        this.m.put("emblemTypeFriend", club.get("emblem"));
        this.m.put("countryCode", club.get("countryCode"));
        this.m.put("stars", club.get("stars"));
    }

    public String getKikUsername() {
        return get("kik");
    }
}
