// Stand-in for the nullwire crash reporter, which no registry serves: logs uncaught exceptions, sends nothing.
package com.nullwire.trace;

import android.content.Context;
import android.util.Log;

public final class ExceptionHandler {
	private static String extInfo = "";
	private static boolean registered;

	public static synchronized void register(Context context, String url) {
		if (registered)
			return;
		registered = true;
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			Log.e("ExceptionHandler", "uncaught exception " + extInfo, e);
			if (previous != null)
				previous.uncaughtException(thread, e);
		});
	}

	public static void setExtInfo(String info) {
		extInfo = info;
	}
}
