// Stand-in for the Google Mobile Ads SDK (not served here): the error every ad load reports,
// since without ad services no request is ever filled.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
	/**
	 * The SDK's constructor also takes a domain, a cause and response info.
	 */
	public LoadAdError(int code, String message) {
		super(code, message);
	}
}
