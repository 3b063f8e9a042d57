package com.briravex.telephonydatabackup.calls;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;

import com.briravex.telephonydatabackup.ApplicationDatabaseDriver;
import com.briravex.telephonydatabackup.ApplicationPreferences;
import com.briravex.telephonydatabackup.ContactsDataCache;
import com.briravex.telephonydatabackup.Device;
import com.briravex.telephonydatabackup.HostProviders;
import com.briravex.telephonydatabackup.MainActivity;
import com.briravex.telephonydatabackup.R;
import com.briravex.utilities.EnhancedListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CallsLogListFragmentTest {
	private static final long DAY = 24L * 60 * 60 * 1000;
	private final ApplicationDatabaseDriver driver = new ApplicationDatabaseDriver(RuntimeEnvironment.getApplication());
	private MainActivity main;
	private ListView list;

	@Before
	public void setUp() {
		HostProviders.register();
		ContactsDataCache.clear();
	}

	private void store(String number, int type, long start_time, long duration) {
		ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase database = driver.open(true);
		driver.CallsLog.add(database, number, type, start_time, duration);
		driver.close(database);
	}

	/** The calls of the cursor (number, type, duration) as "number/type/duration". */
	private static String calls(Cursor cursor) {
		StringBuilder calls = new StringBuilder();
		while (cursor.moveToNext()) calls.append(cursor.getString(0)).append('/').append(cursor.getInt(1)).append('/').append(cursor.getLong(2)).append(' ');
		cursor.close();
		return calls.toString().trim();
	}

	private String storedCalls() {
		ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase database = driver.open(false);
		String calls = calls(driver.CallsLog.get(database, new String[] { "phone_number", "type", "duration" }, null, null, "start_time DESC"));
		driver.close(database);
		return calls;
	}

	private static String deviceCalls() {
		return calls(RuntimeEnvironment.getApplication().getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DURATION }, null, null, CallLog.Calls.DATE + " DESC"));
	}

	private static void addContact(String name, String number) {
		android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(ContactsContract.RawContacts.SOURCE_ID, "source-" + number);
		values.put(ContactsContract.Data.RAW_CONTACT_ID, ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, values)));
		values.remove(ContactsContract.RawContacts.SOURCE_ID);
		values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		values.put(ContactsContract.Data.DATA1, name);
		resolver.insert(ContactsContract.Data.CONTENT_URI, values);
		values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		values.put(ContactsContract.Data.DATA1, number);
		values.put(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		resolver.insert(ContactsContract.Data.CONTENT_URI, values);
	}

	private void open() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		list = main.findViewById(R.id.list);
		Device.runUntil(() -> list.getAdapter().getCount() > 0);
	}

	/** The texts of every row the list shows, one row a line. */
	private String rows() {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) rows.append(Device.texts(list.getAdapter().getView(i, null, list)).trim().replace('\n', '|')).append('\n');
		return rows.toString();
	}

	/** The view of the first row whose texts hold the text, bound as the list binds it. */
	private View row(String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View view = list.getAdapter().getView(i, null, list);
			if (Device.texts(view).contains(text)) return view;
		}
		throw new AssertionError(text + " is not in the list:\n" + rows());
	}

	private int selected() {
		int selected = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++) if (((EnhancedListItem) list.getAdapter().getItem(i)).isSelected()) selected++;
		return selected;
	}

	private void menu(int id) {
		main.onOptionsItemSelected(new RoboMenuItem(id));
		Device.idle();
	}

	private static void accept(boolean check) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (check) ((CheckBox) dialog.findViewById(androidx.appcompat.R.id.checkbox)).setChecked(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
	}

	@Test
	public void callsAreGroupedUnderTheirDays() throws Exception {
		long now = System.currentTimeMillis();
		long minute = now - now % 60000 - 60000;
		for (int i = 0; i < 4; i++) store("600000001", CallLog.Calls.INCOMING_TYPE, minute + i * 10000, 10);
		store("600000002", CallLog.Calls.OUTGOING_TYPE, now - DAY, 10);
		store("600000003", CallLog.Calls.OUTGOING_TYPE, now - 5 * DAY, 10);
		open();
		assertTrue(rows(), rows().matches("[^\n]*\\(Today\\)\n600000001\\|\\(4\\)\\|[^\n]*\n[^\n]*\\(Yesterday\\)\n600000002[^\n]*\n[^\n]*\\(5 days ago\\)\n600000003[^\n]*\n"));

		ApplicationPreferences.putBoolean("group-similar-calls", false);
		open();
		assertEquals(9, list.getAdapter().getCount());
	}

	@Test
	public void showMoreLoadsTheNextPage() throws Exception {
		long now = System.currentTimeMillis();
		for (int i = 0; i < 251; i++) store("6" + (10000000 + i), CallLog.Calls.INCOMING_TYPE, now - i * 60000L, 10);
		open();
		assertFalse(rows().contains("610000250"));
		row(main.getString(R.string.layout_show_more_entries)).performClick();
		Device.runUntil(() -> rows().contains("610000250"));
		assertFalse(rows().contains(main.getString(R.string.layout_show_more_entries)));
	}

	@Test
	public void searchFindsCallsByNumberAndByContactName() throws Exception {
		long now = System.currentTimeMillis();
		addContact("Ana Lopez", "620000000");
		store("620000000", CallLog.Calls.INCOMING_TYPE, now - 3000, 10);
		store("600000004", CallLog.Calls.INCOMING_TYPE, now - 2000, 10);
		store("600000005", CallLog.Calls.INCOMING_TYPE, now - DAY, 10);
		open();
		((SearchView) main.getWindow().getDecorView().findViewById(R.id.search)).setIconified(false);
		Device.idle();
		SearchView search = main.getWindow().getDecorView().findViewById(R.id.search);
		search.setQuery("0004", false);
		Device.idle();
		assertTrue(rows(), rows().matches("[^\n]*\\(Today\\)\n600000004[^\n]*\n"));
		search.setQuery("ana", false);
		Device.idle();
		assertTrue(rows(), rows().matches("[^\n]*\\(Today\\)\nAna Lopez[^\n]*\n"));
	}

	@Test
	public void callsAreSelectedAndTheSwitchTurnsTheBackupOffAndOn() throws Exception {
		long now = System.currentTimeMillis();
		store("600000006", CallLog.Calls.INCOMING_TYPE, now - 3000, 10);
		store("600000007", CallLog.Calls.INCOMING_TYPE, now - 2000, 10);
		open();
		row("600000006").performLongClick();
		Device.idle();
		assertEquals(1, selected());
		menu(R.id.select_all);
		assertEquals(2, selected());
		menu(R.id.cancel_selection);
		assertEquals(0, selected());

		Switch backup = main.findViewById(R.id.checkbox);
		backup.performClick();
		assertFalse(ApplicationPreferences.getBoolean("backup-phone-calls", true));
		assertEquals(main.getString(R.string.backup_phone_calls_disabled), backup.getText().toString());
		backup.performClick();
		assertTrue(ApplicationPreferences.getBoolean("backup-phone-calls", false));
	}

	@Test
	public void selectedCallsAreDeletedFromTheAppAndTheDevice() throws Exception {
		long now = System.currentTimeMillis();
		Device.addCall("600000008", CallLog.Calls.INCOMING_TYPE, now - 3000, 10);
		Device.addCall("600000009", CallLog.Calls.OUTGOING_TYPE, now - 2000, 20);
		store("600000008", CallLog.Calls.INCOMING_TYPE, now - 3000, 10);
		store("600000009", CallLog.Calls.OUTGOING_TYPE, now - 2000, 20);
		open();
		row("600000008").performLongClick();
		menu(R.id.delete);
		accept(true);
		accept(false);
		Device.runUntil(() -> !rows().contains("600000008"));
		assertEquals("600000009/2/20", storedCalls());
		assertEquals("600000009/2/20", deviceCalls());
		assertEquals(main.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void selectedCallsAreExportedToTheDeviceOnce() throws Exception {
		long now = System.currentTimeMillis();
		Device.addCall("600000010", CallLog.Calls.INCOMING_TYPE, now - 3000, 10);
		store("600000010", CallLog.Calls.INCOMING_TYPE, now - 3000, 10);
		store("600000011", CallLog.Calls.MISSED_TYPE, now - 2000, 4);
		open();
		row("600000010").performLongClick();
		menu(R.id.select_all);
		menu(R.id.export_to_device);
		accept(false);
		accept(false);
		Device.runUntil(() -> main.getString(R.string.export_to_device_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("600000011/3/0 600000010/1/10", deviceCalls());
	}

	@Test
	public void excelExportIsBehindThePremiumGate() throws Exception {
		store("600000012", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis(), 10);
		open();
		row("600000012").performLongClick();
		menu(R.id.export_to_excel);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.premium_feature_message), ((TextView) dialog.findViewById(R.id.description)).getText().toString());
	}

	@Test
	public void selectedCallsAreExportedToAWorkbook() throws Exception {
		long now = System.currentTimeMillis();
		addContact("Ana Lopez", "620000000");
		store("620000000", CallLog.Calls.INCOMING_TYPE, now - 3000, 65);
		store("600000013", CallLog.Calls.OUTGOING_TYPE, now - DAY, 7);
		open();
		row("Ana Lopez").performLongClick();
		// Begins behind the pro check: what the confirmed dialog calls
		((CallsLogListFragment) main.getCurrentFragment()).onCallsLogExportToExcelConfirmed(false, false);
		Device.runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Exported to "));

		Workbook workbook = Workbook.getWorkbook(new File(ShadowToast.getTextOfLatestToast().substring("Exported to ".length())));
		Sheet sheet = workbook.getSheet("Calls log");
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < sheet.getRows(); i++) {
			for (Cell cell : sheet.getRow(i)) rows.append(cell.getContents()).append('|');
			rows.append('\n');
		}
		workbook.close();
		String date = new SimpleDateFormat("yyyy-MM-dd|HH:mm:ss").format(new Date(now - 3000));
		assertEquals("Phone number|Contact|Phone type|Call type|Date|Time|Duration|\n620000000|Ana Lopez|Mobile|Incoming call|" + date + "|65|\n", rows.toString());
	}
}
