// Stand-in for the Google Mobile Ads SDK, which no registry serves: rewarded ad show callback.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdError;

public abstract class RewardedAdCallback {
	public void onRewardedAdOpened() {
	}

	public void onRewardedAdClosed() {
	}

	public abstract void onUserEarnedReward(RewardItem item);

	public void onRewardedAdFailedToShow(AdError adError) {
	}
}
