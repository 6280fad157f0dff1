package de.elvevio.android.tools;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens followed links inside the WebView instead of an external browser.
 */
public class MyBrowser extends WebViewClient {
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}
}
