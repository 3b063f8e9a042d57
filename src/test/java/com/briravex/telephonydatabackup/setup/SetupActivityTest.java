/*
 * Runs the first-launch setup: permissions are granted, both backups are switched on, and the
 * device's calls and messages are copied before setup hands over to MainActivity. importBoth
 * drives the pages up to the point where copying begins. One test follows the handover to the
 * calls list. The other recreates the activity mid-copy, then leaves and returns to the last page
 * to check that the copy runs only once.
 */
package com.briravex.telephonydatabackup.setup;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import org.robolectric.android.controller.ActivityController;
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

	/**
	 * Starts setup, grants its permissions and answers yes to both backups, which starts the
	 * copying.
	 */
	private static ActivityController<SetupActivity> importBoth() {
		ActivityController<SetupActivity> controller = Robolectric.buildActivity(SetupActivity.class).setup();
		SetupActivity setup = controller.get();
		// Setup asks for permissions when it is created, so a request must be pending here.
		ShadowActivity.PermissionsRequest request = shadowOf(setup).getLastRequestedPermission();
		assertNotNull(request);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		// Every entry is 0, which is PackageManager.PERMISSION_GRANTED, so the result reports all
		// requested permissions granted, matching the grant made on the application just before.
		int[] granted = new int[request.requestedPermissions.length];
		setup.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);

		// Each page is checked after idling, and its backup switch must already be on before
		// moving to the next page.
		setup.findViewById(R.id.import_data).performClick();
		Device.idle();
		assertTrue(((Switch) setup.findViewById(R.id.backup_phone_calls)).isChecked());
		setup.findViewById(R.id.next_button).performClick();
		Device.idle();
		assertTrue(((Switch) setup.findViewById(R.id.backup_text_messages)).isChecked());
		setup.findViewById(R.id.next_button).performClick();
		return controller;
	}

	@Test
	public void importCopiesTheDeviceDataAndEndsOnTheCallsList() throws Exception {
		long now = System.currentTimeMillis();
		Device.addCall("600111222", CallLog.Calls.INCOMING_TYPE, now - 3600000, 65);
		Device.addCall("600333444", CallLog.Calls.OUTGOING_TYPE, now - 7200000, 12);
		Device.addMessage("600555666", Telephony.Sms.MESSAGE_TYPE_INBOX, now - 1800000, "Hello");

		final SetupActivity setup = importBoth().get();
		// Setup finishes itself once the copy is done; only then is the next activity known.
		Device.runUntil(() -> setup.isFinishing());
		Intent next = shadowOf(setup).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(setup.isFinishing());

		// The started intent is reused so MainActivity opens as setup asked; both copied numbers
		// must then appear in its list.
		final Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		Device.runUntil(() -> Device.texts(main.findViewById(R.id.list)).contains("600111222"));
		assertTrue(Device.texts(main.findViewById(R.id.list)).contains("600333444"));
	}

	@Test
	public void rotatingWhileCopyingAndComingBackToTheLastPageGoOnWhereSetupWas() throws Exception {
		Device.addCall("600111222", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - 3600000, 65);
		final ActivityController<SetupActivity> controller = importBoth();
		// The copying began before the rotation and reports to the new instance
		controller.recreate();
		// Waits until the recreated instance shows FinishingFragment in the content area.
		Device.runUntil(() -> controller.get().getFragmentManager().findFragmentById(android.R.id.content) instanceof FinishingFragment);
		// Left on the last page and come back to: the data isn't copied again
		controller.pause().saveInstanceState(new Bundle()).stop().restart().resume();
		// The same fragment class is still shown after the stop and restart.
		assertEquals(FinishingFragment.class, controller.get().getFragmentManager().findFragmentById(android.R.id.content).getClass());
		Device.runUntil(() -> controller.get().isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		// Exactly one stored call, type 1 (incoming) with 65, shows the copy was not repeated.
		assertEquals("600111222/1/65", Device.storedCalls());
	}
}
