// Stand-in for the Google Mobile Ads SDK, which is not served here and whose ad services are not
// rebuilt: only what the app's callers use. Nothing is initialized and no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
	private MobileAds() {}

	/**
	 * There is no completion-listener overload, unlike the SDK.
	 */
	public static void initialize(Context context) {}
}
