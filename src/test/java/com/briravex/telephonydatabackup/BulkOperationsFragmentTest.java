/*
 * Walks each Bulk operations entry from its click through its message dialogs to the end of its
 * task, within a single test. The test waits on a progress dialog closing together with a count in
 * the app's database or a toast. It also checks that ticked "don't show again" boxes keep later
 * runs from showing the dialogs. The export of messages also passes through the request to become
 * the default SMS app.
 */
package com.briravex.telephonydatabackup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.provider.CallLog;
import android.provider.Telephony;
import android.widget.CheckBox;

import com.briravex.dialogs.ShowMessageDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BulkOperationsFragmentTest {
	private PreferencesActivity iActivity;
	private BulkOperationsFragment iFragment;

	@Before
	public void setUp() {
		HostProviders.register();
		// Opens the activity on the Bulk operations fragment and lets the main looper settle
		// before the fragment is fetched.
		iActivity = Robolectric.buildActivity(PreferencesActivity.class, new Intent().putExtra(PreferencesActivity.EXTRA_INITIAL_FRAGMENT, PreferencesActivity.BULK_OPERATIONS_FRAGMENT)).setup().get();
		Device.idle();
		iFragment = (BulkOperationsFragment) iActivity.getCurrentFragment();
	}

	private void click(String key) {
		iFragment.findPreference(key).performClick();
		Device.idle();
	}

	private static int messageDialogs() {
		int count = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog instanceof ShowMessageDialog) count++;
		return count;
	}

	/**
	 * Accepts the latest message dialog, ticking its "don't show again" box when asked.
	 */
	private static void accept(boolean hide) {
		// Takes the last dialog shown, assumed to be an AlertDialog with a check box of id
		// R.id.checkbox.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 1);
		((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(hide);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
	}

	/**
	 * Waits for the task's result and the end of its progress dialog.
	 */
	private static void awaitTask(final Callable<Boolean> result) throws Exception {
		// The progress dialog is checked first, so a result that is already true can't end the
		// wait while the task still shows progress.
		Device.runUntil(() -> {
			for (Dialog dialog : ShadowDialog.getShownDialogs()) if ((dialog instanceof ProgressDialog) && dialog.isShowing()) return false;
			return result.call();
		});
	}

	/**
	 * Counts calls when true and messages when false, in a database the helper opens and always
	 * closes.
	 */
	private static int count(boolean calls) {
		ApplicationDatabaseDriver driver = new ApplicationDatabaseDriver(RuntimeEnvironment.getApplication());
		ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase database = driver.open(false);
		try {
			return calls ? driver.CallsLog.count(database) : driver.Messages.count(database);
		} finally {
			driver.close(database);
		}
	}

	private static Callable<Boolean> toast(final int text) {
		return () -> RuntimeEnvironment.getApplication().getString(text).equals(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachEntryReachesItsTaskThroughItsDialogs() throws Exception {
		long now = System.currentTimeMillis();
		Device.addCall("600111222", CallLog.Calls.INCOMING_TYPE, now - 3600000, 65);
		Device.addMessage("600555666", Telephony.Sms.MESSAGE_TYPE_INBOX, now - 1800000, "Hello");
		ApplicationPreferences.putString("what-calls-add-to-the-list", "black-list");

		click("backup-calls-log");
		accept(true);
		accept(true);
		awaitTask(() -> count(true) == 1);
		Device.addCall("600333444", CallLog.Calls.OUTGOING_TYPE, now - 600000, 5);
		int dialogs = messageDialogs();
		click("backup-calls-log");
		awaitTask(() -> count(true) == 2);
		assertEquals(dialogs, messageDialogs());

		click("backup-messages");
		accept(false);
		awaitTask(() -> count(false) == 1);

		click("export-calls-log-to-device");
		accept(false);
		awaitTask(toast(R.string.export_to_device_success));

		// Clears the last toast, because the messages export ends with the same text as the calls
		// export and would otherwise match at once.
		ShadowToast.reset();
		click("export-messages-to-device");
		accept(false);
		// The export first asks to become the default SMS app. The test makes the app the default
		// and answers RESULT_OK, as the host would.
		Intent request = shadowOf(iActivity).getNextStartedActivity();
		assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, request.getAction());
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(iActivity.getPackageName());
		shadowOf(iActivity).receiveResult(request, android.app.Activity.RESULT_OK, null);
		awaitTask(toast(R.string.export_to_device_success));
	}
}
