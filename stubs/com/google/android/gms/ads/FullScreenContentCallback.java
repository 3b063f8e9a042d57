// Stand-in for the Google Mobile Ads SDK (not served here): full-screen ad events, all empty by
// default. No full-screen ad is ever shown, so none of them fires.
package com.google.android.gms.ads;

/**
 * Unlike the SDK, there is no onAdClicked or onAdImpression.
 */
public abstract class FullScreenContentCallback {
	public void onAdDismissedFullScreenContent() {}

	public void onAdFailedToShowFullScreenContent(AdError error) {}

	public void onAdShowedFullScreenContent() {}
}
