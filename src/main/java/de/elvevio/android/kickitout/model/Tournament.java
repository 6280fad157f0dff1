/*
 * Represents a tournament as string key/value data with typed accessors, deriving round counts,
 * team id lists, trophy names and lounge membership from the stored values. The id is read once
 * when the object is built, and a cancelled flag lives only in the object, outside the stored
 * keys. Team ids are kept as one comma-separated string that addTeamId appends to and getTeamIds
 * splits.
 */
package de.elvevio.android.kickitout.model;

import android.text.TextUtils;

import de.elvevio.android.kickitout.webservice.CsvDeserializable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Tournament extends MapStoredEntity implements CsvDeserializable, Comparable<Tournament> {
    /**
     * Key list returned by getSerializationKeys, shared as a public array.
     */
    public static final String[] KEYS = new String[]{"id", "level", "name", "bonus", "startDate", "played", "teamCount", "teams", "payout", "countdown", "type", "entryFee", "minPrestige", "minQ", "maxQ", "needsPass", "winner", "free2play", "flags", "regopen", "maxPrestige", "reward1", "reward2", "trophy", "tactical", "maxLevel"};
    /**
     * Cached from the data at construction; stays 0 when data is null and does not follow later
     * changes to the stored id.
     */
    private int id = 0;
    boolean cancelled = false;

    public Tournament(Map<String, String> data) {
        super(data);
        if (data != null)
            id = getInt("id");
    }

    @Override
    public String[] getSerializationKeys() {
        return KEYS;
    }


    public int getId() {
        return id;
    }

    public int getLevel() {
        return getInt("level");
    }


    public boolean allowsFlags() {
        return "1".equalsIgnoreCase(get("flags"));
    }

    public int getRegistrationOpenCountdown() {
        return getInt("regopen");
    }

    public boolean isFree2Play() {
        return "true".equalsIgnoreCase(get("free2play"));
    }

    public Date getStartDate() {
        String val = get("startDate");
        // A missing value, the text null and 0 all mean no start date.
        if (val == null || "null".equals(val) || "0".equals(val))
            return null;
        else
            return new Date(Long.parseLong(val));
    }

    public int getMinPrestige() {
        String val = get("minPrestige");
        if (val == null || val.equals("null"))
            return 0;
        return Integer.parseInt(val);
    }

    public int getMaxPrestige() {
        String val = get("maxPrestige");
        if (val == null || val.equals("null"))
            return 0;
        return Integer.parseInt(val);
    }

    public int getMaxLevel() {
        String val = get("maxLevel");
        if (val == null || val.equals("null"))
            return 0;
        return Integer.parseInt(val);
    }

    public String getName() {
        return get("name");
    }

    public int getBonus() {
        return getInt("bonus");
    }


    public int getEntryFee() {
        if (get("entryFee") == null)
            return 0;
        return getInt("entryFee");
    }

    public boolean isPlayed() {
        // Only the exact lowercase text true counts here, while isFree2Play ignores case.
        return "true".equals(get("played"));
    }

    public int getTeamCount() {
        return getInt("teamCount");
    }

    public int getPayout() {
        return getInt("payout");
    }

    public String getType() {
        return get("type");
    }

    public boolean isKO() {
        return "KO".equals(getType());
    }

    public boolean isKORematch() {
        return "KO_REMATCH".equals(getType());

    }

    public int getMinQ() {
        return Integer.parseInt(get("minQ") == null ? "0" : get("minQ"));
    }

    public int getMaxQ() {
        // Unlike minQ, which defaults to 0, a missing maxQ defaults to 100.
        return Integer.parseInt(get("maxQ") == null ? "100" : get("maxQ"));
    }

    public int getCountdown() {
        return getInt("countdown");
    }

    public int getRounds() {
        // Knockout needs log2 of the team count, e.g. 16 teams give 4 rounds, and the rematch
        // variant doubles that to 8; a single-match league of 10 teams gives 9 rounds, a
        // home-and-away league 18. Unlisted knockout sizes and other types give 0.
        int size = getTeamCount();
        if (isKORematch()) {
            if (size == 4)
                return 4;
            if (size == 8)
                return 6;
            if (size == 16)
                return 8;
            if (size == 32)
                return 10;
            if (size == 64)
                return 12;
            if (size == 128)
                return 14;
        } else if (isKO()) {
            if (size == 4)
                return 2;
            if (size == 8)
                return 3;
            if (size == 16)
                return 4;
            if (size == 32)
                return 5;
            if (size == 64)
                return 6;
            if (size == 128)
                return 7;
        } else if (isLeagueSingleMatch()) {
            return size - 1;
        } else if (isLeague())
            return (size - 1) * 2;
        return 0;
    }

    public boolean isLeagueSingleMatch() {
        return "LEAGUE_SINGLE_MATCH".equals(getType());
    }

    public boolean isLeague() {
        return "LEAGUE".equals(getType());
    }

    public List<Long> getTeamIds() {
        String teams = get("teams");
        if (teams != null) {

            // Blank pieces are skipped, so the leading comma addTeamId leaves on an empty list is
            // harmless: ",12,7" gives [12, 7].
            TextUtils.SimpleStringSplitter split = new TextUtils.SimpleStringSplitter(',');
            split.setString(teams);
            List<Long> result = new ArrayList<>();
            while (split.hasNext()) {
                String id = split.next();
                if (id.trim().length() > 0)
                    result.add(Long.parseLong(id));
            }
            return result;
        } else
            return new ArrayList<>();

    }

    public void addTeamId(int teamId) {
        // Appends with a leading comma even when no teams are stored yet, relying on getTeamIds to
        // drop the empty piece.
        put("teams", (get("teams") == null ? "" : get("teams")) + "," + teamId);
    }

    public void setCountdown(int cd) {
        put("countdown", Integer.toString(cd));
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        this.cancelled = true;
    }

    public boolean needsPass() {
        return get("needsPass") != null && get("needsPass").equals("1");
    }

    @Override
    public int compareTo(Tournament another) {
        // Orders by name, then by ascending countdown among equal names.
        int diff = getName().compareTo(another.getName());
        if (diff != 0)
            return diff;
        diff = getCountdown() - another.getCountdown();
        return diff;
    }

    public int getWinner() {
        if (get("winner") == null)
            return 0;
        else
            return getInt("winner");
    }

    public int getPayoutSecond() {
        // Second place gets a third of the payout, rounded: payout 1000 gives 330.
        return (int) Math.round(getPayout() * 0.33);
    }

    public boolean isInLounge(String type) {
        // A null lounge type accepts every tournament; organized takes names starting with cup in
        // any case, official takes all others, and any other type takes none.
        if (type == null)
            return true;
        if ("organized".equalsIgnoreCase(type) && getName().toLowerCase().startsWith("cup"))
            return true;
        if ("official".equalsIgnoreCase(type) && !getName().toLowerCase().startsWith("cup"))
            return true;
        return false;
    }

    public String getTrophyName() {
        // A non-empty trophy value wins; otherwise the name is used with trailing " A", " B" and "
        // C" removed in that order, then League replaced by Cup, so "Premier League B" becomes
        // "Premier Cup".
        String name = get("trophy");
        if (name != null && name.length() > 0)
            return name;

        name = getName();
        if (name == null)
            return "";
        if (name.endsWith(" A"))
            name = name.substring(0, name.length() - 2);
        if (name.endsWith(" B"))
            name = name.substring(0, name.length() - 2);
        if (name.endsWith(" C"))
            name = name.substring(0, name.length() - 2);
        name = name.replace("League", "Cup");
        return name;
    }

    public int getTactical() {
        return getInt("tactical");
    }
}
