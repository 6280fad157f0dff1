package de.elvevio.android.kickitout.game;

import de.elvevio.android.kickitout.BaseKickitoutActivity;

/**
 * Base of the executors that run server actions in the background of an activity.
 */
public abstract class BaseActionExecutor {

	protected final BaseKickitoutActivity activity;

	public BaseActionExecutor(BaseKickitoutActivity activity) {
		this.activity = activity;
	}
}
