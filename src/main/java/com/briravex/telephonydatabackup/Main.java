/*
 * Runs app-wide state and checks for the backup app. onCreate stores the instance returned by
 * getInstance, prepares the database and preferences helpers, creates the notification channels
 * and builds the purchases observer, so nothing here may be used before it runs. Each activity
 * calls checkRunnable before its work and passes permission answers to onRequestPermissionsResult;
 * terminate raises a flag that the next checkRunnable consumes. Pro access has three sources: a
 * purchase reported by InAppPurchaseObserver, a registration key checked against the device's
 * Google accounts, and a rewarded-ad end time kept in preferences. Alarms that no observer took
 * reach onNotNotifiedAlarm, which starts the matching backup or export service.
 */
package com.briravex.telephonydatabackup;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.telephonydatabackup.messages.MessagesBackupService;
import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.EnhancedDatabase;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PermissionUtilities;
import com.briravex.utilities.RSA;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
 * The application object: it initializes the database and preferences helpers, the notification
 * channels and the purchases observer, and holds the checks on pro features, ads and registration.
 */
public class Main extends Application {
	/**
	 * Preference key holding the epoch milliseconds until which rewarded-ad pro time lasts; 0, the
	 * default when it is absent, means no time is left.
	 */
	private static final String REWARDED_AD_INTERVAL_END_TIME_KEY = "rewarded-ad-interval-end-time";
	/**
	 * Pro time that every earned reward adds.
	 */
	private static final long REWARDED_AD_INTERVAL = 24*60*60*1000;
	/**
	 * Asset that isRegistrationKeyValid reads through RSA.readPrivateKeyFromFile to decrypt the
	 * stored registration key.
	 */
	private static final String REGISTRATION_KEY_ASSET = "registration.key";
	/**
	 * Lets onRequestPermissionsResult tell Main's own permission request apart from requests the
	 * activity makes itself.
	 */
	private static final int REQUEST_PERMISSIONS = 105;
	/**
	 * Asked for together in one request from checkRunnable.
	 */
	private static final String[] REQUIRED_PERMISSIONS = { Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_SMS,
		Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS };
	/**
	 * Matched by index with NOTIFICATION_CHANNEL_NAMES, since onCreate walks both arrays together:
	 * they must keep the same length and order.
	 */
	private static final String[] NOTIFICATION_CHANNELS = { "background-service", "sended-messages-database-observer", "backup-app-data", "export-calls-and-messages-to-excel" };
	private static final int[] NOTIFICATION_CHANNEL_NAMES = { R.string.background_service, R.string.sended_messages_database_observer_service, R.string.backup_app_data_service,
		R.string.export_calls_and_messages_to_excel_service };

	/**
	 * Set in onCreate and never cleared, so it is null only before the application object is
	 * created.
	 */
	private static Main iInstance = null;

	/**
	 * Created in onCreate, so hasPayedFor and the billing methods can't be called before that.
	 */
	private InAppPurchaseObserver iPurchases;
	/**
	 * Set by terminate and reset by the first checkRunnable that sees it, so one terminate call
	 * finishes only one activity.
	 */
	private boolean iTerminated = false;
	/**
	 * Permissions are asked once per process, so a denial doesn't bring the request back on every
	 * resume.
	 */
	private boolean iPermissionsRequested = false;

	public static Main getInstance() { return iInstance; }

	@Override
	public void onCreate() {
		super.onCreate();
		iInstance = this;
		EnhancedDatabase.initialize(this);
		ApplicationPreferences.initialize(this);
		// Notification channels exist only from Android O on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = getSystemService(NotificationManager.class);
			for (int i = 0; i < NOTIFICATION_CHANNELS.length; i++)
				manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNELS[i], getString(NOTIFICATION_CHANNEL_NAMES[i]), NotificationManager.IMPORTANCE_MIN));
		}
		iPurchases = new InAppPurchaseObserver(this);
		LogUtilities.show(this, "Application created");
	}

	/**
	 * Every alarm that no observer took starts the service of its action.
	 */
	public static void onNotNotifiedAlarm(Context context, String action, long time) {
		LogUtilities.show(Main.class, String.format("Alarm '%s' received", action));
		// Only these three actions start work; any other action is logged and nothing more.
		if (MessagesBackupService.ACTION_BACKUP_MESSAGES.equals(action)) {
			Intent intent = new Intent(context, MessagesBackupService.class).setAction(MessagesBackupService.ACTION_BACKUP_MESSAGES);
			// From Android O on, a service started in the background has to be started as a
			// foreground service.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) context.startService(intent);
			else context.startForegroundService(intent);
		} else if (BackupAppDataService.ACTION_BACKUP_APP_DATA.equals(action)) BackupAppDataService.run(context, false);
		else if (AutomaticExportCallsAndMessagesToExcelService.ACTION_AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL.equals(action)) AutomaticExportCallsAndMessagesToExcelService.run(context, false);
	}

	/**
	 * False while the activity must not start its work: the app was told to terminate, the
	 * cookies policy is being shown, or the permissions are being asked.
	 */
	public boolean checkRunnable(Activity activity) {
		// The flag is reset before finishing, so the next activity to start is not finished as
		// well.
		if (iTerminated) {
			iTerminated = false;
			activity.finish();
			return false;
		}
		// True while the consent dialog is shown, so the activity's work waits for it.
		if (AdsUtilities.showCookiesConsentDialogIfNeeded(activity)) return false;
		// The flag is set before asking. When requestPermissions returns true, the activity stops
		// here and waits for the answer; with false it goes on at once.
		if (! iPermissionsRequested) {
			iPermissionsRequested = true;
			if (PermissionUtilities.requestPermissions(activity, REQUIRED_PERMISSIONS, REQUEST_PERMISSIONS)) return false;
		}
		return true;
	}

	/**
	 * True when the caller goes on: after the answer to Main's own request, and for any other
	 * request.
	 */
	public boolean onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		// A denial only shows a toast; the app carries on with whatever was granted.
		if ((requestCode == REQUEST_PERMISSIONS) && (! PermissionUtilities.permissionsGranted(permissions, grantResults)))
			Toast.makeText(activity, R.string.permissions_not_granted, Toast.LENGTH_LONG).show();
		return true;
	}

	public void terminate() { iTerminated = true; }

	public boolean terminated() { return iTerminated; }

	/**
	 * A file in the backups folder, or in its sub-folder when one is given. A unique file gets the
	 * current time in its name; with overwrite, an existing file is deleted.
	 */
	public File createFile(String folder, String name, String extension, boolean unique, boolean overwrite, boolean create_folders) {
		// The base folder comes from preferences, falling back to LOCAL_BACKUPS_FOLDER_DEFAULT
		// when none is set.
		File directory = new File(ApplicationPreferences.getString(ApplicationPreferences.LOCAL_BACKUPS_FOLDER_KEY, ApplicationPreferences.LOCAL_BACKUPS_FOLDER_DEFAULT), (folder == null) ? "" : folder);
		// Null only when the folders had to be created and mkdirs failed. Without create_folders a
		// missing folder still gives a File, but it can't be written until the folder exists.
		if (create_folders && ! directory.isDirectory() && ! directory.mkdirs()) return null;
		// For example, a unique name "Calls" with extension ".xls" gives
		// "Calls-yyyymmdd-hhmmss.xls" at the current time. A '/' in the name becomes '-' so the
		// file stays in directory, and the extension is appended as given, dot included.
		File file = new File(directory, (unique ? String.format(Locale.US, "%s-%tY%<tm%<td-%<tH%<tM%<tS", name, System.currentTimeMillis()) : name).replace('/', '-') + extension);
		if (overwrite && file.exists()) file.delete();
		return file;
	}

	/**
	 * Defaults: an existing file is kept, and missing folders are created.
	 */
	public File createFile(String folder, String name, String extension, boolean unique) { return createFile(folder, name, extension, unique, false, true); }

	/**
	 * A valid registration key counts as paid, just like a purchase.
	 */
	public boolean hasPayedFor() { return iPurchases.hasPayedFor() || isRegistrationKeyValid(); }

	public long getRewardedAdIntervalEndTime() { return ApplicationPreferences.getLong(REWARDED_AD_INTERVAL_END_TIME_KEY, 0); }

	/**
	 * Rewarded time counts only for unpaid users, so a paying user never reaches pro features
	 * through it.
	 */
	public boolean areProFeaturesAllowedBecauseRewardedAds() { return ! hasPayedFor() && System.currentTimeMillis() < getRewardedAdIntervalEndTime(); }

	/**
	 * Only_payed leaves the rewarded-ads pro time out.
	 */
	public boolean canUseProFeatures(boolean only_payed) { return hasPayedFor() || (! only_payed && areProFeaturesAllowedBecauseRewardedAds()); }

	public boolean canUseProFeatures() { return canUseProFeatures(false); }

	/**
	 * A purchase or a registration key hides the ads; rewarded-ad time doesn't.
	 */
	public boolean isShowingAds() { return ! hasPayedFor(); }

	public boolean canBuyProVersion() { return iPurchases.isBillingSupported(); }

	public void buyProVersion(Activity activity) {
		// buyProVersion returns false when the purchase flow can't start, and that is reported
		// with a toast.
		if (! iPurchases.buyProVersion(activity)) Toast.makeText(activity, R.string.billing_not_available, Toast.LENGTH_LONG).show();
	}

	/**
	 * Offers to buy the pro version, when it can be bought, or to watch a rewarded ad.
	 */
	public void showPremiumFeatureDialog(final Activity activity) {
		ShowMessageDialog dialog = new ShowMessageDialog(activity, activity.getString(R.string.premium_feature_message));
		dialog.setTitle(R.string.premium_feature);
		// Without billing support, only the rewarded-ad and cancel buttons are shown.
		if (canBuyProVersion()) dialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.buy_pro_version), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { buyProVersion(activity); }
		});
		dialog.setButton(AlertDialog.BUTTON_NEUTRAL, activity.getString(R.string.watch_rewarded_ad), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { displayRewardedAd(activity); }
		});
		// A null listener just closes the dialog.
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		dialog.show();
	}

	/**
	 * Each earned reward adds REWARDED_AD_INTERVAL of pro time.
	 */
	public void displayRewardedAd(final Activity activity) {
		// The progress dialog covers the wait from loading until the ad loads or fails; a load
		// error also shows a toast.
		AdsUtilities.getRewardedAdInstance(activity, new AdsUtilities.OnRewardedAdEvent() {
			@Override public void onRewardedAdLoading(AdsUtilities.AdRewarded ad) { ProgressDialogViewer.show(activity); }

			@Override
			public void onRewardedAdLoaded(AdsUtilities.AdRewarded ad) {
				ProgressDialogViewer.hide(activity);
				ad.show();
			}

			@Override
			public void onRewardedAdLoadError(AdsUtilities.AdRewarded ad) {
				ProgressDialogViewer.hide(activity);
				Toast.makeText(activity, R.string.rewarded_ad_not_available, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onRewardedAdDisplayed(AdsUtilities.AdRewarded ad) {
				// Time is added to whichever is later, now or the current end, so rewards stack.
				// With 5 hours left a reward leaves 29 hours, while an expired end restarts from
				// now with 24.
				ApplicationPreferences.putLong(REWARDED_AD_INTERVAL_END_TIME_KEY, Math.max(System.currentTimeMillis(), getRewardedAdIntervalEndTime()) + REWARDED_AD_INTERVAL);
				// The app version preference is refreshed only when the main preferences fragment
				// is the one shown.
				Fragment fragment = (activity instanceof PreferencesActivity) ? ((PreferencesActivity) activity).getCurrentFragment() : null;
				if (fragment instanceof MainPreferencesFragment) ((MainPreferencesFragment) fragment).setAppVersionPreference();
			}
		}).show();
	}

	/**
	 * The names of the device's Google accounts, which a registration key is bound to.
	 */
	public String[] getRegistrationAvailableAccounts() {
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		String[] names = new String[accounts.length];
		// With no Google accounts the array is empty, and then no registration key can be valid.
		for (int i = 0; i < accounts.length; i++) names[i] = accounts[i].name;
		return names;
	}

	/**
	 * Nothing is kept between checks: accounts and key are read again each time.
	 */
	public void clearRegistrationData() {}

	/**
	 * The key is the account encrypted (RSA's encrypt) with the half of the registration key pair
	 * that the app doesn't hold; with the half it holds, the key must decrypt into an account of
	 * this device.
	 */
	public boolean isRegistrationKeyValid() {
		String account = ApplicationPreferences.getString(ApplicationPreferences.PRO_VERSION_ACCOUNT_KEY, "");
		String key = ApplicationPreferences.getString(ApplicationPreferences.PRO_VERSION_KEY, "");
		// The cheap checks come first: an empty account or key, or an account not on this device,
		// fails without opening the asset or running RSA.
		if (account.isEmpty() || key.isEmpty() || ! Arrays.asList(getRegistrationAvailableAccounts()).contains(account)) return false;
		try {
			// The key is trimmed, so spaces or line breaks around it don't matter. Any failure to
			// open the asset or to decrypt counts as an invalid key.
			return account.equals(RSA.rsaDecrypt(RSA.readPrivateKeyFromFile(getAssets().open(REGISTRATION_KEY_ASSET)), key.trim()));
		} catch (Exception e) {
			LogUtilities.show(this, e);
			return false;
		}
	}

	/**
	 * The asset for the device's language ("name-xx.ext") when there is one, else "name.ext".
	 */
	public String getLocalizedAsset(String name, String extension) {
		// For example, name "help" and extension "html" on a device set to French look for
		// "help-fr.html".
		String localized = String.format("%s-%s.%s", name, Locale.getDefault().getLanguage(), extension);
		try {
			// Only the root of the assets is searched; a listing error falls back to the
			// unlocalized name.
			if (Arrays.asList(getAssets().list("")).contains(localized)) return localized;
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		return String.format("%s.%s", name, extension);
	}

	/**
	 * The restored preferences hold other schedules: the services are set up from them again.
	 */
	public void onBackupRestored() {
		// Preferences are reloaded first, so the services read the restored values when they
		// reschedule.
		ApplicationPreferences.initialize(this);
		MessagesBackupService.setNextMessagesBackupExecutionTime(this);
		BackupAppDataService.onSettingsChanged(this);
		AutomaticExportCallsAndMessagesToExcelService.onPackageUpdated(this);
	}
}
