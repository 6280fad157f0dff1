/*
 * Represents one cash transaction, stored as string key/value data: a date value, a description,
 * the balance before and after, the amount, and an optional number and text, each read through a
 * typed getter.
 */
package de.elvevio.android.kickitout.model;

import de.elvevio.android.kickitout.webservice.CsvDeserializable;

import java.util.Map;

public class Transaction extends MapStoredEntity implements CsvDeserializable {

    public Transaction(Map<String, String> data) {
        super(data);
    }

    public long getDate() { return getLong("date"); }
    public long getAmount() { return getLong("amount"); }
    public long getCashBefore() { return getLong("before"); }
    public long getCashAfter() { return getLong("after"); }
    public String getDescr() { return get("descr"); }
    public long getOpt() { return getLong("opt"); }
    public String getOptStr() { return get("optStr"); }

    @Override
    public String[] getSerializationKeys() {
        return new String[]{"date", "descr", "before", "amount", "after", "opt", "optStr"};
    }


}
