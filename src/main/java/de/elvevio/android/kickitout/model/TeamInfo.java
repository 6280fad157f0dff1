/*
 * Immutable holder pairing an arbitrary object with a display text, a priority and an optional
 * long value; the three-argument constructor leaves that optional value at 0.
 */
package de.elvevio.android.kickitout.model;

public class TeamInfo {
    private Object object;
    private String text;
    private int priority;
    private long opt;

    public TeamInfo(Object object, String text, int priority) {
        this.object = object;
        this.text = text;
        this.priority = priority;
    }

    public TeamInfo(Object object, String text, long opt, int priority) {
        this.object = object;
        this.text = text;
        this.priority = priority;
        this.opt = opt;
    }

    public Object getObject() {
        return object;
    }

    public String getText() {
        return text;
    }

    public int getPriority() {
        return priority;
    }

    public long getOpt() {
        return opt;
    }
}
