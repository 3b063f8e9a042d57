/*
 * Plays the host's part for the app's tests. It fills the phone's call log, messages and contacts,
 * and fires alarms and runs the services they start. It moves the main looper's clock forward
 * while background tasks run on real threads. It also reads the app's database, the device's
 * stores and exported workbooks as short strings. Lists, search, menus and dialogs are driven as a
 * user would drive them. Each UI step ends in idle(), and waits go through runUntil, which gives
 * up after 20 seconds.
 */
package com.briravex.telephonydatabackup;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.briravex.utilities.EnhancedListItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.Callable;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's side in the tests: the phone's own stores and the passing of time while the app's
 * background work runs; and the helpers the tests share, for the app's database, lists and dialogs.
 */
public final class Device {
	/**
	 * Only static helpers; never instantiated.
	 */
	private Device() {}

	public static Uri addCall(String number, int type, long date, long duration) {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.TYPE, type);
		values.put(CallLog.Calls.DATE, date);
		values.put(CallLog.Calls.DURATION, duration);
		return RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
	}

	public static Uri addMessage(String address, int type, long date, String body) {
		ContentValues values = new ContentValues();
		values.put(Telephony.Sms.ADDRESS, address);
		values.put(Telephony.Sms.TYPE, type);
		values.put(Telephony.Sms.DATE, date);
		// A received message gets a sent time one second before its date. Other types get 0.
		values.put(Telephony.Sms.DATE_SENT, (type == Telephony.Sms.MESSAGE_TYPE_INBOX) ? date - 1000 : 0);
		values.put(Telephony.Sms.BODY, body);
		return RuntimeEnvironment.getApplication().getContentResolver().insert(Telephony.Sms.CONTENT_URI, values);
	}

	/**
	 * Adds a contact to the host's contacts: a raw contact with the source id, a name row and a
	 * phone row with the number, of the phone type unless it is null. Returns the raw contact's id.
	 */
	public static long addContact(String name, String sourceId, String number, Integer phoneType) {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues raw = new ContentValues();
		raw.put(ContactsContract.RawContacts.SOURCE_ID, sourceId);
		long id = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, raw));
		ContentValues data = new ContentValues();
		data.put(ContactsContract.Data.RAW_CONTACT_ID, id);
		data.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		data.put(ContactsContract.Data.DATA1, name);
		resolver.insert(ContactsContract.Data.CONTENT_URI, data);
		// The same values are reused, so the phone row keeps RAW_CONTACT_ID and overwrites only
		// the mime type and DATA1. DATA2 is added only when a phone type is given.
		data.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		data.put(ContactsContract.Data.DATA1, number);
		if (phoneType != null) data.put(ContactsContract.Data.DATA2, phoneType);
		resolver.insert(ContactsContract.Data.CONTENT_URI, data);
		return id;
	}

	/** Stores a call in the app's database as a backup would. */
	public static void storeCall(String number, int type, long startTime, long duration) {
		ApplicationDatabaseDriver driver = new ApplicationDatabaseDriver(RuntimeEnvironment.getApplication());
		// Opened with true, as the other write here does; each call opens and closes its own
		// handle.
		ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase database = driver.open(true);
		driver.CallsLog.add(database, number, type, startTime, duration);
		driver.close(database);
	}

	/** Stores a message in the app's database as a backup would. */
	public static void storeMessage(String address, int type, long date, String body) {
		ApplicationDatabaseDriver driver = new ApplicationDatabaseDriver(RuntimeEnvironment.getApplication());
		ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase database = driver.open(true);
		driver.Messages.add(database, address, type, date, (type == Telephony.Sms.MESSAGE_TYPE_INBOX) ? date - 1000 : 0, null, body);
		driver.close(database);
	}

	/** The calls of the cursor (number, type, duration) as "number/type/duration"; closes the cursor. */
	public static String calls(Cursor cursor) {
		StringBuilder calls = new StringBuilder();
		while (cursor.moveToNext()) calls.append(cursor.getString(0)).append('/').append(cursor.getInt(1)).append('/').append(cursor.getLong(2)).append(' ');
		cursor.close();
		// Trimming drops the last space; an empty cursor gives "".
		return calls.toString().trim();
	}

	/** How many rows the app's table holds, counted by SQLite itself: the app's own queries are DISTINCT. */
	public static long storedRows(String table) {
		// Opens the database file directly and read-only, past the app's driver, to count every
		// row.
		SQLiteDatabase database = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath(ApplicationDatabaseDriver.DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			return DatabaseUtils.queryNumEntries(database, table);
		} finally {
			database.close();
		}
	}

	/** The app's calls as "number/type/duration", newest first. */
	public static String storedCalls() {
		ApplicationDatabaseDriver driver = new ApplicationDatabaseDriver(RuntimeEnvironment.getApplication());
		ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase database = driver.open(false);
		// Newest first by the stored start time.
		String calls = calls(driver.CallsLog.get(database, new String[] { "phone_number", "type", "duration" }, null, null, "start_time DESC"));
		driver.close(database);
		return calls;
	}

	/** The device's calls as "number/type/duration", newest first. */
	public static String deviceCalls() {
		return calls(RuntimeEnvironment.getApplication().getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DURATION }, null, null, CallLog.Calls.DATE + " DESC"));
	}

	/** The messages the app shows (not deleted) as "address/type/body", newest first. */
	public static String storedMessages() {
		ApplicationDatabaseDriver driver = new ApplicationDatabaseDriver(RuntimeEnvironment.getApplication());
		ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase database = driver.open(false);
		// In the app's messages cursor, the address is at column 2 with the type after it and the
		// body in the last column.
		try (Cursor cursor = driver.Messages.get(database, 1000)) {
			return messages(cursor, 2);
		} finally {
			driver.close(database);
		}
	}

	/** The device's messages as "address/type/body", newest first. */
	public static String deviceMessages() {
		// Only three columns are asked for, so the address is at 0 and the body is the last
		// column.
		try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[] { "address", "type", "body" }, null, null, "date DESC")) {
			return messages(cursor, 0);
		}
	}

	/** The cursor's messages as "address/type/body": address and type from that column on, the body last. */
	private static String messages(Cursor cursor, int address) {
		StringBuilder rows = new StringBuilder();
		while (cursor.moveToNext()) rows.append(cursor.getString(address)).append('/').append(cursor.getInt(address + 1)).append('/').append(cursor.getString(cursor.getColumnCount() - 1)).append(' ');
		return rows.toString().trim();
	}

	/** The cells of the workbook's calls sheet, headers included: each cell followed by '|', a line a row. */
	public static String callsWorkbook(File file) throws Exception {
		Workbook workbook = Workbook.getWorkbook(file);
		// The sheet is looked up by the name "Calls log".
		Sheet sheet = workbook.getSheet("Calls log");
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < sheet.getRows(); i++) {
			for (Cell cell : sheet.getRow(i)) rows.append(cell.getContents()).append('|');
			rows.append('\n');
		}
		workbook.close();
		return rows.toString();
	}

	/** The rows of the workbook's messages sheet, below its headers, as "address/type/body". */
	public static String messagesWorkbook(File file) throws Exception {
		Sheet sheet = Workbook.getWorkbook(file).getSheet(RuntimeEnvironment.getApplication().getString(R.string.messages_sheet));
		StringBuilder rows = new StringBuilder();
		// Row 0 holds the headers, so reading starts at 1. Columns 0, 2 and 6 give the address,
		// type and body.
		for (int row = 1; row < sheet.getRows(); row++) rows.append(sheet.getCell(0, row).getContents()).append('/').append(sheet.getCell(2, row).getContents()).append('/').append(sheet.getCell(6, row).getContents()).append(' ');
		return rows.toString().trim();
	}

	/** The start of the messages list tests: empty stores and contacts cache, the app opening on its messages tab. */
	public static void startOnTheMessagesTab() {
		HostProviders.register();
		ContactsDataCache.clear();
		ApplicationPreferences.putString("first-active-tab", "messages");
	}

	/** The texts of every row the list shows, one row a line. */
	public static String rows(ListView list) {
		StringBuilder rows = new StringBuilder();
		// getView with no view to reuse binds a fresh view for each row. Its lines are joined with
		// '|', so each list row fits on one line.
		for (int i = 0; i < list.getAdapter().getCount(); i++) rows.append(texts(list.getAdapter().getView(i, null, list)).trim().replace('\n', '|')).append('\n');
		return rows.toString();
	}

	/** The view of the first row whose texts hold the text, bound as the list binds it. */
	public static View row(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View view = list.getAdapter().getView(i, null, list);
			if (texts(view).contains(text)) return view;
		}
		// The failure message lists every row, to show what the list held instead.
		throw new AssertionError(text + " is not in the list:\n" + rows(list));
	}

	/** How many of the list's items are selected. */
	public static int selected(ListView list) {
		int selected = 0;
		// Every adapter item must be an EnhancedListItem, or the cast throws.
		for (int i = 0; i < list.getAdapter().getCount(); i++) if (((EnhancedListItem) list.getAdapter().getItem(i)).isSelected()) selected++;
		return selected;
	}

	/** Types the query into the activity's search box, opening the box first if it is closed. */
	public static void search(Activity activity, String query) {
		SearchView search = activity.getWindow().getDecorView().findViewById(R.id.search);
		// An iconified box is collapsed, so it is opened and settled before the query is typed.
		if (search.isIconified()) {
			search.setIconified(false);
			idle();
		}
		// false sets the text without submitting it.
		search.setQuery(query, false);
		idle();
	}

	/** Closes the activity's search box. */
	public static void closeSearch(Activity activity) {
		((SearchView) activity.getWindow().getDecorView().findViewById(R.id.search)).setIconified(true);
		idle();
	}

	/** Picks the menu item of the activity, as a tap on it does. */
	public static void menu(Activity activity, int id) {
		activity.onOptionsItemSelected(new RoboMenuItem(id));
		idle();
	}

	/** Accepts the latest dialog, ticking its first check box first if asked. */
	public static void accept(boolean check) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The check box is looked up by the appcompat id, so only dialogs that use that layout can
		// be ticked.
		if (check) ((CheckBox) dialog.findViewById(androidx.appcompat.R.id.checkbox)).setChecked(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Exports the row's messages to the device from its list: picks it, accepts both dialogs and
	 * the request to become the default SMS app, and waits for the outcome's toast.
	 */
	public static void exportToTheDeviceAsTheDefaultSmsApp(Activity activity, View row) throws Exception {
		// The long click selects the row so the menu action applies to it.
		row.performLongClick();
		menu(activity, R.id.export_to_device);
		accept(false);
		accept(false);
		answerDefaultSmsAppRequest(activity);
		runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	/** Answers the request to make the app the default SMS app as the host does when the user accepts. */
	public static void answerDefaultSmsAppRequest(Activity activity) {
		// Takes the next activity started for a result, which must be the change-default request.
		// The package it names becomes the default before RESULT_OK comes back.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, request.getAction());
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(request.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
		idle();
	}

	/**
	 * Runs the intent service that was started, of the given class, as the host would (its
	 * onHandleIntent is protected, hence the reflection).
	 */
	public static <T extends IntentService> void runStartedIntentService(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The intent service is built and created, but never started. onHandleIntent runs on the
		// test thread, so it is done when this returns.
		ReflectionHelpers.callInstanceMethod(Robolectric.buildIntentService(type, intent).create().get(), "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
	}

	/** The host runs the service of the intent until it stops itself. */
	public static <T extends Service> void runUntilStopped(Class<T> type, Intent intent) throws Exception {
		// Start flags 0 and start id 1. The service is destroyed only after it has stopped itself.
		ServiceController<T> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
		runUntil(() -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
	}

	/** How long until the next alarm goes off. */
	public static long nextAlarmDelay() {
		// Alarm times are read against SystemClock.elapsedRealtime. A trigger at 1,000,000 with
		// the clock at 100,000 gives 900,000.
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime();
	}

	/**
	 * The host's part: when the next alarm's time comes, its broadcast goes out. Returns the
	 * service it started.
	 */
	public static Intent fireNextAlarm() throws Exception {
		// getNextScheduledAlarm also removes the alarm from the shadow's list, so each call fires
		// a different alarm.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		// Moves the looper's clock up to the trigger time first, so that the service sees the time
		// the alarm was set for.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(alarm.triggerAtTime - SystemClock.elapsedRealtime()));
		alarm.operation.send();
		idle();
		// Pops the next started service from the queue. Started services that were never taken can
		// come back here first.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/**
	 * The texts the view shows, its own and its visible children's, in order.
	 */
	public static String texts(View view) {
		StringBuilder texts = new StringBuilder();
		if (view.getVisibility() == View.VISIBLE) {
			// An invisible view adds nothing, its children included. Texts come depth first, one
			// line each.
			if (view instanceof TextView) texts.append(((TextView) view).getText()).append('\n');
			if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts.toString();
	}

	/**
	 * Runs the main looper, and lets background tasks go on, until the condition holds.
	 */
	public static void runUntil(Callable<Boolean> condition) throws Exception {
		// The 20-second limit is in real time, because background tasks run on real threads.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			// The sleep lets background threads move on. The looper then advances 100 ms of its
			// own clock, so delayed posts such as timeouts can run.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		}
		fail("The condition didn't hold in time");
	}
}
