/*
 * Builds each long-running service of the app under Robolectric and checks that creating it is
 * enough to post a foreground notification whose channel already exists in the notification
 * manager.
 */
package com.briravex.telephonydatabackup;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;

import com.briravex.telephonydatabackup.calls.CallsLogBackupService;
import com.briravex.telephonydatabackup.messages.MessagesBackupService;
import com.briravex.telephonydatabackup.messages.SendedMessagesDatabaseObserverService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServicesTest {
	/**
	 * Started with startForegroundService, each service must go to the foreground with a
	 * notification on a channel the app created, or the host stops it.
	 */
	@Test
	public void eachServiceGoesToTheForegroundOnAChannelMainCreated() {
		HostProviders.register();
		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		// Adding a service to this list is all it takes to cover it; the loop runs the same two
		// checks on every entry and names the failing class in the assertion message.
		List<Class<? extends Service>> services = Arrays.asList(CallsLogBackupService.class, MessagesBackupService.class, SendedMessagesDatabaseObserverService.class,
			BackupAppDataService.class, AutomaticExportCallsAndMessagesToExcelService.class);
		for (Class<? extends Service> type : services) {
			// Only create() runs, never onStartCommand, so the foreground call must happen during
			// creation for getLastForegroundNotification to return a notification.
			Notification notification = shadowOf(Robolectric.buildService(type).create().get()).getLastForegroundNotification();
			assertNotNull(type.getName(), notification);
			assertNotNull(type.getName(), manager.getNotificationChannel(notification.getChannelId()));
		}
	}
}
