// Stand-in for the Google Mobile Ads SDK (not served here): the banner is an empty container, so
// without an ad it takes no room (layouts inflate it with the (Context, AttributeSet) constructor).
// loadAd never shows an ad: it reports onAdFailedToLoad to the listener later on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	private AdListener iListener = null;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		iListener = listener;
	}

	/**
	 * Unlike the SDK, which throws when the ad size or ad unit id is unset, loading needs neither
	 * here.
	 */
	public void loadAd(AdRequest request) {
		final AdListener listener = iListener;
		// 3 is the SDK's "no fill" code: the request got no ad back
		if (listener != null) new Handler(Looper.getMainLooper()).post(() -> {
			// Not reported once the view was destroyed or got another listener meanwhile
			if (iListener == listener) listener.onAdFailedToLoad(new LoadAdError(3, "No fill: ad services are not available"));
		});
	}

	public void pause() {}

	public void resume() {}

	public void destroy() {
		iListener = null;
	}
}
