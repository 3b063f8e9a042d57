/*
 * Exercises the messages tab of MainActivity against messages stored in the app and, in some
 * tests, on the fake device. Each test stores data first, then opens a fresh activity with open()
 * and inspects the list through Device.rows, which renders one line per row so regular expressions
 * can check day headers and sender rows. Selection, menus and dialogs go through Device helpers.
 * Results are read back from toasts, the app store, the device store or an exported workbook.
 */
package com.briravex.telephonydatabackup.messages;

import android.provider.Telephony;
import android.widget.ListView;
import android.widget.Switch;

import com.briravex.telephonydatabackup.ApplicationPreferences;
import com.briravex.telephonydatabackup.Device;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagesListFragmentTest {
	/**
	 * One day in milliseconds, 86 400 000, used to put a message on the previous day.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	/**
	 * Android SMS types: inbox is 1, sent is 2.
	 */
	private static final int IN = Telephony.Sms.MESSAGE_TYPE_INBOX, OUT = Telephony.Sms.MESSAGE_TYPE_SENT;
	private MainActivity main;
	private ListView list;
	private long now;

	@Before
	public void setUp() {
		Device.startOnTheMessagesTab();
		// Forces the plain messages view, which every list assertion assumes.
		ApplicationPreferences.putString("messages-list-preferred-view", "messages-list");
		now = System.currentTimeMillis();
	}

	private void open() throws Exception {
		// A new activity on each call, so a preference changed between calls takes effect on the
		// next open; the list fills asynchronously, hence the wait until it has rows.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		list = main.findViewById(R.id.list);
		Device.runUntil(() -> list.getAdapter().getCount() > 0);
	}

	private void storeThree() {
		// Two messages a second apart today from one sender and one a day earlier from another,
		// giving two day sections and, when grouped, one row per sender in each.
		storeMessage("600000001", IN, now - 2000, "Hello");
		storeMessage("600000001", OUT, now - 1000, "Hi there");
		storeMessage("600000003", IN, now - DAY, "Yesterday");
	}

	@Test
	public void messagesAreListedUnderTheirDaysAndGroupedBySender() throws Exception {
		storeThree();
		open();
		// Grouping is on by default: each header ending in "(Today)" or "(Yesterday)" is followed
		// by a single row for its sender, whose text has one '|' after the number.
		assertTrue(rows(list), rows(list).matches("[^\n]*\\(Today\\)\n600000001\\|[^|\n]*\n[^\n]*\\(Yesterday\\)\n600000003\\|[^|\n]*\n"));

		ApplicationPreferences.putBoolean("group-similar-messages", false);
		open();
		// With grouping off, 600000001 gets one row for each of its two messages.
		assertTrue(rows(list), rows(list).matches("[^\n]*\\(Today\\)\n600000001[^\n]*\n600000001[^\n]*\n[^\n]*\\(Yesterday\\)\n600000003[^\n]*\n"));
	}

	@Test
	public void showMoreLoadsTheNextPage() throws Exception {
		ApplicationPreferences.putBoolean("group-similar-messages", false);
		// 251 messages, 610000000 to 610000250, one minute apart, so 610000250 is the oldest, and
		// the first page, which cannot hold all 251, leaves it out.
		for (int i = 0; i < 251; i++) storeMessage("6" + (10000000 + i), IN, now - i * 60000L, "Message " + i);
		open();
		assertFalse(rows(list).contains("610000250"));
		row(list, main.getString(R.string.layout_show_more_entries)).performClick();
		Device.runUntil(() -> rows(list).contains("610000250"));
		// Once the last page is loaded the show-more row is gone.
		assertFalse(rows(list).contains(main.getString(R.string.layout_show_more_entries)));
	}

	@Test
	public void searchSelectionAndTheBackupSwitch() throws Exception {
		storeThree();
		open();
		// "0003" matches only 600000003, so only its day header and row remain.
		Device.search(main, "0003");
		assertTrue(rows(list), rows(list).matches("[^\n]*\\(Yesterday\\)\n600000003[^\n]*\n"));
		Device.closeSearch(main);

		row(list, "600000003").performLongClick();
		Device.idle();
		assertEquals(1, selected(list));
		// Two rows, not three, because grouping folds the two 600000001 messages into one row; day
		// headers are not counted.
		menu(main, R.id.select_all);
		assertEquals(2, selected(list));
		menu(main, R.id.cancel_selection);
		assertEquals(0, selected(list));

		((Switch) main.findViewById(R.id.checkbox)).performClick();
		// The default passed is true, so false proves that the switch wrote the preference.
		assertFalse(ApplicationPreferences.getBoolean("backup-text-messages", true));
		assertEquals(main.getString(R.string.backup_messages_disabled), ((Switch) main.findViewById(R.id.checkbox)).getText().toString());
	}

	@Test
	public void sendMessageHandsTheSelectedAddressToTheSmsApp() throws Exception {
		storeThree();
		open();
		row(list, "600000003").performLongClick();
		menu(main, R.id.send_message);
		// The selected row's address becomes the smsto URI of the started activity.
		assertEquals("smsto:600000003", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void selectedMessagesAreDeletedAlsoFromTheDeviceAsTheDefaultSmsApp() throws Exception {
		storeThree();
		// The same three messages exist on the device, so deletion can be checked in both stores.
		Device.addMessage("600000001", IN, now - 2000, "Hello");
		Device.addMessage("600000001", OUT, now - 1000, "Hi there");
		Device.addMessage("600000003", IN, now - DAY, "Yesterday");
		open();
		row(list, "600000001").performLongClick();
		menu(main, R.id.delete);
		accept(true);
		accept(false);
		// Only the default SMS app can write to the device's SMS provider, so this request must be
		// granted before the device copies can be removed.
		answerDefaultSmsAppRequest(main);
		Device.runUntil(() -> !rows(list).contains("600000001"));

		assertEquals(main.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
		// Both 600000001 messages are gone from the app store and from the device; the message
		// from yesterday is untouched.
		assertEquals("600000003/1/Yesterday", storedMessages());
		assertEquals("600000003/1/Yesterday", deviceMessages());
		assertFalse(rows(list), rows(list).contains(main.getString(R.string.layout_show_more_entries)));
	}

	@Test
	public void selectedMessagesAreExportedToTheDeviceWithoutDuplicates() throws Exception {
		storeThree();
		// "Hello" is already on the device, so only "Hi there" has to be written.
		Device.addMessage("600000001", IN, now - 2000, "Hello");
		open();
		Device.exportToTheDeviceAsTheDefaultSmsApp(main, row(list, "600000001"));

		assertEquals(main.getString(R.string.export_to_device_success), ShadowToast.getTextOfLatestToast());
		// Each message appears once, newest first, so the existing "Hello" was not duplicated.
		assertEquals("600000001/2/Hi there 600000001/1/Hello", deviceMessages());
	}

	@Test
	public void selectedMessagesAreExportedToExcel() throws Exception {
		storeThree();
		open();
		row(list, "600000001").performLongClick();
		Device.idle();
		((MessagesListFragment) main.getCurrentFragment()).onMessagesExportToExcelConfirmed(false, false);
		Device.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);

		String toast = ShadowToast.getTextOfLatestToast();
		// The toast ends with the file path, which starts at its first '/'; the workbook gives the
		// direction as Sent or Received.
		assertEquals("600000001/Sent/Hi there 600000001/Received/Hello", messagesWorkbook(new File(toast.substring(toast.indexOf('/')))));
	}

	@Test
	public void exportToExcelShowsThePremiumDialogWhileUnpaid() throws Exception {
		storeThree();
		open();
		row(list, "600000001").performLongClick();
		menu(main, R.id.export_to_excel);
		// Looks for the premium message anywhere in the dialog's view tree.
		assertTrue(Device.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains(main.getString(R.string.premium_feature_message)));
	}
}
