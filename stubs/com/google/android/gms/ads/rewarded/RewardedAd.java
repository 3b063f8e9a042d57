// Stand-in for the Google Mobile Ads SDK (not served here). load never yields an ad: it reports
// onAdFailedToLoad later on the main looper, so no instance exists and no reward is ever earned.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public abstract class RewardedAd {
	public static void load(Context context, String adUnitId, AdRequest request, final RewardedAdLoadCallback callback) {
		// 3 is the SDK's "no fill" code: the request got no ad back
		new Handler(Looper.getMainLooper()).post(() -> callback.onAdFailedToLoad(new LoadAdError(3, "No fill: ad services are not available")));
	}

	/**
	 * Unlike the SDK, only show is declared; getRewardItem, getAdUnitId and the callback setters
	 * are missing.
	 */
	public abstract void show(Activity activity, OnUserEarnedRewardListener listener);
}
