// Stand-in for the Google Mobile Ads SDK (not served here). The abstract members are exactly the
// ones the app's subclass implements. load never yields an ad: it reports onAdFailedToLoad later
// on the main looper.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

public abstract class InterstitialAd {
	/**
	 * The context, ad unit id and request are ignored: every load fails with no fill, whatever
	 * they hold.
	 */
	public static void load(Context context, String adUnitId, AdRequest request, final InterstitialAdLoadCallback callback) {
		// 3 is the SDK's "no fill" code: the request got no ad back
		new Handler(Looper.getMainLooper()).post(() -> callback.onAdFailedToLoad(new LoadAdError(3, "No fill: ad services are not available")));
	}

	public abstract String getAdUnitId();

	public abstract void show(Activity activity);

	public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

	public abstract FullScreenContentCallback getFullScreenContentCallback();

	public abstract void setImmersiveMode(boolean immersive);

	public abstract ResponseInfo getResponseInfo();

	public abstract void setOnPaidEventListener(OnPaidEventListener listener);

	public abstract OnPaidEventListener getOnPaidEventListener();
}
