/*
 * Checks the automatic app data backup from the setting's side to the alarm's side. The test turns
 * the setting on and checks the first alarm. It then fires each alarm and runs the service it
 * starts, and checks the backup file and the next delay. A run with no change since the last
 * backup must leave the file as it was, and turning the setting off must leave no alarm scheduled.
 */
package com.briravex.telephonydatabackup;

import android.app.AlarmManager;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupAppDataServiceTest {
	/**
	 * 12 × 3,600,000 = 43,200,000 ms, which fits in an int, so the product doesn't overflow before
	 * it widens to long.
	 */
	private static final long TWELVE_HOURS = 12 * 3600000;

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

	/**
	 * The host's part: the alarm's broadcast goes out when its time comes, and the service it
	 * started runs until it stops itself.
	 */
	private void fireTheAlarmAndRunTheService() throws Exception {
		// Device.fireNextAlarm takes the alarm off the schedule and returns the service intent it
		// started, so each call consumes exactly one alarm.
		Device.runUntilStopped(BackupAppDataService.class, Device.fireNextAlarm());
	}

	@Test
	public void alarmBacksUpTheDataWhenItChangedAndSchedulesTheNextRun() throws Exception {
		// Behind the pro check: what turning the setting on does once the check allows it
		ApplicationPreferences.putBoolean("automatic-app-data-backup", true);
		BackupAppDataService.onSettingsChanged(app);
		// The first run is due 15 minutes (900,000 ms) after the setting goes on, within a second.
		assertEquals(15 * 60000, Device.nextAlarmDelay(), 1000);
		File backup = ApplicationPreferences.LocalBackup.getEligible();

		Device.storeCall("600111222", 1, System.currentTimeMillis(), 30);
		fireTheAlarmAndRunTheService();
		try (ZipFile zip = new ZipFile(backup)) {
			assertNotNull(zip.getEntry("files/preferences.xml"));
			assertNotNull(zip.getEntry("databases/application.db"));
		}
		assertEquals(TWELVE_HOURS, Device.nextAlarmDelay(), 60000);

		// Nothing changed since: no new backup
		long made = backup.lastModified();
		// Leaves a gap between the two runs, so a second write of the file would show as a
		// different modified time.
		Thread.sleep(10);
		fireTheAlarmAndRunTheService();
		assertEquals(made, backup.lastModified());
		assertEquals(TWELVE_HOURS, Device.nextAlarmDelay(), 60000);

		Device.storeCall("600111222", 1, System.currentTimeMillis(), 30);
		fireTheAlarmAndRunTheService();
		assertTrue(backup.lastModified() > made);

		ApplicationPreferences.putBoolean("automatic-app-data-backup", false);
		BackupAppDataService.onSettingsChanged(app);
		// Turning the setting off must cancel the pending alarm and not just skip the next run.
		assertNull(alarms.peekNextScheduledAlarm());
	}
}
