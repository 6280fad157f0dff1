// Stand-in for the Firebase Analytics SDK, which no registry serves: writes logged events to the log only, no network.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
	public static final class Event {
		public static final String LOGIN = "login";
		public static final String SIGN_UP = "sign_up";
	}

	public static final class Param {
		public static final String METHOD = "method";
	}

	private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

	public static FirebaseAnalytics getInstance(Context context) {
		return INSTANCE;
	}

	public void logEvent(String name, Bundle params) {
		Log.i("FirebaseAnalytics", "event " + name + " " + params);
	}
}
