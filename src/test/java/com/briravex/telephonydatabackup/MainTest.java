/*
 * Exercises the paid features while nothing is paid: buying with no store, a rewarded ad that
 * fails to load, the premium dialog for every pro-only action, and the hidden registration path.
 * setUp creates the eligible local backup file and opens the global settings page; the shared
 * helpers open pages, click preferences and check that the app stays unpaid with the plain version
 * summary.
 */
package com.briravex.telephonydatabackup;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.briravex.telephonydatabackup.utilities.RegistrationDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	private PreferencesActivity iActivity;
	private MainPreferencesFragment iFragment;

	@Before
	public void setUp() throws Exception {
		HostProviders.register();
		// A backup file exists, so the restore entry is enabled
		File backup = ApplicationPreferences.LocalBackup.getEligible();
		// mkdirs runs first because createNewFile fails when the parent folder is missing.
		backup.getParentFile().mkdirs();
		backup.createNewFile();
		iActivity = open(PreferencesActivity.GLOBAL_PREFERENCES_FRAGMENT);
		iFragment = (MainPreferencesFragment) iActivity.getCurrentFragment();
	}

	private static PreferencesActivity open(int fragment) {
		// The extra picks the fragment PreferencesActivity shows first, so one helper opens both
		// the settings and the bulk operations page.
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, new Intent().putExtra(PreferencesActivity.EXTRA_INITIAL_FRAGMENT, fragment)).setup().get();
		Device.idle();
		return activity;
	}

	/**
	 * Works on whichever fragment is current, so it follows the activity if an earlier click
	 * replaced the page.
	 */
	private static void click(Activity activity, String key) {
		((PreferenceFragmentCompat) ((PreferencesActivity) activity).getCurrentFragment()).findPreference(key).performClick();
		Device.idle();
	}

	private static void assertUnpaid(MainPreferencesFragment fragment) {
		assertFalse(Main.getInstance().hasPayedFor());
		assertFalse(Main.getInstance().canUseProFeatures());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_version), fragment.findPreference("app-version").getSummary());
	}

	@Test
	public void buyingFindsNoStoreAndLeavesTheAppUnpaid() {
		click(iActivity, "buy-pro-version");
		assertEquals(iActivity.getString(R.string.billing_not_available), ShadowToast.getTextOfLatestToast());
		assertUnpaid(iFragment);
	}

	@Test
	public void aRewardedAdThatDoesNotLoadGivesNoProTime() throws Exception {
		click(iActivity, "show-rewarded-ad");
		// The load failure arrives later, so the test waits for the toast instead of checking
		// right after the click; the end time must stay 0.
		Device.runUntil(() -> iActivity.getString(R.string.rewarded_ad_not_available).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, Main.getInstance().getRewardedAdIntervalEndTime());
		assertUnpaid(iFragment);
	}

	@Test
	public void eachProOnlyActionShowsThePremiumDialogWhileUnpaid() {
		// Seven settings plus two bulk operations: each click must open exactly one dialog titled
		// premium_feature and no other dialog may appear, so both counts equal 9.
		String[] settings = { "backup-app-data", "restore-app-data-from-local-backup", "automatic-app-data-backup", "automatic-export-calls-and-messages-to-excel",
			"automatic-export-calls-and-messages-to-excel-period", "automatic-export-calls-and-messages-to-excel-data-types", "automatic-export-calls-and-messages-to-excel-range" };
		PreferencesActivity bulk = open(PreferencesActivity.BULK_OPERATIONS_FRAGMENT);
		String[] bulk_operations = { "export-calls-log-to-excel", "export-messages-to-excel" };
		for (String key : settings) click(iActivity, key);
		for (String key : bulk_operations) click(bulk, key);
		int premium = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (iActivity.getString(R.string.premium_feature).equals(String.valueOf(shadowOf(dialog).getTitle()))) premium++;
		assertEquals(settings.length + bulk_operations.length, premium);
		assertEquals(premium, ShadowDialog.getShownDialogs().size());
		// A refused click leaves both automatic options unchecked.
		assertFalse(((CheckBoxPreference) iFragment.findPreference("automatic-app-data-backup")).isChecked());
		assertFalse(((CheckBoxPreference) iFragment.findPreference("automatic-export-calls-and-messages-to-excel")).isChecked());
	}

	@Test
	public void sevenTapsOnTheVersionOpenTheRegistrationWhichRefusesATypedKey() {
		shadowOf(AccountManager.get(iActivity)).addAccount(new Account("someone@example.com", "com.google"));
		// Six taps request nothing; the seventh asks for GET_ACCOUNTS, which starts the
		// registration.
		for (int i = 0; i < 6; i++) click(iActivity, "app-version");
		assertNull(shadowOf(iActivity).getLastRequestedPermission());
		click(iActivity, "app-version");
		ShadowActivity.PermissionsRequest request = shadowOf(iActivity).getLastRequestedPermission();
		assertEquals(Manifest.permission.GET_ACCOUNTS, request.requestedPermissions[0]);
		// Granting and then calling onRequestPermissionsResult by hand plays the system's answer;
		// the account chooser that follows is answered with RESULT_OK and an empty intent.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		iActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		Intent chooser = shadowOf(iActivity).getNextStartedActivity();
		shadowOf(iActivity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
		Device.idle();

		RegistrationDialog dialog = (RegistrationDialog) ShadowDialog.getLatestDialog();
		// The spinner shows the account added above, and accept stays disabled until a key is
		// typed.
		assertEquals("someone@example.com", ((Spinner) dialog.findViewById(R.id.spinner)).getSelectedItem());
		assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		((EditText) dialog.findViewById(R.id.text)).setText("c29tZW9uZUBleGFtcGxlLmNvbQ==");
		assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		// The typed key enables accept but is refused: the dialog stays open, the toast says the
		// key is not valid, and nothing under the Main tag logs an exception.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
		assertEquals(iActivity.getString(R.string.registration_key_isnt_valid), ShadowToast.getTextOfLatestToast());
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Main")) assertNull(item.throwable);
		// The chosen account is stored even though the key was refused.
		assertEquals("someone@example.com", ApplicationPreferences.getString(ApplicationPreferences.PRO_VERSION_ACCOUNT_KEY, null));
		assertTrue(dialog.isShowing());
		assertUnpaid(iFragment);
	}
}
