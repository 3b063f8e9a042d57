// Stand-in for the Google Mobile Ads SDK (not served here): only onAdFailedToLoad is ever called,
// since no interstitial ever loads.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
	public void onAdLoaded(InterstitialAd ad) {}

	public void onAdFailedToLoad(LoadAdError error) {}
}
