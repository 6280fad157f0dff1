// Stand-in for the AdWords conversion tracking SDK, which no registry serves: logs conversions, reports nothing remote.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public final class AdWordsConversionReporter {
	public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean isRepeatable) {
		Log.i("AdWordsConversion", "conversion " + conversionId + " " + label + " " + value);
	}
}
