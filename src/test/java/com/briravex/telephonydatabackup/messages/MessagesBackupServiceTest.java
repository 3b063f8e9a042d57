package com.briravex.telephonydatabackup.messages;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Telephony;

import com.briravex.telephonydatabackup.ApplicationDatabaseDriver;
import com.briravex.telephonydatabackup.ApplicationPreferences;
import com.briravex.telephonydatabackup.Device;
import com.briravex.telephonydatabackup.HostProviders;
import com.briravex.telephonydatabackup.NumberExceptionsManagementFragment;
import com.briravex.telephonydatabackup.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.time.Duration;

import jxl.Sheet;
import jxl.Workbook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagesBackupServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		HostProviders.register();
	}

	/** Stores a message in the app's database as a backup would. */
	public static void store(String address, int type, long date, String body) {
		ApplicationDatabaseDriver driver = new ApplicationDatabaseDriver(RuntimeEnvironment.getApplication());
		ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase database = driver.open(true);
		driver.Messages.add(database, address, type, date, (type == Telephony.Sms.MESSAGE_TYPE_INBOX) ? date - 1000 : 0, null, body);
		driver.close(database);
	}

	/** The messages the app shows (not deleted) as "address/type/body", newest first. */
	public static String stored() {
		ApplicationDatabaseDriver driver = new ApplicationDatabaseDriver(RuntimeEnvironment.getApplication());
		ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase database = driver.open(false);
		try (Cursor cursor = driver.Messages.get(database, 1000)) {
			return rows(cursor, 2);
		} finally {
			driver.close(database);
		}
	}

	/** The device's messages as "address/type/body", newest first. */
	public static String device() {
		try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[] { "address", "type", "body" }, null, null, "date DESC")) {
			return rows(cursor, 0);
		}
	}

	private static String rows(Cursor cursor, int address) {
		StringBuilder rows = new StringBuilder();
		while (cursor.moveToNext()) rows.append(cursor.getString(address)).append('/').append(cursor.getInt(address + 1)).append('/').append(cursor.getString(cursor.getColumnCount() - 1)).append(' ');
		return rows.toString().trim();
	}

	/** The rows of the workbook's messages sheet, below its headers, as "address/type/body". */
	public static String workbook(File file) throws Exception {
		Sheet sheet = Workbook.getWorkbook(file).getSheet(RuntimeEnvironment.getApplication().getString(R.string.messages_sheet));
		StringBuilder rows = new StringBuilder();
		for (int row = 1; row < sheet.getRows(); row++) rows.append(sheet.getCell(0, row).getContents()).append('/').append(sheet.getCell(2, row).getContents()).append('/').append(sheet.getCell(6, row).getContents()).append(' ');
		return rows.toString().trim();
	}

	/** Answers the request to make the app the default SMS app as the host does when the user accepts. */
	public static void answerDefaultSmsAppRequest(Activity activity) {
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, request.getAction());
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(request.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
		Device.idle();
	}

	/** Runs the backup service that was started, as the host would. */
	public static void runStartedBackup() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MessagesBackupService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildIntentService(MessagesBackupService.class, intent).create().get().onHandleIntent(intent);
	}

	@Test
	public void aReceivedSmsIsStoredByTheServiceTheReceiverStarts() {
		Device.addMessage("600000001", Telephony.Sms.MESSAGE_TYPE_INBOX, System.currentTimeMillis(), "Hello");
		app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
		Device.idle();
		runStartedBackup();
		assertEquals("600000001/1/Hello", stored());
	}

	@Test
	public void aSentSmsIsStoredOnTheFlyWhileTheObserverRuns() {
		ApplicationPreferences.putBoolean("backup-sent-messages-on-the-fly", true);
		SendedMessagesDatabaseObserverService.setServiceState(app);
		Intent observer = shadowOf(app).getNextStartedService();
		Robolectric.buildService(SendedMessagesDatabaseObserverService.class, observer).create().startCommand(0, 1);

		Device.addMessage("600000002", Telephony.Sms.MESSAGE_TYPE_SENT, System.currentTimeMillis(), "On my way");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		runStartedBackup();
		assertEquals("600000002/2/On my way", stored());
	}

	@Test
	public void theBackupKeepsToTheWhiteListAndItsReceivedAndSentFlags() {
		long now = System.currentTimeMillis();
		ApplicationPreferences.putString("what-messages-add-to-the-list", "white-list");
		NumberExceptionsManagementFragment.addNumber(app, "600000001", 2, 0x300, null);
		NumberExceptionsManagementFragment.addNumber(app, "61", 3, 0x100, null);
		NumberExceptionsManagementFragment.addNumber(app, "99", 4, 0x200, null);
		Device.addMessage("600000001", Telephony.Sms.MESSAGE_TYPE_INBOX, now + 1000, "a");
		Device.addMessage("600000001", Telephony.Sms.MESSAGE_TYPE_SENT, now + 2000, "b");
		Device.addMessage("610000000", Telephony.Sms.MESSAGE_TYPE_INBOX, now + 3000, "c");
		Device.addMessage("610000000", Telephony.Sms.MESSAGE_TYPE_SENT, now + 4000, "d");
		Device.addMessage("630000099", Telephony.Sms.MESSAGE_TYPE_INBOX, now + 5000, "e");
		Device.addMessage("630000099", Telephony.Sms.MESSAGE_TYPE_SENT, now + 6000, "f");
		Device.addMessage("640000000", Telephony.Sms.MESSAGE_TYPE_INBOX, now + 7000, "g");

		app.startService(new Intent(app, MessagesBackupService.class));
		runStartedBackup();
		assertEquals("630000099/2/f 610000000/1/c 600000001/2/b 600000001/1/a", stored());
	}
}
