/*
 * Checks that when an observer cancels another due alarm while alarms are being delivered, the
 * cancelled alarm is skipped and the rest still fire.
 */
package com.briravex.utilities;

import android.content.Context;

import com.briravex.telephonydatabackup.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EnhancedAlarmsReceiverTest {
	@Test
	public void anObserverThatCancelsAnotherDueAlarmLeavesTheRestToFire() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		final List<String> fired = new ArrayList<String>();
		// Records each action; on "c" it cancels "a", which is still due at that point.
		EnhancedAlarmsReceiver.EnhancedAlarmObserver observer = (action, data) -> {
			fired.add(action);
			if (action.equals("c")) EnhancedAlarmsReceiver.cancel(context, "a");
		};
		EnhancedAlarmsReceiver.addObserver(observer, new String[] { "a", "b", "c" });
		// All three use the same 1000 value, so a single firing finds all of them due.
		for (String action : new String[] { "a", "b", "c" }) EnhancedAlarmsReceiver.schedule(context, action, null, 1000);
		Device.fireNextAlarm();
		// Removed so the observer does not outlive this test.
		EnhancedAlarmsReceiver.removeObserver(observer);
		// The due alarms go off from the last queued one back
		assertEquals(Arrays.asList("c", "b"), fired);
	}
}
