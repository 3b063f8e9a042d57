/*
 * Manages the app's ads through the Mobile Ads SDK: a banner shown in each activity's R.id.ads
 * view, interstitials and rewarded ads. Banners and interstitials depend on Main's ads switch and
 * on a stored cookies-consent flag. The SDK is initialized once per process on first use by any
 * entry point. Banner calls follow the activity lifecycle: setAdsVisibility when the screen is set
 * up, then pauseAds, resumeAds and destroyAds, with AdLoadedListener routing finished loads back
 * into onBannerLoaded. Interstitials live in an AdInterstitial wrapper and are shown through
 * showInterstitialAd, which throttles displays with counters in ApplicationPreferences, while
 * rewarded ads are kept one per activity.
 */
package com.briravex.utilities;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.briravex.telephonydatabackup.ApplicationPreferences;
import com.briravex.telephonydatabackup.HtmlActivity;
import com.briravex.telephonydatabackup.Main;
import com.briravex.telephonydatabackup.R;

import java.util.HashMap;
import java.util.Map;

public class AdsUtilities {
	public static final String GOOGLE_DATA_POLICY_LOCATION = "https://www.google.com/policies/privacy/partners/";

	/**
	 * Preference keys: the two timestamps are only written by this class, while the attempts
	 * counter drives the one-in-three throttle in showInterstitialAd.
	 */
	private static final String LAST_BANNER_ADS_SHOW_TIME_KEY = "last-banner-ads-show-time";
	private static final String LAST_INTERSTITIALS_SHOW_TIME_KEY = "last-interstitial-ads-show-time";
	private static final String NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY = "number-of-interstitial-ads-show-attempts";
	private static final String NUMBER_OF_INTERSTITIAL_SHOWED_KEY = "number-of-interstitial-ads-showed";
	/**
	 * The same key is passed to HtmlActivity when the cookies policy page is opened.
	 */
	private static final String COOKIES_CONSENT_OBTAINED_KEY = "cookies-consent-obtained";

	/**
	 * Guards MobileAds.initialize, so repeated calls from setAdsVisibility, loadInterstitialAd and
	 * getRewardedAdInstance start the SDK once.
	 */
	private static boolean iInitialized = false;
	/**
	 * Holds the last banner passed to setAdsVisibility; destroyAds clears it only when it destroys
	 * that same view.
	 */
	private static AdView iCurrentAdView = null;

	/**
	 * One rewarded-ad helper per activity, keyed by the activity instance.
	 */
	private static final Map<Activity, AdRewarded> iRewardedAds = new HashMap<Activity, AdRewarded>();

	private static void initialize(Activity activity) {
		if (! iInitialized) {
			MobileAds.initialize(activity);
			iInitialized = true;
		}
	}

	/**
	 * Runs after a banner finishes loading and re-reads the ads switch, so a banner that arrives
	 * after ads were turned off is hidden; the show time is stamped only when the banner stays
	 * visible.
	 */
	private static void onBannerLoaded(Activity activity) {
		boolean show = Main.getInstance().isShowingAds();
		AdView ad_banner = (AdView) activity.findViewById(R.id.ads);
		if (show) ApplicationPreferences.putLong(LAST_BANNER_ADS_SHOW_TIME_KEY, System.currentTimeMillis());
		ad_banner.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Requires an AdView with id R.id.ads in the activity layout, and nothing here catches a
	 * missing view. Visibility is set before any request, so a hidden banner takes no space, and a
	 * load is requested only when the banner is shown; the listener's onAdLoaded later calls
	 * onBannerLoaded.
	 */
	public synchronized static void setAdsVisibility(Activity activity, AdLoadedListener listener) {
		AdView ad_banner = (AdView) activity.findViewById(R.id.ads);
		iCurrentAdView = ad_banner;
		boolean show = Main.getInstance().isShowingAds() && isCookiesConsentObtained(activity);
		initialize(activity);
		ad_banner.setVisibility(show ? View.VISIBLE : View.GONE);
		ad_banner.setAdListener(listener);
		if (show && isCookiesConsentObtained(activity)) ad_banner.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * Any failure, such as a layout without the banner view, is logged rather than thrown, so
	 * lifecycle callbacks do not crash.
	 */
	public synchronized static void destroyAds(Activity activity) {
		try {
			AdView ad_banner = (AdView) activity.findViewById(R.id.ads);
			if (iCurrentAdView == ad_banner) iCurrentAdView = null;
			ad_banner.destroy();
		} catch (Exception e) {
			LogUtilities.show(AdsUtilities.class, e);
		}
	}

	/**
	 * Forwards the activity pause to the banner, logging failures as destroyAds does.
	 */
	public synchronized static void pauseAds(Activity activity) {
		try {
			AdView ad_banner = (AdView) activity.findViewById(R.id.ads);
			ad_banner.pause();
		} catch (Exception e) {
			LogUtilities.show(AdsUtilities.class, e);
		}
	}

	public synchronized static void resumeAds(Activity activity) {
		try {
			AdView ad_banner = (AdView) activity.findViewById(R.id.ads);
			ad_banner.resume();
		} catch (Exception e) {
			LogUtilities.show(AdsUtilities.class, e);
		}
	}

	/**
	 * The context is not used; the flag lives in ApplicationPreferences and reads false until
	 * setCookiesConsentObtained stores true.
	 */
	public static boolean isCookiesConsentObtained(Context context) {
		return ApplicationPreferences.getBoolean(COOKIES_CONSENT_OBTAINED_KEY, false);
	}

	public static void setCookiesConsentObtained(Context context) {
		ApplicationPreferences.putBoolean(COOKIES_CONSENT_OBTAINED_KEY, true);
	}

	/**
	 * Opens the bundled cookies policy page with accept and exit buttons only while consent is
	 * missing, and returns true only when the page was opened.
	 */
	public static boolean showCookiesConsentDialogIfNeeded(final Activity activity) {
		boolean displayed = false;
		if (! AdsUtilities.isCookiesConsentObtained(activity)) {
			HtmlActivity.show(activity, "file:///android_asset/cookies_policy.html", COOKIES_CONSENT_OBTAINED_KEY, R.string.accept_button, R.string.exit_button, true);
			displayed = true;
		}
		return displayed;
	}

	/**
	 * Keeps its activity so that a finished load can re-check visibility for that activity's
	 * banner.
	 */
	public static class AdLoadedListener extends AdListener {
		private final Activity iActivity;

		public AdLoadedListener(Activity activity) {
			iActivity = activity;
		}

		@Override
		public void onAdLoaded() {
			AdsUtilities.onBannerLoaded(iActivity);
		}
	}

	/**
	 * The wrapper's load ignores the call while a request is pending or consent is missing.
	 */
	public static void refreshInterstitialAd(final AdInterstitial interstitial) {
		interstitial.load();
	}

	/**
	 * Returns null when ads are off; showInterstitialAd accepts that null. With autorefresh true,
	 * the wrapper requests a new ad after each display.
	 */
	public static AdInterstitial loadInterstitialAd(final Activity activity, final boolean autorefresh) {
		initialize(activity);
		return Main.getInstance().isShowingAds() ? new AdInterstitial(activity, autorefresh) : null;
	}

	public static AdInterstitial loadInterstitialAd(final Activity activity) {
		return AdsUtilities.loadInterstitialAd(activity, true);
	}

	/**
	 * When nothing is shown (null or unloaded interstitial, ads off, or a skipped attempt),
	 * listener.onAdClosed runs at once, so the caller's follow-up runs either way. When the ad is
	 * shown, the listener is instead called from the ad's dismiss or show-failure callback.
	 */
	public static void showInterstitialAd(Context context, AdInterstitial interstitial, AdInterstitial.OnInterstitialDismissed listener) {
		boolean showed = false;
		if ((interstitial != null) && interstitial.isLoaded() && Main.getInstance().isShowingAds()) {
			// Example: stored attempts 0 is shown, 1 and 2 are skipped, 3 is shown. The counter
			// grows only for loaded interstitials while ads are on.
			int attempts = ApplicationPreferences.getInteger(NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY, 0);
			ApplicationPreferences.putInteger(NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY, attempts + 1);
			// Only one of every three show attempts really displays the interstitial
			if ((attempts % 3) == 0) {
				ApplicationPreferences.putLong(LAST_INTERSTITIALS_SHOW_TIME_KEY, System.currentTimeMillis());
				// Real displays are counted apart from attempts.
				ApplicationPreferences.putInteger(NUMBER_OF_INTERSTITIAL_SHOWED_KEY, ApplicationPreferences.getInteger(NUMBER_OF_INTERSTITIAL_SHOWED_KEY, 0) + 1);
				AsyncTaskUtilities.execute(new ShowInterstitialTask(interstitial, listener));
				showed = true;
			}
		}
		if ((! showed) && (listener != null)) listener.onAdClosed();
	}

	/**
	 * Waits DELAY_BEFORE_SHOW_INTERSTITIAL milliseconds off the main thread, then shows the ad in
	 * onPostExecute, which AsyncTask runs on the main thread.
	 */
	private static class ShowInterstitialTask extends AsyncTask<Void, Void, Void> {
		private static final long DELAY_BEFORE_SHOW_INTERSTITIAL = 100;

		private final AdInterstitial iInterstitial;
		private final AdInterstitial.OnInterstitialDismissed iListener;

		ShowInterstitialTask(AdInterstitial interstitial, AdInterstitial.OnInterstitialDismissed listener) {
			iInterstitial = interstitial;
			iListener = listener;
		}

		@Override
		protected Void doInBackground(Void... params) {
			ThreadUtilities.sleep(DELAY_BEFORE_SHOW_INTERSTITIAL);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The listener must be attached before show, so that the wrapper's dismiss callback
			// can reach it.
			iInterstitial.setOnListenerDismissedCallback(iListener);
			iInterstitial.show();
		}
	}

	/**
	 * The listener is used only when the activity has no entry yet. Later calls for the same
	 * activity return the existing helper with its first listener. A new helper starts loading at
	 * once.
	 */
	public static AdRewarded getRewardedAdInstance(Activity activity, OnRewardedAdEvent listener) {
		initialize(activity);
		if (! iRewardedAds.containsKey(activity)) iRewardedAds.put(activity, new AdRewarded(activity, listener));
		return iRewardedAds.get(activity);
	}

	public interface OnRewardedAdEvent {
		public void onRewardedAdLoading(AdRewarded ad);
		public void onRewardedAdLoaded(AdRewarded ad);
		public void onRewardedAdLoadError(AdRewarded ad);
		public void onRewardedAdDisplayed(AdRewarded ad);
	}

	/**
	 * Serves as its own load callback and reward listener. iLoading blocks overlapping requests,
	 * and a loaded ad waits in iRewardedAd until show consumes it. The listener hears of a started
	 * request, then of a load or a load error, and of an earned reward.
	 */
	public static class AdRewarded extends RewardedAdLoadCallback implements OnUserEarnedRewardListener {
		private final Activity iActivity;
		private OnRewardedAdEvent iListener;
		private boolean iLoading = false;
		private RewardedAd iRewardedAd = null;

		public AdRewarded(Activity activity, boolean autoload, OnRewardedAdEvent listener) {
			iActivity = activity;
			iListener = listener;
			if (autoload) load();
		}

		public AdRewarded(Activity activity, OnRewardedAdEvent listener) {
			this(activity, true,  listener);
		}

		public String getAdUnitId() {
			return iActivity.getString(R.string.rewarded_ad_unit_id);
		}

		public void load() {
			if (! iLoading) {
				iLoading = true;
				RewardedAd.load(iActivity, getAdUnitId(), new AdRequest.Builder().build(), this);
				// Fires only when a request actually starts, not for calls ignored while one is
				// pending.
				if (iListener != null) iListener.onRewardedAdLoading(this);
			}
		}

		@Override
		public void onAdLoaded(RewardedAd rewarded_ad) {
			iLoading = false;
			iRewardedAd = rewarded_ad;
			if (iListener != null) iListener.onRewardedAdLoaded(this);
		}

		/**
		 * Clearing iLoading lets a later load or show retry.
		 */
		@Override
		public void onAdFailedToLoad(LoadAdError error) {
			LogUtilities.show(this, String.format("An error has occurred while trying to load a rewarded Ad: %s", error.getMessage()));
			iLoading = false;
			if (iListener != null) iListener.onRewardedAdLoadError(this);
		}

		/**
		 * With no ad loaded, show only starts a load, and the caller must call show again after
		 * onRewardedAdLoaded. A loaded ad is shown only while the activity is alive, and is
		 * dropped afterwards either way, so each loaded ad is used at most once.
		 */
		public void show() {
			if (iRewardedAd == null) load();
			else if ((! iActivity.isDestroyed()) && (! iActivity.isFinishing())) iRewardedAd.show(iActivity, this);
			iRewardedAd = null;
		}

		/**
		 * The listener is told only when the user earns the reward, not when the ad merely closes.
		 */
		@Override
		public void onUserEarnedReward(RewardItem reward_item) {
			if (iListener != null) iListener.onRewardedAdDisplayed(this);
		}
	}

	/**
	 * Subclasses the SDK InterstitialAd but delegates to the real ad in iInterstitialAd, which is
	 * null until a load succeeds and again once the ad is shown. Callbacks set on the wrapper are
	 * kept in its own fields and forwarded from the callback it installs on each loaded ad.
	 */
	public static class AdInterstitial extends InterstitialAd {
		private final Activity iActivity;
		private final boolean iAutoRefresh;
		private boolean iLoading = false;
		private OnInterstitialDismissed iOnInterstitialDismissed = null;
		private InterstitialAd iInterstitialAd = null;
		private FullScreenContentCallback iFullScreenContentCallback = null;

		/**
		 * Starts a load at once; without consent nothing is requested, and isLoaded stays false
		 * until load is called again.
		 */
		AdInterstitial(final Activity activity, boolean autorefresh) {
			iActivity = activity;
			iAutoRefresh = autorefresh;
			load();
		}

		@Override
		public String getAdUnitId() {
			return iActivity.getString(R.string.interstitial_ad_unit_id);
		}

		/**
		 * Each request gets a fresh InterstitialLoadCallbacks, whose results update this wrapper's
		 * fields.
		 */
		public void load() {
			if ((! iLoading) && isCookiesConsentObtained(iActivity)) {
				iLoading = true;
				InterstitialAd.load(iActivity, getAdUnitId(), new AdRequest.Builder().build(), new InterstitialLoadCallbacks());
			}
		}

		public boolean isLoaded() {
			return (iInterstitialAd != null);
		}

		@Override
		public void show(Activity activity) {
			// Does nothing when no ad is loaded, and then neither dismiss callback fires.
			if (iInterstitialAd != null) iInterstitialAd.show(activity);
		}

		public void show() {
			show(iActivity);
		}

		public void setOnListenerDismissedCallback(OnInterstitialDismissed listener) {
			iOnInterstitialDismissed = listener;
		}

		public OnInterstitialDismissed getOnInterstitialDismissed() {
			return iOnInterstitialDismissed;
		}

		/**
		 * Stored instead of being set on the loaded ad, because the wrapper installs its own
		 * callback there and forwards to this one.
		 */
		@Override
		public void setFullScreenContentCallback(FullScreenContentCallback listener) {
			iFullScreenContentCallback = listener;
		}

		@Override
		public FullScreenContentCallback getFullScreenContentCallback() {
			return iFullScreenContentCallback;
		}

		/**
		 * Like the paid-event listener below, this reaches only the ad loaded right now; a value
		 * set before a load or after a show is not applied to the next ad.
		 */
		@Override
		public void setImmersiveMode(boolean immersive) {
			if (iInterstitialAd != null) iInterstitialAd.setImmersiveMode(immersive);
		}

		@Override
		public ResponseInfo getResponseInfo() {
			return (iInterstitialAd != null) ? iInterstitialAd.getResponseInfo() : null;
		}

		@Override
		public void setOnPaidEventListener(OnPaidEventListener listener) {
			if (iInterstitialAd != null) iInterstitialAd.setOnPaidEventListener(listener);
		}

		@Override
		public OnPaidEventListener getOnPaidEventListener() {
			return (iInterstitialAd != null) ? iInterstitialAd.getOnPaidEventListener() : null;
		}

		private class InterstitialLoadCallbacks extends InterstitialAdLoadCallback {
			@Override
			public void onAdLoaded(InterstitialAd interstitialAd) {
				iLoading = false;
				iInterstitialAd = interstitialAd;
				iInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
					// The one-shot listener from showInterstitialAd runs before the caller's own
					// full-screen callback.
					@Override
					public void onAdDismissedFullScreenContent() {
						if (iOnInterstitialDismissed != null) iOnInterstitialDismissed.onAdClosed();
						if (iFullScreenContentCallback != null) iFullScreenContentCallback.onAdDismissedFullScreenContent();
					}

					@Override
					public void onAdFailedToShowFullScreenContent(AdError error) {
						// An ad that can't be shown is over too, so the caller waiting for it goes on
						if (iOnInterstitialDismissed != null) iOnInterstitialDismissed.onAdClosed();
						if (iFullScreenContentCallback != null) iFullScreenContentCallback.onAdFailedToShowFullScreenContent(error);
					}

					@Override
					public void onAdShowedFullScreenContent() {
						// The ad is cleared as soon as it appears, so isLoaded turns false and it
						// cannot be shown twice; with autorefresh, the next request starts while
						// this ad is still on screen.
						iInterstitialAd = null;
						if (iFullScreenContentCallback != null) iFullScreenContentCallback.onAdShowedFullScreenContent();
						if (iAutoRefresh) load();
					}
				});
			}

			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				// Clearing the flag lets a later load() request again
				iLoading = false;
			}
		}

		public interface OnInterstitialDismissed {
			void onAdClosed();
		}
	}
}
