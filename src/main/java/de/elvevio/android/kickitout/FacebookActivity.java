package de.elvevio.android.kickitout;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

public class FacebookActivity extends BaseKickitoutActivity {

	/**
	 * Builds a view intent for the given page, opened in the Facebook app if it is installed and enabled.
	 */
	public static Intent newFacebookIntent(PackageManager pm,String page) {
		Uri uri = Uri.parse(page);
		try {
			// If the app is missing (NameNotFoundException) or disabled, the plain web URI is
			// kept.
			ApplicationInfo applicationInfo = pm.getApplicationInfo("com.facebook.katana", 0);
			if (applicationInfo.enabled) {
				// The page is appended as href without encoding.
				uri = Uri.parse("fb://facewebmodal/f?href=" + page);
			}
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		return new Intent(Intent.ACTION_VIEW, uri);
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String url = "https://www.facebook.com/example.page";
		
		startActivity(newFacebookIntent(this.getPackageManager(), url));
        // This activity only forwards to the intent and closes at once.
        finish();
	}

}
