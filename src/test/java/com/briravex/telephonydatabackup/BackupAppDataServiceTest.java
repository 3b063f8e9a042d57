package com.briravex.telephonydatabackup;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.time.Duration;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupAppDataServiceTest {
	private static final long TWELVE_HOURS = 12 * 3600000;

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

	private long nextAlarmDelay() { return alarms.peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime(); }

	/**
	 * The host's part: the alarm's broadcast goes out when its time comes, and the service it
	 * started runs until it stops itself.
	 */
	private void fireTheAlarmAndRunTheService() throws Exception {
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(alarm.triggerAtTime - SystemClock.elapsedRealtime()));
		alarm.operation.send();
		Device.idle();
		Intent intent = shadowOf(app).getNextStartedService();
		ServiceController<BackupAppDataService> service = Robolectric.buildService(BackupAppDataService.class, intent).create().startCommand(0, 1);
		Device.runUntil(() -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
	}

	private void addCall() {
		ApplicationDatabaseDriver driver = new ApplicationDatabaseDriver(app);
		ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase db = driver.open(true);
		driver.CallsLog.add(db, "600111222", 1, System.currentTimeMillis(), 30);
		driver.close(db);
	}

	@Test
	public void alarmBacksUpTheDataWhenItChangedAndSchedulesTheNextRun() throws Exception {
		// Behind the pro check: what turning the setting on does once the check allows it
		ApplicationPreferences.putBoolean("automatic-app-data-backup", true);
		BackupAppDataService.onSettingsChanged(app);
		assertEquals(15 * 60000, nextAlarmDelay(), 1000);
		File backup = ApplicationPreferences.LocalBackup.getEligible();

		addCall();
		fireTheAlarmAndRunTheService();
		try (ZipFile zip = new ZipFile(backup)) {
			assertNotNull(zip.getEntry("files/preferences.xml"));
			assertNotNull(zip.getEntry("databases/application.db"));
		}
		assertEquals(TWELVE_HOURS, nextAlarmDelay(), 60000);

		// Nothing changed since: no new backup
		long made = backup.lastModified();
		Thread.sleep(10);
		fireTheAlarmAndRunTheService();
		assertEquals(made, backup.lastModified());
		assertEquals(TWELVE_HOURS, nextAlarmDelay(), 60000);

		addCall();
		fireTheAlarmAndRunTheService();
		assertTrue(backup.lastModified() > made);

		ApplicationPreferences.putBoolean("automatic-app-data-backup", false);
		BackupAppDataService.onSettingsChanged(app);
		assertNull(alarms.peekNextScheduledAlarm());
	}
}
