/*
 * Drives the messages entries of Bulk operations and checks which messages reach the app's store,
 * the device, or a workbook. The backups wait for the change time of the messages store to move.
 * The device export also answers the request to become the default SMS app. The Excel export runs
 * its task directly, past the pro check, and reads the file named in the toast.
 */
package com.briravex.telephonydatabackup;

import android.content.Intent;
import android.provider.Telephony;

import com.briravex.telephonydatabackup.messages.MessageCommon;
import com.briravex.telephonydatabackup.messages.tasks.ExportAllMessagesToExcelAsyncTask;
import com.briravex.utilities.AsyncTaskUtilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.briravex.telephonydatabackup.Device.accept;
import static com.briravex.telephonydatabackup.Device.answerDefaultSmsAppRequest;
import static com.briravex.telephonydatabackup.Device.deviceMessages;
import static com.briravex.telephonydatabackup.Device.messagesWorkbook;
import static com.briravex.telephonydatabackup.Device.storeMessage;
import static com.briravex.telephonydatabackup.Device.storedMessages;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BulkOperationsMessagesTest {
	/**
	 * The host's type codes for received and sent messages.
	 */
	private static final int IN = Telephony.Sms.MESSAGE_TYPE_INBOX, OUT = Telephony.Sms.MESSAGE_TYPE_SENT;
	private PreferencesActivity activity;
	private BulkOperationsFragment bulk;
	private long now;

	@Before
	public void setUp() {
		HostProviders.register();
		ContactsDataCache.clear();
		now = System.currentTimeMillis();
		activity = Robolectric.buildActivity(PreferencesActivity.class, new Intent().putExtra("initial-fragment", 1)).setup().get();
		bulk = (BulkOperationsFragment) activity.getSupportFragmentManager().findFragmentByTag(BulkOperationsFragment.class.getName());
	}

	/** Picks the bulk backup and accepts its two dialogs, then waits for it to end. */
	private void backUpTheDeviceMessages() throws Exception {
		// The backup runs in the background, so the change time is taken before the click and the
		// wait lasts until it grows.
		final long before = MessageCommon.getLastMessagesDatabaseChangedTime();
		bulk.findPreference("backup-messages").performClick();
		accept(false);
		accept(false);
		Device.runUntil(() -> MessageCommon.getLastMessagesDatabaseChangedTime() > before);
	}

	@Test
	public void backupOfTheDeviceMessagesKeepsToTheBlackList() throws Exception {
		ApplicationPreferences.putString("what-messages-add-to-the-list", "black-list");
		// From the expected result: the listed number keeps its received "b" but not its sent "c",
		// and the unlisted 600000001 is kept.
		NumberExceptionsManagementFragment.addNumber(activity, "600000002", 2, 0x200, null);
		Device.addMessage("600000001", IN, now - 3000, "a");
		Device.addMessage("600000002", IN, now - 2000, "b");
		Device.addMessage("600000002", OUT, now - 1000, "c");

		backUpTheDeviceMessages();
		assertEquals("600000002/1/b 600000001/1/a", storedMessages());
	}

	@Test
	public void aMessageWithoutAnAddressIsBackedUpOnce() throws Exception {
		Device.addMessage(null, IN, now - 1000, "a");
		backUpTheDeviceMessages();
		// A second backup of the message with no address must not store it again.
		backUpTheDeviceMessages();
		assertEquals("/1/a", storedMessages());
	}

	@Test
	public void allMessagesAreExportedToTheDeviceAsTheDefaultSmsAppWithoutDuplicates() throws Exception {
		storeMessage("600000001", IN, now - 2000, "a");
		storeMessage("600000001", OUT, now - 1000, "b");
		// "a" is both stored and already on the device, so only "b" is added and the device ends
		// with "b" then "a", with no second "a".
		Device.addMessage("600000001", IN, now - 2000, "a");

		bulk.findPreference("export-messages-to-device").performClick();
		accept(false);
		accept(false);
		answerDefaultSmsAppRequest(activity);
		Device.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.export_to_device_success), ShadowToast.getTextOfLatestToast());
		assertEquals("600000001/2/b 600000001/1/a", deviceMessages());
	}

	@Test
	public void allMessagesAreExportedToExcel() throws Exception {
		storeMessage("600000001", IN, now - 2000, "a");
		storeMessage("600000002", OUT, now - 1000, "b");

		// The task that the Excel entry starts once the pro check allows it
		File file = Main.getInstance().createFile(null, activity.getString(R.string.messages_workbook_filename), ".xls", true);
		AsyncTaskUtilities.execute(new ExportAllMessagesToExcelAsyncTask(activity, file));
		Device.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.export_to_excel_success, file.getPath()), ShadowToast.getTextOfLatestToast());
		// The workbook writes the type as a word: Received or Sent.
		assertEquals("600000001/Received/a 600000002/Sent/b", messagesWorkbook(file));
	}
}
