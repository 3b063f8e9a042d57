/*
 * Checks that a boot, or an update of the app, sets the alarm of each scheduled job. The test
 * broadcasts the system event and starts or stops the observer of sent messages as the setting
 * asks. It then fires the alarms one by one and names each by its service class and action. The
 * messages job is also run once, to check that it backs up and schedules itself again.
 */
package com.briravex.telephonydatabackup;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.provider.Telephony;

import com.briravex.telephonydatabackup.messages.MessagesBackupService;
import com.briravex.telephonydatabackup.messages.SendedMessagesDatabaseObserverService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootCompletedReceiverTest {
	/**
	 * Job keys in the form "class action", the form job() builds from a started intent, so one set
	 * can hold all three jobs.
	 */
	private static final String MESSAGES = MessagesBackupService.class.getName() + " " + MessagesBackupService.ACTION_BACKUP_MESSAGES;
	private static final String APP_DATA = BackupAppDataService.class.getName() + " " + BackupAppDataService.ACTION_BACKUP_APP_DATA;
	private static final String EXPORT = AutomaticExportCallsAndMessagesToExcelService.class.getName() + " " + AutomaticExportCallsAndMessagesToExcelService.ACTION_AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL;

	private Application app;
	private ShadowAlarmManager alarms;

	/**
	 * Turns on the app data backup and the Excel export, so that all three jobs get an alarm.
	 */
	@Before
	public void setUp() {
		HostProviders.register();
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf(app.getSystemService(AlarmManager.class));
		ApplicationPreferences.putBoolean("automatic-app-data-backup", true);
		ApplicationPreferences.putBoolean("automatic-export-calls-and-messages-to-excel", true);
	}

	private static String job(Intent intent) { return intent.getComponent().getClassName() + " " + intent.getAction(); }

	@Test
	public void bootSetsTheScheduleOfEachJobWhoseAlarmStartsItsService() throws Exception {
		ApplicationPreferences.putBoolean("backup-sent-messages-on-the-fly", true);
		Device.addMessage("600111222", Telephony.Sms.MESSAGE_TYPE_INBOX, System.currentTimeMillis(), "Hello");
		// With on-the-fly backup on, the boot must start the observer of sent messages as well as
		// set the alarms.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Device.idle();
		assertEquals(SendedMessagesDatabaseObserverService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		Set<String> started = new HashSet<>();
		Intent messages = null;
		// Exactly three alarms are expected, one per job. None may carry "force-backup-now", so
		// each is a normal scheduled run.
		for (int i = 0; i < 3; i++) {
			Intent intent = Device.fireNextAlarm();
			assertFalse(intent.getBooleanExtra("force-backup-now", false));
			if (job(intent).equals(MESSAGES)) messages = intent;
			started.add(job(intent));
		}
		assertEquals(new HashSet<>(Arrays.asList(MESSAGES, APP_DATA, EXPORT)), started);

		// The messages backup the alarm started copies the new message and comes back in two hours
		MessagesBackupService service = Robolectric.buildService(MessagesBackupService.class, messages).create().startCommand(0, 1).get();
		Device.runUntil(() -> shadowOf(service).isStoppedBySelf());
		ApplicationDatabaseDriver driver = new ApplicationDatabaseDriver(app);
		ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase db = driver.open(false);
		assertEquals(1, driver.Messages.count(db));
		driver.close(db);
		// After that run, the next messages alarm is due in two hours (7,200,000 ms), within a
		// second.
		assertEquals(2 * 3600000, Device.nextAlarmDelay(), 1000);
		// Clears the queue of started services, so the intent that fireNextAlarm returns is the
		// one this alarm started.
		shadowOf(app).clearStartedServices();
		assertEquals(MESSAGES, job(Device.fireNextAlarm()));
	}

	@Test
	public void updateOfTheAppSetsTheSchedulesAgain() {
		app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		Device.idle();
		// Sent messages aren't backed up on the fly by default: the update stops the observer
		assertEquals(SendedMessagesDatabaseObserverService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		Set<String> actions = new HashSet<>();
		// Reads the "action" string extra of the intent saved in each scheduled PendingIntent. The
		// set must hold the three job actions.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) actions.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("action"));
		assertEquals(new HashSet<>(Arrays.asList(MessagesBackupService.ACTION_BACKUP_MESSAGES, BackupAppDataService.ACTION_BACKUP_APP_DATA,
			AutomaticExportCallsAndMessagesToExcelService.ACTION_AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL)), actions);
	}
}
