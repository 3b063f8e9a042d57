/*
 * Tests the calls list under Robolectric. Each test stores calls in the app database, the device
 * log, or both. It then opens a fresh MainActivity through open(), which waits until the list's
 * adapter holds rows. The tests drive rows, menus and dialogs through the Device helpers and check
 * the list's text, the two call stores and the toasts. Grouping and day headers, paging, search,
 * selection, the backup switch, deletion and the exports to the device and to a workbook are
 * covered.
 */
package com.briravex.telephonydatabackup.calls;

import android.app.AlertDialog;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.briravex.telephonydatabackup.ApplicationPreferences;
import com.briravex.telephonydatabackup.ContactsDataCache;
import com.briravex.telephonydatabackup.Device;
import com.briravex.telephonydatabackup.HostProviders;
import com.briravex.telephonydatabackup.MainActivity;
import com.briravex.telephonydatabackup.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;


import static com.briravex.telephonydatabackup.Device.accept;
import static com.briravex.telephonydatabackup.Device.addContact;
import static com.briravex.telephonydatabackup.Device.callsWorkbook;
import static com.briravex.telephonydatabackup.Device.deviceCalls;
import static com.briravex.telephonydatabackup.Device.menu;
import static com.briravex.telephonydatabackup.Device.row;
import static com.briravex.telephonydatabackup.Device.rows;
import static com.briravex.telephonydatabackup.Device.selected;
import static com.briravex.telephonydatabackup.Device.storeCall;
import static com.briravex.telephonydatabackup.Device.storedCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CallsLogListFragmentTest {
	private static final long DAY = 24L * 60 * 60 * 1000;
	private MainActivity main;
	private ListView list;

	@Before
	public void setUp() {
		HostProviders.register();
		// ContactsDataCache is cleared through a static call, so a contact name cached in an
		// earlier test cannot appear in this one's rows.
		ContactsDataCache.clear();
	}

	/**
	 * Builds a new activity on every call. The second open() in a test therefore reads preferences
	 * changed since the first.
	 */
	private void open() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		list = main.findViewById(R.id.list);
		Device.runUntil(() -> list.getAdapter().getCount() > 0);
	}

	@Test
	public void callsAreGroupedUnderTheirDays() throws Exception {
		long now = System.currentTimeMillis();
		// Start of the previous whole minute. The four calls at offsets of 0, 10, 20 and 30 s all
		// fall in that one minute, so they collapse into one row counted "(4)".
		long minute = now - now % 60000 - 60000;
		for (int i = 0; i < 4; i++) storeCall("600000001", CallLog.Calls.INCOMING_TYPE, minute + i * 10000, 10);
		storeCall("600000002", CallLog.Calls.OUTGOING_TYPE, now - DAY, 10);
		storeCall("600000003", CallLog.Calls.OUTGOING_TYPE, now - 5 * DAY, 10);
		open();
		// Every day header, Today, Yesterday and "5 days ago", must be directly followed by that
		// day's calls.
		assertTrue(rows(list), rows(list).matches("[^\n]*\\(Today\\)\n600000001\\|\\(4\\)\\|[^\n]*\n[^\n]*\\(Yesterday\\)\n600000002[^\n]*\n[^\n]*\\(5 days ago\\)\n600000003[^\n]*\n"));

		ApplicationPreferences.putBoolean("group-similar-calls", false);
		open();
		// Nine rows are the three day headers plus six ungrouped calls: 4 + 1 + 1.
		assertEquals(9, list.getAdapter().getCount());
	}

	@Test
	public void showMoreLoadsTheNextPage() throws Exception {
		long now = System.currentTimeMillis();
		// This stores 251 calls one minute apart, numbered 610000000 to 610000250. The oldest one,
		// 610000250, must not be on the first page.
		for (int i = 0; i < 251; i++) storeCall("6" + (10000000 + i), CallLog.Calls.INCOMING_TYPE, now - i * 60000L, 10);
		open();
		assertFalse(rows(list).contains("610000250"));
		row(list, main.getString(R.string.layout_show_more_entries)).performClick();
		Device.runUntil(() -> rows(list).contains("610000250"));
		// Once the last page is loaded, the "show more" row must be gone.
		assertFalse(rows(list).contains(main.getString(R.string.layout_show_more_entries)));
	}

	@Test
	public void searchFindsCallsByNumberAndByContactName() throws Exception {
		long now = System.currentTimeMillis();
		addContact("Ana Lopez", "source-620000000", "620000000", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		storeCall("620000000", CallLog.Calls.INCOMING_TYPE, now - 3000, 10);
		storeCall("600000004", CallLog.Calls.INCOMING_TYPE, now - 2000, 10);
		storeCall("600000005", CallLog.Calls.INCOMING_TYPE, now - DAY, 10);
		open();
		// "0004" matches part of a number. "ana" matches the contact name Ana Lopez in lower case,
		// so the match ignores case.
		Device.search(main, "0004");
		assertTrue(rows(list), rows(list).matches("[^\n]*\\(Today\\)\n600000004[^\n]*\n"));
		Device.search(main, "ana");
		assertTrue(rows(list), rows(list).matches("[^\n]*\\(Today\\)\nAna Lopez[^\n]*\n"));
	}

	@Test
	public void callsAreSelectedAndTheSwitchTurnsTheBackupOffAndOn() throws Exception {
		long now = System.currentTimeMillis();
		storeCall("600000006", CallLog.Calls.INCOMING_TYPE, now - 3000, 10);
		storeCall("600000007", CallLog.Calls.INCOMING_TYPE, now - 2000, 10);
		open();
		// A long click starts the selection with that row. select_all then takes both rows, and
		// cancel_selection empties the selection.
		row(list, "600000006").performLongClick();
		Device.idle();
		assertEquals(1, selected(list));
		menu(main, R.id.select_all);
		assertEquals(2, selected(list));
		menu(main, R.id.cancel_selection);
		assertEquals(0, selected(list));

		Switch backup = main.findViewById(R.id.checkbox);
		backup.performClick();
		// The default passed to getBoolean is the opposite of the expected value, so the assertion
		// holds only if the switch actually stored false. The same applies to true further down.
		assertFalse(ApplicationPreferences.getBoolean("backup-phone-calls", true));
		assertEquals(main.getString(R.string.backup_phone_calls_disabled), backup.getText().toString());
		backup.performClick();
		assertTrue(ApplicationPreferences.getBoolean("backup-phone-calls", false));
	}

	@Test
	public void selectedCallsAreDeletedFromTheAppAndTheDevice() throws Exception {
		long now = System.currentTimeMillis();
		// Each call exists both in the device log (addCall) and in the app's store (storeCall), so
		// deletion from both places can be checked.
		Device.addCall("600000008", CallLog.Calls.INCOMING_TYPE, now - 3000, 10);
		Device.addCall("600000009", CallLog.Calls.OUTGOING_TYPE, now - 2000, 20);
		storeCall("600000008", CallLog.Calls.INCOMING_TYPE, now - 3000, 10);
		storeCall("600000009", CallLog.Calls.OUTGOING_TYPE, now - 2000, 20);
		open();
		row(list, "600000008").performLongClick();
		menu(main, R.id.delete);
		// Answers the two dialogs that the delete opens, in order.
		accept(true);
		accept(false);
		Device.runUntil(() -> !rows(list).contains("600000008"));
		// Entries read number/type/duration. Only the unselected outgoing call, type 2, may remain
		// in either store.
		assertEquals("600000009/2/20", storedCalls());
		assertEquals("600000009/2/20", deviceCalls());
		assertEquals(main.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void selectedCallsAreExportedToTheDeviceOnce() throws Exception {
		long now = System.currentTimeMillis();
		// 600000010 is already on the device. After exporting both calls, it must appear there
		// only once.
		Device.addCall("600000010", CallLog.Calls.INCOMING_TYPE, now - 3000, 10);
		storeCall("600000010", CallLog.Calls.INCOMING_TYPE, now - 3000, 10);
		storeCall("600000011", CallLog.Calls.MISSED_TYPE, now - 2000, 4);
		open();
		row(list, "600000010").performLongClick();
		menu(main, R.id.select_all);
		menu(main, R.id.export_to_device);
		accept(false);
		accept(false);
		Device.runUntil(() -> main.getString(R.string.export_to_device_success).equals(ShadowToast.getTextOfLatestToast()));
		// The device log is listed newest first. The exported missed call, type 3, reads with
		// duration 0 there.
		assertEquals("600000011/3/0 600000010/1/10", deviceCalls());
	}

	@Test
	public void excelExportIsBehindThePremiumGate() throws Exception {
		storeCall("600000012", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis(), 10);
		open();
		row(list, "600000012").performLongClick();
		menu(main, R.id.export_to_excel);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The premium dialog is identified by its description text.
		assertEquals(main.getString(R.string.premium_feature_message), ((TextView) dialog.findViewById(R.id.description)).getText().toString());
	}

	@Test
	public void selectedCallsAreExportedToAWorkbook() throws Exception {
		long now = System.currentTimeMillis();
		addContact("Ana Lopez", "source-620000000", "620000000", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		storeCall("620000000", CallLog.Calls.INCOMING_TYPE, now - 3000, 65);
		storeCall("600000013", CallLog.Calls.OUTGOING_TYPE, now - DAY, 7);
		open();
		row(list, "Ana Lopez").performLongClick();
		// Begins behind the pro check: what the confirmed dialog calls
		((CallsLogListFragment) main.getCurrentFragment()).onCallsLogExportToExcelConfirmed(false, false);
		Device.runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Exported to "));

		// The toast's text after "Exported to " is the workbook's path, and the workbook is read
		// back from there.
		String rows = callsWorkbook(new File(ShadowToast.getTextOfLatestToast().substring("Exported to ".length())));
		// The pattern puts the date and the time in separate cells, which the read-back rows
		// separate with '|'.
		String date = new SimpleDateFormat("yyyy-MM-dd|HH:mm:ss").format(new Date(now - 3000));
		// Only the selected Ana Lopez call is exported. The outgoing call from the day before is
		// absent.
		assertEquals("Phone number|Contact|Phone type|Call type|Date|Time|Duration|\n620000000|Ana Lopez|Mobile|Incoming call|" + date + "|65|\n", rows);
	}
}
