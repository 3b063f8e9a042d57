/*
 * Tests the screen for one conversation. setUp stores three messages under two addresses. open()
 * builds MainActivity, clicks the address's row in the conversations list and waits in three
 * stages. It waits for the list rows, then for the details fragment with its view, then for that
 * fragment's own list. The tests then check bubble layouts and order, search, the compose bar's
 * intent, and black-listing followed by a backup.
 */
package com.briravex.telephonydatabackup.messages;

import android.content.Intent;
import android.provider.Telephony;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.briravex.telephonydatabackup.ApplicationPreferences;
import com.briravex.telephonydatabackup.Device;
import com.briravex.telephonydatabackup.MainActivity;
import com.briravex.telephonydatabackup.R;
import com.briravex.telephonydatabackup.unreal.ComposeSmsActivity;
import com.briravex.utilities.EnhancedListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import static com.briravex.telephonydatabackup.Device.accept;
import static com.briravex.telephonydatabackup.Device.menu;
import static com.briravex.telephonydatabackup.Device.row;
import static com.briravex.telephonydatabackup.Device.rows;
import static com.briravex.telephonydatabackup.Device.storeMessage;
import static com.briravex.telephonydatabackup.Device.storedMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConversationDetailsFragmentTest {
	private static final long DAY = 24L * 60 * 60 * 1000;
	/**
	 * Telephony.Sms message types for received and sent messages.
	 */
	private static final int IN = Telephony.Sms.MESSAGE_TYPE_INBOX, OUT = Telephony.Sms.MESSAGE_TYPE_SENT;
	private MainActivity main;
	private ListView list;
	private long now;

	@Before
	public void setUp() throws Exception {
		// Runs before any activity is built, so the activity that open() creates is affected.
		Device.startOnTheMessagesTab();
		now = System.currentTimeMillis();
		// "Hi there" is stored first but is dated later, so the oldest-first order seen on screen
		// comes from the dates, not from the order of storing.
		storeMessage("600000001", OUT, now - 50000, "Hi there");
		storeMessage("600000001", IN, now - 60000, "Hello");
		storeMessage("Bank", IN, now - DAY, "Your card");
	}

	/** Opens the conversation of the address from the conversations list. */
	private void open(String address) throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Device.runUntil(() -> ((ListView) main.findViewById(R.id.list)).getAdapter().getCount() > 0);
		row(main.findViewById(R.id.list), address).performClick();
		// The fragment and its view appear after the click has been handled, so each stage is
		// waited for before its list is read.
		Device.runUntil(() -> main.getCurrentFragment() instanceof ConversationDetailsFragment && main.getCurrentFragment().getView() != null);
		list = main.getCurrentFragment().getView().findViewById(R.id.list);
		Device.runUntil(() -> list.getAdapter().getCount() > 0);
	}

	@Test
	public void messagesShowOldestFirstInLeftAndRightBubblesAndCanBeSearched() throws Exception {
		open("600000001");
		assertTrue(rows(list), rows(list).matches("Hello\\|[^\n]*\nHi there\\|[^\n]*\n"));
		// Received messages use the left-bubble layout and sent ones the right-bubble layout.
		assertEquals(R.layout.message_with_left_bubble_list_listitem, ((EnhancedListItem) list.getAdapter().getItem(0)).getLayout());
		assertEquals(R.layout.message_with_right_bubble_list_listitem, ((EnhancedListItem) list.getAdapter().getItem(1)).getLayout());

		Device.search(main, "there");
		assertTrue(rows(list), rows(list).matches("Hi there\\|[^\n]*\n"));
	}

	@Test
	public void theComposeBarHandsTheRecipientAndTheTextToTheSmsApp() throws Exception {
		// Makes this app the default SMS package, so sending goes through its own compose
		// activity, which the last check resolves.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(RuntimeEnvironment.getApplication().getPackageName());
		open("600000001");
		View bar = main.getCurrentFragment().getView().findViewById(R.id.bottom_layout);
		((EditText) bar.findViewById(R.id.body)).setText("See you");
		bar.findViewById(R.id.send).performClick();
		Device.idle();

		Intent sent = shadowOf(main).getNextStartedActivity();
		// The recipient is carried in an smsto: URI and the text in EXTRA_TEXT.
		assertEquals("smsto:600000001", sent.getDataString());
		assertEquals("See you", sent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(ComposeSmsActivity.class.getName(), main.getPackageManager().resolveActivity(sent, 0).activityInfo.name);
		// The sent text is appended at the end of the list with the "sending" status.
		assertTrue(rows(list), rows(list).endsWith("See you|" + main.getString(R.string.sending_message) + "\n"));
	}

	@Test
	public void anAddressAddedToTheBlackListIsLeftOutOfTheNextBackup() throws Exception {
		// This list mode makes add_to_blacklist fill the black list.
		ApplicationPreferences.putString("what-messages-add-to-the-list", "black-list");
		open("Bank");
		menu(main, R.id.add_to_blacklist);
		accept(false);
		assertEquals(main.getString(R.string.added_to_blacklist), ShadowToast.getTextOfLatestToast());

		Device.addMessage("Bank", IN, System.currentTimeMillis(), "Offer");
		Device.addMessage("600000002", IN, System.currentTimeMillis(), "Hey");
		main.startService(new Intent(main, MessagesBackupService.class));
		Device.runStartedIntentService(MessagesBackupService.class);
		// Entries read address/type/text, newest first. The new "Offer" from the black-listed Bank
		// is missing. "Your card", stored before the black-listing, stays.
		assertEquals("600000002/1/Hey 600000001/2/Hi there 600000001/1/Hello Bank/1/Your card", storedMessages());
	}
}
