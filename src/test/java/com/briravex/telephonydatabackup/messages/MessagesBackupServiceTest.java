/*
 * Drives the message backup service through Robolectric in three ways: a received-SMS broadcast,
 * the sent-messages observer service running on the fly, and a direct start under a white list.
 * Each test puts messages on the fake device with Device.addMessage and runs the started intent
 * service by hand. It then compares Device.storedMessages, which joins address, SMS type and body
 * with slashes, lists the newest first and separates entries with spaces.
 */
package com.briravex.telephonydatabackup.messages;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;

import com.briravex.telephonydatabackup.ApplicationPreferences;
import com.briravex.telephonydatabackup.Device;
import com.briravex.telephonydatabackup.HostProviders;
import com.briravex.telephonydatabackup.NumberExceptionsManagementFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;


import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagesBackupServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Runs before each test, ahead of any Device call that adds or reads data.
		HostProviders.register();
	}

	@Test
	public void aReceivedSmsIsStoredByTheServiceTheReceiverStarts() {
		Device.addMessage("600000001", Telephony.Sms.MESSAGE_TYPE_INBOX, System.currentTimeMillis(), "Hello");
		// Only the broadcast is sent, and the receiver is relied on to start
		// MessagesBackupService; idling first lets the broadcast be delivered before the started
		// service is run.
		app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
		Device.idle();
		Device.runStartedIntentService(MessagesBackupService.class);
		// Type 1 is MESSAGE_TYPE_INBOX, so the stored entry reads address/1/body.
		assertEquals("600000001/1/Hello", Device.storedMessages());
	}

	@Test
	public void aSentSmsIsStoredOnTheFlyWhileTheObserverRuns() {
		ApplicationPreferences.putBoolean("backup-sent-messages-on-the-fly", true);
		// With the on-the-fly preference set, setServiceState requests the observer service; it is
		// then taken from the started services and created and started by hand, because
		// Robolectric does not run started services itself.
		SendedMessagesDatabaseObserverService.setServiceState(app);
		Intent observer = shadowOf(app).getNextStartedService();
		Robolectric.buildService(SendedMessagesDatabaseObserverService.class, observer).create().startCommand(0, 1);

		Device.addMessage("600000002", Telephony.Sms.MESSAGE_TYPE_SENT, System.currentTimeMillis(), "On my way");
		// Moves the main looper's clock six seconds ahead so main-looper work due in that time
		// runs before the backup service runs; storage is only checked after that.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		Device.runStartedIntentService(MessagesBackupService.class);
		assertEquals("600000002/2/On my way", Device.storedMessages());
	}

	@Test
	public void theBackupKeepsToTheWhiteListAndItsReceivedAndSentFlags() {
		long now = System.currentTimeMillis();
		ApplicationPreferences.putString("what-messages-add-to-the-list", "white-list");
		// The expected result shows that 0x300 admits both directions, 0x100 only received and
		// 0x200 only sent, and that "61" and "99" admit 610000000 and 630000099, so an entry need
		// not equal the whole number.
		NumberExceptionsManagementFragment.addNumber(app, "600000001", 2, 0x300, null);
		NumberExceptionsManagementFragment.addNumber(app, "61", 3, 0x100, null);
		NumberExceptionsManagementFragment.addNumber(app, "99", 4, 0x200, null);
		Device.addMessage("600000001", Telephony.Sms.MESSAGE_TYPE_INBOX, now + 1000, "a");
		Device.addMessage("600000001", Telephony.Sms.MESSAGE_TYPE_SENT, now + 2000, "b");
		Device.addMessage("610000000", Telephony.Sms.MESSAGE_TYPE_INBOX, now + 3000, "c");
		Device.addMessage("610000000", Telephony.Sms.MESSAGE_TYPE_SENT, now + 4000, "d");
		Device.addMessage("630000099", Telephony.Sms.MESSAGE_TYPE_INBOX, now + 5000, "e");
		Device.addMessage("630000099", Telephony.Sms.MESSAGE_TYPE_SENT, now + 6000, "f");
		// No entry covers 640000000, so the white list keeps "g" out.
		Device.addMessage("640000000", Telephony.Sms.MESSAGE_TYPE_INBOX, now + 7000, "g");

		app.startService(new Intent(app, MessagesBackupService.class));
		Device.runStartedIntentService(MessagesBackupService.class);
		// Newest first: f (sent, under 99), c (received, under 61), then b and a under the 0x300
		// entry; d and e are dropped by their entries' flags.
		assertEquals("630000099/2/f 610000000/1/c 600000001/2/b 600000001/1/a", Device.storedMessages());
	}
}
