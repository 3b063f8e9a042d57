/*
 * Checks that two back-to-back exports into one workbook do not write a shared call twice. Three
 * calls are stored one second apart. The first task exports up to now - 2000 and the second
 * exports from now - 2000, so 600000032 sits on both ranges. After each export the test waits for
 * that export's toast, then reads the workbook's "Calls log" sheet with jxl and lists the numbers
 * in its first column.
 */
package com.briravex.telephonydatabackup.calls.tasks;

import android.app.Application;
import android.provider.CallLog;

import com.briravex.telephonydatabackup.ApplicationDatabaseDriver;
import com.briravex.telephonydatabackup.Device;
import com.briravex.telephonydatabackup.HostProviders;
import com.briravex.utilities.AsyncTaskUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import jxl.Sheet;
import jxl.Workbook;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ExportAllCallsToExcelAsyncTaskTest {
	@Test
	public void anExportIntoAWorkbookThatHoldsItsFirstCallDoesNotRepeatIt() throws Exception {
		HostProviders.register();
		Application app = RuntimeEnvironment.getApplication();
		// Calls past the half second, which the workbook rounds up when it is read again
		long now = System.currentTimeMillis() / 1000 * 1000 + 700;
		ApplicationDatabaseDriver driver = new ApplicationDatabaseDriver(app);
		ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase database = driver.open(true);
		driver.CallsLog.add(database, "600000031", CallLog.Calls.INCOMING_TYPE, now - 3000, 10);
		driver.CallsLog.add(database, "600000032", CallLog.Calls.OUTGOING_TYPE, now - 2000, 20);
		driver.CallsLog.add(database, "600000033", CallLog.Calls.OUTGOING_TYPE, now - 1000, 30);
		driver.close(database);
		// Two exports into one workbook whose ranges meet at a call, as back-to-back periods do
		File file = new File(app.getFilesDir(), "calls.xls");
		AsyncTaskUtilities.execute(new ExportAllCallsToExcelAsyncTask(app, file, 0, now - 2000));
		// Counting toasts makes the second export start only after the first one has written the
		// file.
		Device.runUntil(() -> ShadowToast.shownToastCount() == 1);
		AsyncTaskUtilities.execute(new ExportAllCallsToExcelAsyncTask(app, file, now - 2000, now));
		Device.runUntil(() -> ShadowToast.shownToastCount() == 2);

		Workbook workbook = Workbook.getWorkbook(file);
		Sheet sheet = workbook.getSheet("Calls log");
		StringBuilder numbers = new StringBuilder();
		// Row 0 is the header, so numbers are read from row 1 on.
		for (int i = 1; i < sheet.getRows(); i++) numbers.append(sheet.getCell(0, i).getContents()).append(' ');
		workbook.close();
		// 600000032, the call on the shared boundary, must appear once.
		assertEquals("600000031 600000032 600000033 ", numbers.toString());
	}
}
