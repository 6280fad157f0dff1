// Stand-in for the Google Mobile Ads SDK, which no registry serves: the reward of a watched ad.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
	String getType();

	int getAmount();
}
