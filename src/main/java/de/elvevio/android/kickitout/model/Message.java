/*
 * Carries an EventType tag plus optional int and object payloads, filled by whichever constructor
 * fits; all fields are public and can be changed later.
 */
package de.elvevio.android.kickitout.model;

import de.elvevio.android.kickitout.game.EventType;

public class Message {

	public Object obj;

	public EventType what;
	public int arg1, arg2;

	public Message(final EventType what) {
		this.what = what;
	}

	public Message(final EventType what, final int arg1, final Object obj) {
		this.what = what;
		this.arg1 = arg1;
		this.obj = obj;
	}

	public Message(final EventType what, final Object obj) {
		this.what = what;
		this.obj = obj;
	}

	public Message(final EventType what, final int arg1) {
		this.what = what;
		this.arg1 = arg1;
	}

	public String toString() {
		// No constructor sets arg2, so it prints 0 unless assigned directly; what must be non-null
		// or name() throws NullPointerException.
		return what.name() + "(" + arg1 + "/" + arg2 + "/" + obj + ")";
	}

}
