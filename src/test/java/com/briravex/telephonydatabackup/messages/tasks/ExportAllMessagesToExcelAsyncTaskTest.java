/*
 * Checks that two Excel exports into the same workbook, whose time ranges share a boundary
 * message, write that message only once. Three messages are written straight to the app database.
 * Two export tasks then run one after the other into one file, and the body column of the
 * "Messages" sheet is read back with jxl.
 */
package com.briravex.telephonydatabackup.messages.tasks;

import android.app.Application;
import android.provider.Telephony;

import com.briravex.telephonydatabackup.ApplicationDatabaseDriver;
import com.briravex.telephonydatabackup.Device;
import com.briravex.telephonydatabackup.HostProviders;
import com.briravex.utilities.AsyncTaskUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import jxl.Sheet;
import jxl.Workbook;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ExportAllMessagesToExcelAsyncTaskTest {
	@Test
	public void anExportIntoAWorkbookThatHoldsItsFirstMessageDoesNotRepeatIt() throws Exception {
		HostProviders.register();
		Application app = RuntimeEnvironment.getApplication();
		// Messages past the half second, which the workbook rounds up when it is read again
		long now = System.currentTimeMillis() / 1000 * 1000 + 700;
		ApplicationDatabaseDriver driver = new ApplicationDatabaseDriver(app);
		ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase database = driver.open(true);
		// One message per second: received at now-3000, sent at now-2000 and sent at now-1000.
		driver.Messages.add(database, "600000041", Telephony.Sms.MESSAGE_TYPE_INBOX, now - 3000, now - 4000, null, "one");
		driver.Messages.add(database, "600000042", Telephony.Sms.MESSAGE_TYPE_SENT, now - 2000, 0, null, "two");
		driver.Messages.add(database, "600000043", Telephony.Sms.MESSAGE_TYPE_SENT, now - 1000, 0, null, "three");
		driver.close(database);
		// Two exports into one workbook whose ranges meet at a message, as back-to-back periods do
		final boolean[] done = new boolean[2];
		File file = new File(app.getFilesDir(), "messages.xls");
		// The first range ends at the time of "two" and the second starts there, so "two" falls in
		// both.
		AsyncTaskUtilities.execute(new ExportAllMessagesToExcelAsyncTask(app, file, 0, now - 2000) {
			@Override protected void onPostExecute() { done[0] = true; }
		});
		// Waiting for the first export before starting the second keeps the two from writing the
		// file at once.
		Device.runUntil(() -> done[0]);
		AsyncTaskUtilities.execute(new ExportAllMessagesToExcelAsyncTask(app, file, now - 2000, now) {
			@Override protected void onPostExecute() { done[1] = true; }
		});
		Device.runUntil(() -> done[1]);

		Workbook workbook = Workbook.getWorkbook(file);
		Sheet sheet = workbook.getSheet("Messages");
		StringBuilder bodies = new StringBuilder();
		// Row 0 is skipped, so only message rows are read; column 6 holds the body.
		for (int i = 1; i < sheet.getRows(); i++) bodies.append(sheet.getCell(6, i).getContents()).append(' ');
		workbook.close();
		// "two" appears once, although it ends one range and starts the next.
		assertEquals("one two three ", bodies.toString());
	}
}
