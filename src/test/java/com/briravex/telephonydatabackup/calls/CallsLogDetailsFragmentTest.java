/*
 * Tests the details screen for one contact's group of calls. setUp creates a contact named Ana
 * Lopez with a mobile number and stores four calls from that number in a single minute. It then
 * opens MainActivity, waits for the calls list and clicks the row naming the contact, which leaves
 * the details fragment current. Each test starts from that screen. The first checks the rows and
 * the intents that the photo and menu items start. The second black-lists the number and runs a
 * backup.
 */
package com.briravex.telephonydatabackup.calls;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import com.briravex.telephonydatabackup.ApplicationDatabaseDriver;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.briravex.telephonydatabackup.Device.rows;
import static com.briravex.telephonydatabackup.Device.storeCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallsLogDetailsFragmentTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Opens the app's database in the second test, to count what the backup stored.
	 */
	private final ApplicationDatabaseDriver driver = new ApplicationDatabaseDriver(app);
	/**
	 * ID of the aggregated contact that the provider made for the raw contact. The contact-card
	 * intent must point at it.
	 */
	private long contact;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		HostProviders.register();
		// ContactsDataCache is reached through a static call. Clearing it stops names cached by an
		// earlier test in the same run from leaking into this one.
		ContactsDataCache.clear();
		ContentValues values = new ContentValues();
		values.put(ContactsContract.RawContacts.SOURCE_ID, "source-ana");
		long raw = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values));
		// The contact ID is read back from the raw contact, because the provider, not the test,
		// assigns it when it aggregates.
		try (Cursor cursor = app.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[] { ContactsContract.RawContacts.CONTACT_ID }, "_id=" + raw, null, null)) {
			cursor.moveToFirst();
			contact = cursor.getLong(0);
		}
		// The same values object is reused. The phone row keeps RAW_CONTACT_ID, overwrites
		// MIMETYPE and DATA1, and adds DATA2 as TYPE_MOBILE, which the screen shows as "Mobile".
		values = new ContentValues();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
		values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		values.put(ContactsContract.Data.DATA1, "Ana Lopez");
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		values.put(ContactsContract.Data.DATA1, "620000000");
		values.put(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);

		long now = System.currentTimeMillis();
		// Start of the previous whole minute. For example, with now at 125,500 ms this gives
		// 125,500 - 5,500 - 60,000 = 60,000. The four calls then fall one second apart inside one
		// past minute.
		long minute = now - now % 60000 - 60000;
		storeCall("620000000", CallLog.Calls.INCOMING_TYPE, minute + 1000, 65);
		storeCall("620000000", CallLog.Calls.MISSED_TYPE, minute + 2000, 5);
		// A duration of Long.MIN_VALUE is expected to read "Rang for less than one second". The
		// 3725 s below reads "1 h, 2 min and 5 s", and 65 s reads "1 min and 5 s".
		storeCall("620000000", CallLog.Calls.MISSED_TYPE, minute + 3000, Long.MIN_VALUE);
		storeCall("620000000", CallLog.Calls.OUTGOING_TYPE, minute + 4000, 3725);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = main.findViewById(R.id.list);
		// The list fills asynchronously, so rows are only read once the adapter reports any.
		Device.runUntil(() -> list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Passing a null convertView makes the adapter inflate a fresh row, which can be read
			// and clicked even though it is not attached.
			View row = list.getAdapter().getView(i, null, list);
			if (Device.texts(row).contains("Ana Lopez")) row.performClick();
		}
		Device.idle();
	}

	@Test
	public void detailsShowEachCallOfTheGroupAndTheirActionsCarryTheNumber() throws Exception {
		assertEquals(CallsLogDetailsFragment.class, main.getCurrentFragment().getClass());
		String details = Device.texts(main.findViewById(R.id.fragment));
		assertTrue(details, details.startsWith("Ana Lopez\nMobile: 620000000\n"));
		String rows = rows((ListView) main.getCurrentFragment().getView().findViewById(R.id.list));
		// Rows come newest first: outgoing, the two missed calls, then incoming. The middle
		// column, the date, is not pinned.
		assertTrue(rows, rows.matches("Outgoing call\\|[^|]+\\|1 h, 2 min and 5 s\n"
				+ "Missed call\\|[^|]+\\|Rang for less than one second\n"
				+ "Missed call\\|[^|]+\\|Rang for 5 s\n"
				+ "Incoming call\\|[^|]+\\|1 min and 5 s\n"));

		main.findViewById(R.id.contact_photo).performClick();
		Intent card = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, card.getAction());
		// Clicking the photo must open the contact card, built as the contacts URI plus the ID
		// read in setUp.
		assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact), card.getData());

		main.onOptionsItemSelected(new RoboMenuItem(R.id.make_phone_call));
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:620000000", call.getDataString());

		main.onOptionsItemSelected(new RoboMenuItem(R.id.send_message));
		Intent message = shadowOf(app).getNextStartedActivity();
		// Only the end of the data is checked, so the URI scheme of the message intent is left
		// open.
		assertTrue(message.toString(), String.valueOf(message.getData()).endsWith(":620000000"));
	}

	@Test
	public void aNumberAddedToTheBlackListIsLeftOutOfTheNextBackup() throws Exception {
		// This list mode makes add_to_blacklist fill the black list rather than another list.
		ApplicationPreferences.putString("what-calls-add-to-the-list", "black-list");
		main.onOptionsItemSelected(new RoboMenuItem(R.id.add_to_blacklist));
		// Confirms the dialog that add_to_blacklist opens. The toast checked next confirms that
		// the number was added.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(main.getString(R.string.added_to_blacklist), ShadowToast.getTextOfLatestToast());

		long now = System.currentTimeMillis();
		Device.addCall("620000000", CallLog.Calls.INCOMING_TYPE, now, 30);
		Device.addCall("600000041", CallLog.Calls.INCOMING_TYPE, now, 40);
		// The backup that the next phone-state change starts
		Intent backup = new Intent(app, CallsLogBackupService.class).putExtra("from", now - 3000);
		// onHandleIntent is called directly on the test thread, so the backup has finished when
		// the next line runs.
		Robolectric.buildIntentService(CallsLogBackupService.class, backup).create().get().onHandleIntent(backup);
		ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase database = driver.open(false);
		// Five means the four calls stored in setUp plus only 600000041. The black-listed
		// 620000000 call added at now was left out.
		assertEquals(5, driver.CallsLog.count(database));
		assertEquals(1, driver.CallsLog.count(database, "phone_number=?", new String[] { "600000041" }));
		driver.close(database);
	}
}
