/*
 * Tests the conversations list, which shows one row per address under an index letter. setUp
 * selects the messages tab and stores three messages for two addresses. open() builds MainActivity
 * and waits for rows. The tests cover the row text and its date, search and selection, and what
 * the backup switch does. They also check deletion with and without the default-SMS-app grant,
 * export to the device, and export to a workbook.
 */
package com.briravex.telephonydatabackup.messages;

import android.provider.Telephony;
import android.widget.ListView;
import android.widget.Switch;

import com.briravex.telephonydatabackup.ApplicationDatabaseDriver;
import com.briravex.telephonydatabackup.ApplicationPreferences;
import com.briravex.telephonydatabackup.Device;
import com.briravex.telephonydatabackup.MainActivity;
import com.briravex.telephonydatabackup.R;
import com.briravex.utilities.DateTimeUtilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.briravex.telephonydatabackup.Device.accept;
import static com.briravex.telephonydatabackup.Device.answerDefaultSmsAppRequest;
import static com.briravex.telephonydatabackup.Device.deviceMessages;
import static com.briravex.telephonydatabackup.Device.menu;
import static com.briravex.telephonydatabackup.Device.messagesWorkbook;
import static com.briravex.telephonydatabackup.Device.row;
import static com.briravex.telephonydatabackup.Device.rows;
import static com.briravex.telephonydatabackup.Device.selected;
import static com.briravex.telephonydatabackup.Device.storeMessage;
import static com.briravex.telephonydatabackup.Device.storedMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConversationsListFragmentTest {
	private static final long DAY = 24L * 60 * 60 * 1000;
	private static final int IN = Telephony.Sms.MESSAGE_TYPE_INBOX, OUT = Telephony.Sms.MESSAGE_TYPE_SENT;
	private MainActivity main;
	private ListView list;
	private long now;

	@Before
	public void setUp() throws Exception {
		Device.startOnTheMessagesTab();
		now = System.currentTimeMillis();
		storeMessage("600000001", IN, now - 60000, "Hello");
		storeMessage("600000001", OUT, now - 50000, "Hi there");
		storeMessage("Bank", IN, now - DAY, "Your card");
	}

	private void open() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		list = main.findViewById(R.id.list);
		Device.runUntil(() -> list.getAdapter().getCount() > 0);
	}

	@Test
	public void oneRowPerAddressUnderItsIndexWithSearchAndSelection() throws Exception {
		open();
		// Numeric addresses fall under "#" and others under their first letter. Each row shows the
		// message count and the date of its latest message, so 600000001 shows now - 50000.
		assertEquals("#\n600000001|2 messages|" + DateTimeUtilities.getStringDateTime(main, R.string.date_time, now - 50000, false)
				+ "\nB\nBank|1 message|" + DateTimeUtilities.getStringDateTime(main, R.string.date_time, now - DAY, false) + "\n", rows(list));

		Device.search(main, "bank");
		assertTrue(rows(list), rows(list).matches("B\nBank[^\n]*\n"));
		// Closing the search brings back both rows, which select_all needs in order to reach two.
		Device.closeSearch(main);

		row(list, "Bank").performLongClick();
		Device.idle();
		assertEquals(1, selected(list));
		menu(main, R.id.select_all);
		assertEquals(2, selected(list));
	}

	@Test
	public void aRowShowsTheLaterOfItsMessagesDates() throws Exception {
		ApplicationDatabaseDriver driver = new ApplicationDatabaseDriver(RuntimeEnvironment.getApplication());
		ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase database = driver.open(true);
		// Sent, by the sender's clock, later than it reached this phone
		driver.Messages.add(database, "600000009", IN, now - 2 * DAY, now - DAY, null, "Ahead");
		driver.close(database);
		open();
		assertTrue(rows(list), rows(list).contains("600000009|1 message|" + DateTimeUtilities.getStringDateTime(main, R.string.date_time, now - DAY, false) + "\n"));
	}

	@Test
	public void turningTheBackupSwitchOffRunsALastBackup() throws Exception {
		open();
		Device.addMessage("600000002", IN, System.currentTimeMillis(), "Last one");
		((Switch) main.findViewById(R.id.checkbox)).performClick();
		assertFalse(ApplicationPreferences.getBoolean("backup-text-messages", true));
		assertEquals(main.getString(R.string.backup_messages_disabled), ((Switch) main.findViewById(R.id.checkbox)).getText().toString());

		Device.runStartedIntentService(MessagesBackupService.class);
		assertTrue(storedMessages(), storedMessages().startsWith("600000002/1/Last one "));
	}

	@Test
	public void showingTheListWithBackupOffRunsNoBackup() throws Exception {
		ApplicationPreferences.putBoolean("backup-text-messages", false);
		// Reads the last-backup mark before the list opens, so it can be shown to be unchanged
		// afterwards.
		long mark = ApplicationPreferences.getLong("last-backup-text-messages-time", 0);
		open();
		assertFalse(((Switch) main.findViewById(R.id.checkbox)).isChecked());
		assertEquals(mark, ApplicationPreferences.getLong("last-backup-text-messages-time", 0));
		// No service may have been started, which means no backup ran.
		assertNull(shadowOf(main.getApplication()).getNextStartedService());
	}

	@Test
	public void aConversationIsDeletedAlsoFromTheDeviceAsTheDefaultSmsApp() throws Exception {
		Device.addMessage("600000001", IN, now - 60000, "Hello");
		Device.addMessage("600000001", OUT, now - 50000, "Hi there");
		Device.addMessage("Bank", IN, now - DAY, "Your card");
		open();
		// The messages exist on the device and in the app, so the delete is checked in both
		// places.
		row(list, "600000001").performLongClick();
		menu(main, R.id.delete);
		accept(true);
		accept(false);
		// On Android only the default SMS app may delete from the device's SMS store. Granting
		// that role lets the device copy go too.
		answerDefaultSmsAppRequest(main);
		Device.runUntil(() -> !rows(list).contains("600000001"));

		assertEquals("Bank/1/Your card", storedMessages());
		assertEquals("Bank/1/Your card", deviceMessages());
	}

	@Test
	public void aConversationIsDeletedFromTheAppOnlyAndSaysSo() throws Exception {
		Device.addMessage("600000001", IN, now - 60000, "Hello");
		open();
		row(list, "600000001").performLongClick();
		menu(main, R.id.delete);
		// With a single dialog answered and no default-SMS grant, the device copy below must
		// remain.
		accept(false);
		Device.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals(main.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
		assertEquals("Bank/1/Your card", storedMessages());
		assertEquals("600000001/1/Hello", deviceMessages());
	}

	@Test
	public void aConversationIsExportedToTheDeviceWithoutDuplicates() throws Exception {
		Device.addMessage("600000001", IN, now - 60000, "Hello");
		open();
		Device.exportToTheDeviceAsTheDefaultSmsApp(main, row(list, "600000001"));

		assertEquals(main.getString(R.string.export_to_device_success), ShadowToast.getTextOfLatestToast());
		// "Hello" was already on the device, so only "Hi there" is added and nothing appears
		// twice.
		assertEquals("600000001/2/Hi there 600000001/1/Hello", deviceMessages());
	}

	@Test
	public void conversationsAreExportedToExcel() throws Exception {
		// An empty address is expected in the workbook under the hidden_number label.
		storeMessage("", IN, now - 2 * DAY, "Private");
		open();
		row(list, "600000001").performLongClick();
		Device.idle();
		menu(main, R.id.select_all);
		((ConversationsListFragment) main.getCurrentFragment()).onMessageConversationsExportToExcelConfirmed(false, false);
		Device.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);

		String toast = ShadowToast.getTextOfLatestToast();
		// The workbook path is taken from the first '/' in the toast text, so it must be an
		// absolute path. Entries read address/direction/text.
		assertEquals("600000001/Received/Hello 600000001/Sent/Hi there Bank/Received/Your card "
				+ main.getString(R.string.hidden_number) + "/Received/Private", messagesWorkbook(new File(toast.substring(toast.indexOf('/')))));
	}
}
