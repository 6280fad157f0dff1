/*
 * Handles an incoming URI by taking its host as the action and its last path segment as the data.
 * For "activate" or "buddy", it starts the tablet or main-menu activity with the data in an extra
 * of the same name, then finishes itself.
 */
package de.elvevio.android.kickitout;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class UriReceiverActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("KiO", "UriReceiverActivity received uri");
		Uri uri = Uri.parse(getIntent().getDataString());
		String action = uri.getHost();
		String data = uri.getLastPathSegment();
		if ("activate".equals(action)) {
			activate(data);
		}
		if ("buddy".equals(action)) {
			addBuddy(data);
		}
		
		finish();
	}
	private void addBuddy(String data) {
		Log.d("KiO", "UriReceiverActivity will add buddy "+data);
		Intent i = createIntent();
		i.putExtra("buddy", data);
		startActivity(i);
	}
	private void activate(String data) {
		Log.d("KiO", "UriReceiverActivity will do activate");
		Intent i = createIntent();
		i.putExtra("activate", data);
		startActivity(i);
	}
	private Intent createIntent() {
		boolean isTablet=getResources().getBoolean(R.bool.isTablet);
		Intent i = new Intent(this, isTablet? TabletActivity.class : MainMenuActivity.class);
		// The forwarded activity stays out of the back stack and the recents list.
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		return i;
	}
}
