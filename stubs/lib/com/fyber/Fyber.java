// Stand-in for the Fyber offer wall SDK, which no registry serves: takes the settings and starts nothing, no network.
package com.fyber;

import android.app.Activity;

public final class Fyber {
	private Fyber() {
	}

	public static Fyber with(String appId, Activity activity) {
		return new Fyber();
	}

	public Fyber withUserId(String userId) {
		return this;
	}

	public Fyber withSecurityToken(String securityToken) {
		return this;
	}

	public void start() {
	}
}
