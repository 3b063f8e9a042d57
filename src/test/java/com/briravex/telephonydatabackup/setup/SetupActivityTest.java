package com.briravex.telephonydatabackup.setup;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.CallLog;
import android.provider.Telephony;
import android.widget.Switch;

import com.briravex.telephonydatabackup.Device;
import com.briravex.telephonydatabackup.HostProviders;
import com.briravex.telephonydatabackup.MainActivity;
import com.briravex.telephonydatabackup.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
	@Before
	public void setUp() {
		HostProviders.register();
	}

	@Test
	public void importCopiesTheDeviceDataAndEndsOnTheCallsList() throws Exception {
		long now = System.currentTimeMillis();
		Device.addCall("600111222", CallLog.Calls.INCOMING_TYPE, now - 3600000, 65);
		Device.addCall("600333444", CallLog.Calls.OUTGOING_TYPE, now - 7200000, 12);
		Device.addMessage("600555666", Telephony.Sms.MESSAGE_TYPE_INBOX, now - 1800000, "Hello");

		final SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		ShadowActivity.PermissionsRequest request = shadowOf(setup).getLastRequestedPermission();
		assertNotNull(request);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		int[] granted = new int[request.requestedPermissions.length];
		setup.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);

		setup.findViewById(R.id.import_data).performClick();
		Device.idle();
		assertTrue(((Switch) setup.findViewById(R.id.backup_phone_calls)).isChecked());
		setup.findViewById(R.id.next_button).performClick();
		Device.idle();
		assertTrue(((Switch) setup.findViewById(R.id.backup_text_messages)).isChecked());
		setup.findViewById(R.id.next_button).performClick();

		Device.runUntil(() -> setup.isFinishing());
		Intent next = shadowOf(setup).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(setup.isFinishing());

		final Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		Device.runUntil(() -> Device.texts(main.findViewById(R.id.list)).contains("600111222"));
		assertTrue(Device.texts(main.findViewById(R.id.list)).contains("600333444"));
	}
}
