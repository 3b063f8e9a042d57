// Stand-in for the Google Mobile Ads SDK (not served here): only the type is used; no reward is
// ever earned.
package com.google.android.gms.ads.rewarded;

/**
 * Unlike the SDK, there is no getAmount or getType.
 */
public interface RewardItem {
}
