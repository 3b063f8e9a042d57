package com.briravex.telephonydatabackup.messages;

import android.app.AlertDialog;
import android.provider.Telephony;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Switch;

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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.briravex.telephonydatabackup.messages.MessagesBackupServiceTest.answerDefaultSmsAppRequest;
import static com.briravex.telephonydatabackup.messages.MessagesBackupServiceTest.device;
import static com.briravex.telephonydatabackup.messages.MessagesBackupServiceTest.store;
import static com.briravex.telephonydatabackup.messages.MessagesBackupServiceTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagesListFragmentTest {
	private static final long DAY = 24L * 60 * 60 * 1000;
	private static final int IN = Telephony.Sms.MESSAGE_TYPE_INBOX, OUT = Telephony.Sms.MESSAGE_TYPE_SENT;
	private MainActivity main;
	private ListView list;
	private long now;

	@Before
	public void setUp() {
		HostProviders.register();
		ContactsDataCache.clear();
		ApplicationPreferences.putString("first-active-tab", "messages");
		ApplicationPreferences.putString("messages-list-preferred-view", "messages-list");
		now = System.currentTimeMillis();
	}

	private void open() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		list = main.findViewById(R.id.list);
		Device.runUntil(() -> list.getAdapter().getCount() > 0);
	}

	/** The texts of every row the list shows, one row a line. */
	static String rows(ListView list) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) rows.append(Device.texts(list.getAdapter().getView(i, null, list)).trim().replace('\n', '|')).append('\n');
		return rows.toString();
	}

	/** The view of the first row whose texts hold the text, bound as the list binds it. */
	static View row(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View view = list.getAdapter().getView(i, null, list);
			if (Device.texts(view).contains(text)) return view;
		}
		throw new AssertionError(text + " is not in the list:\n" + rows(list));
	}

	static int selected(ListView list) {
		int selected = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++) if (((EnhancedListItem) list.getAdapter().getItem(i)).isSelected()) selected++;
		return selected;
	}

	/** Accepts the latest dialog, ticking its first check box first if asked. */
	static void accept(boolean check) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (check) ((CheckBox) dialog.findViewById(androidx.appcompat.R.id.checkbox)).setChecked(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
	}

	private void menu(int id) {
		main.onOptionsItemSelected(new RoboMenuItem(id));
		Device.idle();
	}

	private void storeThree() {
		store("600000001", IN, now - 2000, "Hello");
		store("600000001", OUT, now - 1000, "Hi there");
		store("600000003", IN, now - DAY, "Yesterday");
	}

	@Test
	public void messagesAreListedUnderTheirDaysAndGroupedBySender() throws Exception {
		storeThree();
		open();
		assertTrue(rows(list), rows(list).matches("[^\n]*\\(Today\\)\n600000001\\|[^|\n]*\n[^\n]*\\(Yesterday\\)\n600000003\\|[^|\n]*\n"));

		ApplicationPreferences.putBoolean("group-similar-messages", false);
		open();
		assertTrue(rows(list), rows(list).matches("[^\n]*\\(Today\\)\n600000001[^\n]*\n600000001[^\n]*\n[^\n]*\\(Yesterday\\)\n600000003[^\n]*\n"));
	}

	@Test
	public void showMoreLoadsTheNextPage() throws Exception {
		ApplicationPreferences.putBoolean("group-similar-messages", false);
		for (int i = 0; i < 251; i++) store("6" + (10000000 + i), IN, now - i * 60000L, "Message " + i);
		open();
		assertFalse(rows(list).contains("610000250"));
		row(list, main.getString(R.string.layout_show_more_entries)).performClick();
		Device.runUntil(() -> rows(list).contains("610000250"));
		assertFalse(rows(list).contains(main.getString(R.string.layout_show_more_entries)));
	}

	@Test
	public void searchSelectionAndTheBackupSwitch() throws Exception {
		storeThree();
		open();
		((SearchView) main.getWindow().getDecorView().findViewById(R.id.search)).setIconified(false);
		Device.idle();
		((SearchView) main.getWindow().getDecorView().findViewById(R.id.search)).setQuery("0003", false);
		Device.idle();
		assertTrue(rows(list), rows(list).matches("[^\n]*\\(Yesterday\\)\n600000003[^\n]*\n"));
		((SearchView) main.getWindow().getDecorView().findViewById(R.id.search)).setIconified(true);
		Device.idle();

		row(list, "600000003").performLongClick();
		Device.idle();
		assertEquals(1, selected(list));
		menu(R.id.select_all);
		assertEquals(2, selected(list));
		menu(R.id.cancel_selection);
		assertEquals(0, selected(list));

		((Switch) main.findViewById(R.id.checkbox)).performClick();
		assertFalse(ApplicationPreferences.getBoolean("backup-text-messages", true));
		assertEquals(main.getString(R.string.backup_messages_disabled), ((Switch) main.findViewById(R.id.checkbox)).getText().toString());
	}

	@Test
	public void sendMessageHandsTheSelectedAddressToTheSmsApp() throws Exception {
		storeThree();
		open();
		row(list, "600000003").performLongClick();
		menu(R.id.send_message);
		assertEquals("smsto:600000003", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void selectedMessagesAreDeletedAlsoFromTheDeviceAsTheDefaultSmsApp() throws Exception {
		storeThree();
		Device.addMessage("600000001", IN, now - 2000, "Hello");
		Device.addMessage("600000001", OUT, now - 1000, "Hi there");
		Device.addMessage("600000003", IN, now - DAY, "Yesterday");
		open();
		row(list, "600000001").performLongClick();
		menu(R.id.delete);
		accept(true);
		accept(false);
		answerDefaultSmsAppRequest(main);
		Device.runUntil(() -> !rows(list).contains("600000001"));

		assertEquals(main.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
		assertEquals("600000003/1/Yesterday", stored());
		assertEquals("600000003/1/Yesterday", device());
		assertFalse(rows(list), rows(list).contains(main.getString(R.string.layout_show_more_entries)));
	}

	@Test
	public void selectedMessagesAreExportedToTheDeviceWithoutDuplicates() throws Exception {
		storeThree();
		Device.addMessage("600000001", IN, now - 2000, "Hello");
		open();
		row(list, "600000001").performLongClick();
		menu(R.id.export_to_device);
		accept(false);
		accept(false);
		answerDefaultSmsAppRequest(main);
		Device.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals(main.getString(R.string.export_to_device_success), ShadowToast.getTextOfLatestToast());
		assertEquals("600000001/2/Hi there 600000001/1/Hello", device());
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
		assertEquals("600000001/Sent/Hi there 600000001/Received/Hello", MessagesBackupServiceTest.workbook(new File(toast.substring(toast.indexOf('/')))));
	}

	@Test
	public void exportToExcelShowsThePremiumDialogWhileUnpaid() throws Exception {
		storeThree();
		open();
		row(list, "600000001").performLongClick();
		menu(R.id.export_to_excel);
		assertTrue(Device.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains(main.getString(R.string.premium_feature_message)));
	}
}
