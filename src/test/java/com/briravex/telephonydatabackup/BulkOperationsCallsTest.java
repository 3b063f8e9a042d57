/*
 * Drives the calls entries of Bulk operations through the preference screen and its dialogs, then
 * checks the calls that end up in the app's store, on the device or in the workbook. The backups
 * wait for the last-change time of the calls store to move. The exports wait for their toast. The
 * workbook export starts its private task by reflection, past the pro check.
 */
package com.briravex.telephonydatabackup;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.briravex.telephonydatabackup.calls.CallLogCommon;
import com.briravex.utilities.AsyncTaskUtilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Constructor;


import static com.briravex.telephonydatabackup.Device.accept;
import static com.briravex.telephonydatabackup.Device.callsWorkbook;
import static com.briravex.telephonydatabackup.Device.deviceCalls;
import static com.briravex.telephonydatabackup.Device.storeCall;
import static com.briravex.telephonydatabackup.Device.storedCalls;
import static org.junit.Assert.assertEquals;

/**
 * The calls jobs of Bulk operations.
 */
@RunWith(RobolectricTestRunner.class)
public class BulkOperationsCallsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private BulkOperationsFragment bulk;

	@Before
	public void setUp() {
		HostProviders.register();
		ContactsDataCache.clear();
		// Extra value 1 opens the screen on the Bulk operations fragment, which is then found by
		// its class name as the tag.
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, new Intent().putExtra("initial-fragment", 1)).setup().get();
		bulk = (BulkOperationsFragment) activity.getSupportFragmentManager().findFragmentByTag(BulkOperationsFragment.class.getName());
	}

	/** Picks the bulk backup and accepts its two dialogs, then waits for it to end. */
	private void backUpTheDeviceCallLog() throws Exception {
		// The backup runs in the background, so the time is taken before the click and the test
		// waits until the store's change time passes it.
		final long before = CallLogCommon.getLastPhoneCallsDatabaseChangedTime();
		bulk.findPreference("backup-calls-log").performClick();
		accept(false);
		accept(false);
		Device.runUntil(() -> CallLogCommon.getLastPhoneCallsDatabaseChangedTime() > before);
	}

	@Test
	public void backupOfTheDeviceCallLogKeepsToTheWhiteList() throws Exception {
		long now = System.currentTimeMillis();
		ApplicationPreferences.putString("what-calls-add-to-the-list", "white-list");
		ContentValues values = new ContentValues();
		values.put(ContactsContract.RawContacts.SOURCE_ID, "source-ana");
		values.put(ContactsContract.Data.RAW_CONTACT_ID, ContentUris.parseId(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values)));
		values.remove(ContactsContract.RawContacts.SOURCE_ID);
		values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		values.put(ContactsContract.Data.DATA1, "620000000");
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		// From the expected result: 600000001 is kept by its own entry, and the "61" entry keeps
		// the incoming 610000000 but not the outgoing 610000001. 630000099 is kept by the "99"
		// entry, and 620000000 is kept through the contact whose source id is listed. 640000000
		// matches no entry and is left out.
		NumberExceptionsManagementFragment.addNumber(app, "600000001", 2, 0x0F, null);
		NumberExceptionsManagementFragment.addNumber(app, "61", 3, 0x01, null);
		NumberExceptionsManagementFragment.addNumber(app, "99", 4, 0x0F, null);
		NumberExceptionsManagementFragment.addNumber(app, "source-ana", 1, 0x0F, "Ana Lopez");
		Device.addCall("600000001", CallLog.Calls.OUTGOING_TYPE, now - 6000, 10);
		Device.addCall("610000000", CallLog.Calls.INCOMING_TYPE, now - 5000, 11);
		Device.addCall("610000001", CallLog.Calls.OUTGOING_TYPE, now - 4000, 12);
		Device.addCall("630000099", CallLog.Calls.MISSED_TYPE, now - 3000, 0);
		Device.addCall("620000000", CallLog.Calls.INCOMING_TYPE, now - 2000, 13);
		Device.addCall("640000000", CallLog.Calls.INCOMING_TYPE, now - 1000, 14);

		backUpTheDeviceCallLog();

		// Newest first; the four kept calls, from the four entries that let them through.
		assertEquals("620000000/1/13 630000099/3/0 610000000/1/11 600000001/2/10", storedCalls());
	}

	@Test
	public void aHiddenCallerIsBackedUpOnce() throws Exception {
		Device.addCall(null, CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - 1000, 27);
		backUpTheDeviceCallLog();
		// A second backup of the same hidden call must add nothing.
		backUpTheDeviceCallLog();
		assertEquals("/1/27", storedCalls());
		// Counts raw rows, so a duplicate hidden behind the app's DISTINCT queries would still
		// fail the test.
		assertEquals(1, Device.storedRows("calls"));
	}

	@Test
	public void allCallsAreExportedToTheDeviceOnce() throws Exception {
		long now = System.currentTimeMillis();
		Device.addCall("600000021", CallLog.Calls.INCOMING_TYPE, now - 3000, 10);
		// 600000021 is already on the device and in the store, so the export adds only 600000022
		// and the device ends with two calls.
		storeCall("600000021", CallLog.Calls.INCOMING_TYPE, now - 3000, 10);
		storeCall("600000022", CallLog.Calls.OUTGOING_TYPE, now - 2000, 4);
		bulk.findPreference("export-calls-log-to-device").performClick();
		accept(false);
		Device.runUntil(() -> bulk.getString(R.string.export_to_device_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("600000022/2/4 600000021/1/10", deviceCalls());
	}

	@Test
	public void allCallsAreExportedToAWorkbook() throws Exception {
		long now = System.currentTimeMillis();
		storeCall("600000023", CallLog.Calls.MISSED_TYPE, now - 3000, 5);
		storeCall("600000024", CallLog.Calls.OUTGOING_TYPE, now - 2000, 4);
		storeCall(null, CallLog.Calls.INCOMING_TYPE, now - 1000, 3);
		// Begins behind the pro check: the task that the allowed path starts
		Constructor<?> task = Class.forName(BulkOperationsFragment.class.getName() + "$ExportAllCallsToExcelTask").getDeclaredConstructor(BulkOperationsFragment.class, Activity.class);
		task.setAccessible(true);
		AsyncTaskUtilities.execute((AsyncTask<Void, ?, ?>) task.newInstance(bulk, bulk.getActivity()));
		// On success the toast reads "Exported to " followed by the file's path, which the next
		// line cuts off to open the workbook.
		Device.runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Exported to "));

		String rows = callsWorkbook(new File(ShadowToast.getTextOfLatestToast().substring("Exported to ".length())));
		assertEquals("Phone number|Contact|Phone type|Call type|Date|Time|Duration|\n600000023|||Missed call|D|T|5|\n600000024|||Outgoing call|D|T|4|\nHidden number|||Incoming call|D|T|3|\n",
				rows.replaceAll("\\d{4}-\\d\\d-\\d\\d\\|\\d\\d:\\d\\d:\\d\\d", "D|T"));
	}
}
