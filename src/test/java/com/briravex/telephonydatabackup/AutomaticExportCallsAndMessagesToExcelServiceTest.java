/*
 * Robolectric tests of the automatic export service. Each test fills the app database through
 * ApplicationDatabaseDriver, sets the export preferences and starts the service with
 * AutomaticExportCallsAndMessagesToExcelService.run; Device then runs the started service until it
 * stops. Results are read back from the workbooks in the backups folder with jxl, from the saved
 * last-export time and from the next alarm. setUp opens the database, which each test closes
 * before starting the service, and turns the export on.
 */
package com.briravex.telephonydatabackup;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import jxl.Sheet;
import jxl.Workbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutomaticExportCallsAndMessagesToExcelServiceTest {
	/**
	 * Fixed lengths for placing records at hours of a day; the midnights themselves come from
	 * Calendar in midnight().
	 */
	private static final long HOUR = 3600000, DAY = 24 * HOUR;

	private final Application app = RuntimeEnvironment.getApplication();
	private File folder;
	private ApplicationDatabaseDriver driver;
	private ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase db;

	@Before
	public void setUp() {
		HostProviders.register();
		// The folder of the eligible local backup file is the one whose workbooks the tests count
		// and read.
		folder = ApplicationPreferences.LocalBackup.getEligible().getParentFile();
		driver = new ApplicationDatabaseDriver(app);
		db = driver.open(true);
		// Behind the pro check: the setting as turned on once the check allows it
		ApplicationPreferences.putBoolean("automatic-export-calls-and-messages-to-excel", true);
	}

	/**
	 * Midnight of the latest day, today or before, whose field holds the value (today's with no
	 * field).
	 */
	private static long midnight(int field, int value) {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		while ((field >= 0) && (day.get(field) != value)) day.add(Calendar.DAY_OF_MONTH, -1);
		return day.getTimeInMillis();
	}

	/**
	 * The host runs the service the app started until it stops itself.
	 */
	private void runStartedService() throws Exception {
		// getNextStartedService takes the intent recorded when run started the service.
		Device.runUntilStopped(AutomaticExportCallsAndMessagesToExcelService.class, shadowOf(app).getNextStartedService());
	}

	/**
	 * Each sheet's name and the numbers of its rows, sorted: "Calls log:2;Messages:".
	 */
	private static String exported(File file) throws Exception {
		StringBuilder text = new StringBuilder();
		for (Sheet sheet : Workbook.getWorkbook(file).getSheets()) {
			List<String> numbers = new ArrayList<>();
			// Row 0 is skipped; column 0 holds the number, which is the first value passed to add.
			for (int row = 1; row < sheet.getRows(); row++) numbers.add(sheet.getCell(0, row).getContents());
			Collections.sort(numbers);
			// Sheets keep their workbook order; only the numbers inside each sheet are sorted.
			text.append(text.length() == 0 ? "" : ";").append(sheet.getName()).append(':').append(String.join(",", numbers));
		}
		return text.toString();
	}

	/**
	 * list() is null while the folder doesn't exist yet, which counts as no workbooks.
	 */
	private int workbooks() { return (folder.list() == null) ? 0 : folder.list().length; }

	@Test
	public void exportWritesOneWorkbookPerDaySinceTheLastExportAndRemembersIt() throws Exception {
		// midnight(-1, 0) is today's midnight; start allows checking that the last-export time was
		// set during this run.
		long today = midnight(-1, 0), start = System.currentTimeMillis();
		driver.CallsLog.add(db, "1", 1, today - 2 * DAY + 6 * HOUR, 10);
		driver.CallsLog.add(db, "2", 2, today - 2 * DAY + 18 * HOUR, 20);
		driver.Messages.add(db, "3", 1, today - DAY + 9 * HOUR, today - DAY + 9 * HOUR - 1000, null, "Received");
		driver.Messages.add(db, "4", 2, today + 60000, 0, null, "Sent");
		driver.CallsLog.add(db, "5", 3, today + 120000, 0);
		driver.close(db);
		ApplicationPreferences.putString("automatic-export-calls-and-messages-to-excel-period", "daily");
		ApplicationPreferences.putBoolean("automatic-export-calls-and-messages-to-excel-same-file", true);
		// The last export was at noon two days ago, so call "1" at 06:00 that day counts as
		// exported and call "2" at 18:00 does not.
		ApplicationPreferences.putLong("last-automatic-export-calls-and-messages-to-excel", today - 2 * DAY + 12 * HOUR);

		// As after every backup of a call or a message
		AutomaticExportCallsAndMessagesToExcelService.run(app, false);
		runStartedService();
		// One workbook per day from the last export's day up to today; with the same-file setting,
		// each workbook holds both sheets.
		assertEquals(3, workbooks());
		assertEquals("Calls log:2;Messages:", exported(new File(folder, String.format(Locale.US, "Calls-Messages %tF.xls", today - 2 * DAY))));
		assertEquals("Calls log:;Messages:3", exported(new File(folder, String.format(Locale.US, "Calls-Messages %tF.xls", today - DAY))));
		assertEquals("Calls log:5;Messages:4", exported(new File(folder, String.format(Locale.US, "Calls-Messages %tF.xls", today))));
		assertTrue(ApplicationPreferences.getLong("last-automatic-export-calls-and-messages-to-excel", 0) >= start);
		// The next alarm is expected 12 hours ahead, give or take a minute.
		assertEquals(12 * HOUR, Device.nextAlarmDelay(), 60000);
	}

	@Test
	public void aPeriodWhoseExportFailsIsExportedAgainNextTime() throws Exception {
		long today = midnight(-1, 0);
		driver.close(db);
		ApplicationPreferences.putString("automatic-export-calls-and-messages-to-excel-period", "daily");
		// Calls only, so the workbook name starts with "Calls" instead of "Calls-Messages".
		ApplicationPreferences.putStrings("automatic-export-calls-and-messages-to-excel-data-types", Collections.singletonList("calls"));
		// The last export was at noon yesterday, which leaves the rest of yesterday and all of
		// today to export.
		ApplicationPreferences.putLong("last-automatic-export-calls-and-messages-to-excel", today - DAY + 12 * HOUR);
		// Today's workbook can't be written: a folder stands in its place
		assertTrue(new File(folder, String.format(Locale.US, "Calls %tF.xls", today)).mkdirs());
		AutomaticExportCallsAndMessagesToExcelService.run(app, false);
		runStartedService();
		// The saved time stops at today's midnight: yesterday's workbook was written and today's
		// failed, so the next run starts again from today.
		assertEquals(today, ApplicationPreferences.getLong("last-automatic-export-calls-and-messages-to-excel", 0));
	}

	@Test
	public void fullRangeRewritesTheWorkbookOfTheWholePeriod() throws Exception {
		// Each row holds the period setting's value, used as it stands, the Calendar field, and
		// the field value that marks the period's first day.
		Object[][] periods = { { "montly", Calendar.DAY_OF_MONTH, 1 }, { "weekly-starting-on-monday", Calendar.DAY_OF_WEEK, Calendar.MONDAY },
			{ "weekly-starting-on-sunday", Calendar.DAY_OF_WEEK, Calendar.SUNDAY } };
		for (Object[] period : periods) {
			long start = midnight((Integer) period[1], (Integer) period[2]);
			// Each period gets one call exactly at its start and one a millisecond before it.
			driver.CallsLog.add(db, period[0] + "-first", 1, start, 10);
			driver.CallsLog.add(db, period[0] + "-before", 1, start - 1, 10);
		}
		driver.close(db);
		ApplicationPreferences.putString("automatic-export-calls-and-messages-to-excel-range", "full");
		ApplicationPreferences.putStrings("automatic-export-calls-and-messages-to-excel-data-types", Collections.singletonList("calls"));
		for (Object[] period : periods) {
			long start = midnight((Integer) period[1], (Integer) period[2]);
			List<String> expected = new ArrayList<>();
			for (Object[] other : periods) {
				long first = midnight((Integer) other[1], (Integer) other[2]);
				// All periods' calls share one table, so a call made for another period is
				// expected whenever it is at or after this period's start.
				if (first >= start) expected.add(other[0] + "-first");
				if (first - 1 >= start) expected.add(other[0] + "-before");
			}
			Collections.sort(expected);
			// Each period starts from an empty folder and no saved last export.
			for (File file : folder.listFiles()) file.delete();
			ApplicationPreferences.putString("automatic-export-calls-and-messages-to-excel-period", (String) period[0]);
			ApplicationPreferences.removeKey("last-automatic-export-calls-and-messages-to-excel");
			// Two runs must still leave a single workbook, because the full range rewrites the
			// period's file instead of adding another one.
			for (int run = 0; run < 2; run++) {
				AutomaticExportCallsAndMessagesToExcelService.run(app, false);
				runStartedService();
			}
			assertEquals(1, workbooks());
			assertEquals(period[0].toString(), "Calls log:" + String.join(",", expected), exported(folder.listFiles()[0]));
		}
	}

	@Test
	public void onceTheRewardedTimeIsOverOnlyASettingsChangeExports() throws Exception {
		// A call made now, which an enabled export would write.
		driver.CallsLog.add(db, "1", 1, System.currentTimeMillis(), 10);
		driver.close(db);
		// Turned on during rewarded-ad time, which is over: the app is unpaid
		ApplicationPreferences.putBoolean("automatic-export-calls-and-messages-to-excel-enabled-during-pro-time-because-rewarded-ads", true);
		AutomaticExportCallsAndMessagesToExcelService.run(app, false);
		runStartedService();
		// While unpaid, nothing is exported, but the next run is still scheduled 12 hours ahead.
		assertEquals(0, workbooks());
		assertEquals(12 * HOUR, Device.nextAlarmDelay(), 60000);

		// run with true, as after a settings change, exports even though the rewarded time is
		// over.
		AutomaticExportCallsAndMessagesToExcelService.run(app, true);
		runStartedService();
		assertEquals(2, workbooks());
	}
}
