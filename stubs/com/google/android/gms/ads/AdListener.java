// Stand-in for the Google Mobile Ads SDK (not served here): banner events, all empty by default.
package com.google.android.gms.ads;

/**
 * Unlike the SDK, there are no click, open, close or impression events.
 */
public abstract class AdListener {
	public void onAdLoaded() {}

	public void onAdFailedToLoad(LoadAdError error) {}
}
