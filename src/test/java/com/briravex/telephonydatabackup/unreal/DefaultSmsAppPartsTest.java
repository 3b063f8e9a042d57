/*
 * Checks the components that let the app act as the default SMS app: the compose activity that
 * answers smsto addresses, and the SMS and MMS delivery receivers. Resolution goes through the
 * package manager, so the manifest declarations are tested as well as the classes.
 */
package com.briravex.telephonydatabackup.unreal;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Telephony;

import com.briravex.telephonydatabackup.Device;
import com.briravex.telephonydatabackup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DefaultSmsAppPartsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Asserts that exactly one receiver matches, so a duplicate declaration also fails the test.
	 */
	private String receiverOf(Intent intent) {
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
		assertEquals(1, receivers.size());
		return receivers.get(0).activityInfo.name;
	}

	@Test
	public void composingToAnSmstoAddressShowsTheNotice() {
		// Restricted to this package so only the app's own activity can resolve the intent.
		Intent compose = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:600000001")).setPackage(app.getPackageName());
		assertEquals(ComposeSmsActivity.class.getName(), app.getPackageManager().resolveActivity(compose, 0).activityInfo.name);
		Robolectric.buildActivity(ComposeSmsActivity.class, compose).setup();
		// The notice text must appear in the dialog shown on create.
		assertTrue(Device.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains(app.getString(R.string.this_app_dont_includes_real_messenger_functions_advertisement)));
	}

	@Test
	public void theSmsAndMmsDeliveriesReachTheirReceivers() {
		assertEquals(SmsReceiver.class.getName(), receiverOf(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)));
		// The MMS delivery matches only with the MMS MIME type set.
		assertEquals(MmsReceiver.class.getName(), receiverOf(new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).setType("application/vnd.wap.mms-message")));
		app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION));
		Device.idle();
		// One log entry under SmsReceiver's simple name shows that the broadcast reached it once.
		assertEquals(1, ShadowLog.getLogsForTag(SmsReceiver.class.getSimpleName()).size());
	}
}
