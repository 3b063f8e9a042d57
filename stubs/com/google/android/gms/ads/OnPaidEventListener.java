// Stand-in for the Google Mobile Ads SDK (not served here): only the type is used; no ad is ever
// shown, so no paid event is ever reported.
package com.google.android.gms.ads;

/**
 * Unlike the SDK, it declares no onPaidEvent method.
 */
public interface OnPaidEventListener {
}
