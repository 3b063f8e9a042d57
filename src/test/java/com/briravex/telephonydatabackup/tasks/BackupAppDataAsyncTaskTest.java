/*
 * Covers the local backup archive, its restore, and the move of the backup folder on upgrade.
 * backUp runs BackupAppDataAsyncTask in BACKUP_DATA mode into the eligible backup file and waits
 * for its result. A restore is started through MainPreferencesFragment.onBackupSelected and
 * confirmed in its dialog. numbers reads the exception numbers back from the app database to check
 * what a restore left behind.
 */
package com.briravex.telephonydatabackup.tasks;

import android.app.AlertDialog;
import android.database.Cursor;

import com.briravex.telephonydatabackup.ApplicationDatabaseDriver;
import com.briravex.telephonydatabackup.ApplicationPreferences;
import com.briravex.telephonydatabackup.Device;
import com.briravex.telephonydatabackup.HostProviders;
import com.briravex.telephonydatabackup.MainPreferencesFragment;
import com.briravex.telephonydatabackup.NumberExceptionsManagementFragment;
import com.briravex.telephonydatabackup.PreferencesActivity;
import com.briravex.telephonydatabackup.R;
import com.briravex.utilities.AsyncTaskUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BackupAppDataAsyncTaskTest {
	private static String numbers() {
		ApplicationDatabaseDriver driver = new ApplicationDatabaseDriver(RuntimeEnvironment.getApplication());
		ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase database = driver.open(false);
		StringBuilder numbers = new StringBuilder();
		// Reads with the 0x30f filter and collects column 1 of each row, separated by spaces; the
		// database is closed even if reading fails.
		try (Cursor c = driver.ExceptionNumbers.get(database, 0x30f)) {
			while (c.moveToNext()) numbers.append(c.getString(1)).append(' ');
		} finally {
			driver.close(database);
		}
		return numbers.toString();
	}

	private static boolean backUp(PreferencesActivity activity) throws Exception {
		// The target is ApplicationPreferences.LocalBackup.getEligible(), the same file the tests
		// later open and restore from.
		BackupAppDataAsyncTask task = new BackupAppDataAsyncTask(activity, ApplicationPreferences.LocalBackup.getEligible(), BackupAppDataAsyncTask.BACKUP_DATA);
		AsyncTaskUtilities.execute(task);
		// get blocks until the task finishes and returns its Boolean result.
		return task.get();
	}

	@Test
	public void aRestoreBringsBackThePreferencesAndTheDatabaseOfTheBackup() throws Exception {
		HostProviders.register();
		final PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		// Stored before the backup, so "600" must survive the restore.
		NumberExceptionsManagementFragment.addNumber(activity, "600", 2, 15, null);
		ApplicationPreferences.putString("first-active-tab", "messages");
		assertTrue(backUp(activity));
		List<String> entries = new ArrayList<String>();
		try (ZipFile zip = new ZipFile(ApplicationPreferences.LocalBackup.getEligible())) {
			zip.stream().forEach(entry -> entries.add(entry.getName()));
		}
		Collections.sort(entries);
		// Sorted so the check does not depend on entry order; the archive holds exactly the
		// database and the preferences file.
		assertEquals("[databases/application.db, files/preferences.xml]", entries.toString());

		// Both changes come after the backup, so the restore has to undo them.
		ApplicationPreferences.putString("first-active-tab", "calls-log");
		NumberExceptionsManagementFragment.addNumber(activity, "700", 2, 15, null);
		((MainPreferencesFragment) activity.getCurrentFragment()).onBackupSelected(ApplicationPreferences.LocalBackup.getEligible());
		// The restore only starts once its dialog is confirmed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The end of the restore is signalled by its toast.
		Device.runUntil(() -> activity.getString(R.string.restore_done).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("messages", ApplicationPreferences.getString("first-active-tab", null));
		// "700", added after the backup, is gone.
		assertEquals("600 ", numbers());
	}

	@Test
	public void aRestoreThatEndsAfterTheScreenIsLeftStillSaysSo() throws Exception {
		HostProviders.register();
		ActivityController<PreferencesActivity> controller = Robolectric.buildActivity(PreferencesActivity.class).setup();
		final PreferencesActivity activity = controller.get();
		assertTrue(backUp(activity));
		Device.idle();
		// The restore waits in the background until the settings screen is left
		PausedExecutorService background = new PausedExecutorService();
		// From here on, AsyncTask work queues on this executor and runs only at runAll, so the
		// restore is held back until the screen is gone.
		ShadowPausedAsyncTask.overrideExecutor(background);
		((MainPreferencesFragment) activity.getCurrentFragment()).onBackupSelected(ApplicationPreferences.LocalBackup.getEligible());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
		// The activity is destroyed while the restore is still queued.
		controller.pause().stop().destroy();
		background.runAll();
		Device.idle();
		// The done toast still appears, although its activity was destroyed.
		assertEquals(activity.getString(R.string.restore_done), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anUpgradeFromBefore43TakesTheBackupAlongToTheNewFolder() throws Exception {
		// Sets up the earlier layout: a folder under external files set as the backups folder,
		// holding an empty backup file.
		File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "earlier");
		assertTrue(folder.mkdirs());
		ApplicationPreferences.putString(ApplicationPreferences.LOCAL_BACKUPS_FOLDER_KEY, folder.getPath());
		File backup = ApplicationPreferences.LocalBackup.getEligible();
		assertTrue(backup.createNewFile());
		// commit writes at once, so initialize sees version 4.2.
		ApplicationPreferences.getPreferences().edit().putFloat("version", 4.2f).commit();
		ApplicationPreferences.initialize(RuntimeEnvironment.getApplication());
		// After initialize the folder setting points elsewhere, a last backup is found, and the
		// old file is gone, so the backup was taken to the new folder.
		assertNotEquals(folder.getPath(), ApplicationPreferences.getString(ApplicationPreferences.LOCAL_BACKUPS_FOLDER_KEY, null));
		assertNotNull(ApplicationPreferences.LocalBackup.getLastBackup());
		assertFalse(backup.exists());
	}
}
