/*
 * Turns a String map into one separator-terminated line by writing the values of a fixed, ordered
 * key list. Keys and separator are set by the constructors, and serialize only reads them. A
 * missing value is written as the text null. A value that holds the separator is refused rather
 * than escaped.
 */
package de.elvevio.android.kickitout.webservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MapCsvSerializer {


    protected List<String> serializationKeys;
    /**
     * Pipe by default; only the two-argument array constructor replaces it.
     */
    protected String separator="|";

    /**
     * Keeps the given list itself, not a copy, so later changes to that list change the output.
     */
    public MapCsvSerializer(List<String> serializationKeys) {
        this.serializationKeys = serializationKeys;
    }

    public MapCsvSerializer(String[] keyString) {
        serializationKeys = new ArrayList<String>();
        for (String key:keyString) {
            serializationKeys.add(key);
        }
    }
    public MapCsvSerializer(String[] keyString, String separator) {
        serializationKeys = new ArrayList<String>();
        for (String key:keyString) {
            serializationKeys.add(key);
        }
        this.separator = separator;
    }

    /**
     * Every value, the last included, is followed by the separator. For keys [a, b] and a map
     * holding only a=" x ", the result is "x|null|". An empty key list gives "".
     */
    public String serialize(Map<String, String> map) {
        String csv = "";
        for (String key:serializationKeys) {
            Object value = map.get(key);
            String val;
            if (value==null) val="null";
            else {
                val = value.toString();
                // The separator check runs on the raw value, before line breaks are stripped and
                // before trim.
                if (val.contains(separator)) throw new IllegalArgumentException("value may not contain separator "+separator+": "+value+" (key="+key+")");
                val = val.replace("\r", "").replace("\n", "");
            }
            csv+= val.trim() +separator;
        }
        return csv;
    }
}
