// Stand-in for the Fyber offer wall SDK, which no registry serves: logs the user's GDPR consent, sends nothing.
package com.fyber.user;

import android.content.Context;
import android.util.Log;

public final class User {
	public static void setGdprConsent(boolean consent, Context context) {
		Log.i("Fyber", "GDPR consent " + consent);
	}
}
