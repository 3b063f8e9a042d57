// Stand-in for the Google Mobile Ads SDK (not served here): only the type is used, and no ad
// ever loads, so there is never a response to describe.
package com.google.android.gms.ads;

/**
 * There are no accessors, unlike the SDK's getResponseId.
 */
public final class ResponseInfo {
	private ResponseInfo() {}
}
