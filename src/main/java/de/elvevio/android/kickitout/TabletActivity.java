/*
 * Declares an activity that adds nothing to BaseKickitoutActivity, so all of its behavior is
 * inherited.
 */
package de.elvevio.android.kickitout;

public class TabletActivity extends BaseKickitoutActivity {
	
}
