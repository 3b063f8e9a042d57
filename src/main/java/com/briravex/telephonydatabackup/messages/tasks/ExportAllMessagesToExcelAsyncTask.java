/*
 * Writes stored messages whose date falls in a range into a messages sheet of a JExcel workbook,
 * using the base class's createExcelFile, writeHeaders and writeRow. An existing sheet of that
 * name is reused; otherwise one is appended and given headers. The workbook is written and closed
 * in a finally block on every path, and the result is true only if each row in range was written.
 */
package com.briravex.telephonydatabackup.messages.tasks;

import android.content.Context;
import android.database.Cursor;

import com.briravex.telephonydatabackup.ApplicationDatabaseDriver;
import com.briravex.telephonydatabackup.R;
import com.briravex.utilities.LogUtilities;

import java.io.File;

import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * Exports stored messages whose date lies in [from, to], both ends inclusive.
 */
public class ExportAllMessagesToExcelAsyncTask extends ExportMessagesToExcelAbstractAsyncTask {
	public static final int ERROR_NONE = 0;
	public static final int ERROR_CANT_UPDATE_DEVICE_MESSAGES_DATABASE = 1;
	public static final int ERROR_CANT_RESTORE_DEFAULT_SMS_APP = 2;
	
	private final long iFrom;
	private final long iTo;
	
	public ExportAllMessagesToExcelAsyncTask(Context context, File excel_file, long from, long to) {
		super(context, excel_file);
		iFrom = from;
		iTo = to;
	}

	public ExportAllMessagesToExcelAsyncTask(Context context, File excel_file) {
		// The default range runs from 0 to the moment of construction, so a message dated after
		// the task is built but before it runs is left out.
		this(context, excel_file, 0, System.currentTimeMillis());
	}
	
	@Override
	protected boolean doInBackground() {
		try {
			WritableWorkbook workbook = createExcelFile();
			if (workbook != null) try {
				WritableSheet sheet = workbook.getSheet(getContext().getString(R.string.messages_sheet));
				if (sheet == null) {
					// Using the current sheet count as the index appends the new sheet after the
					// existing ones.
					sheet = workbook.createSheet(getContext().getString(R.string.messages_sheet), workbook.getNumberOfSheets());
					// The throw lands in the outer catch, which logs it; the workbook is still
					// written and closed, and the method returns false.
					if (writeHeaders(sheet) == false) throw new Exception("Can't create sheet headers");
				}
				ApplicationDatabaseDriver driver = new ApplicationDatabaseDriver(getContext());
				ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase db = driver.open(false);
				if (db != null) try {
					Cursor c = driver.Messages.get(db);
					// Columns: 2 address, 3 type, 4 date, 5 date sent, 6 subject, 7 body
					if (c != null) try {
						boolean all_done = true, first_one = true;
						c.moveToFirst();
						while (c.isAfterLast() == false) {
							long date = c.getLong(ApplicationDatabaseDriver.MESSAGE_DATE_ORDER);
							// The filter uses the date (column 4) that the row shows: sent messages have no sent date.
							if ((date >= iFrom) && (date <= iTo)) {
								// The last argument is true only for the first row in range,
								// because first_one is cleared right after the first write.
								all_done &= writeRow(sheet, c.getString(ApplicationDatabaseDriver.MESSAGE_ADDRESS_ORDER), c.getInt(ApplicationDatabaseDriver.MESSAGE_TYPE_ORDER), c.getLong(ApplicationDatabaseDriver.MESSAGE_DATE_ORDER), c.getLong(ApplicationDatabaseDriver.MESSAGE_DATE_SENT_ORDER), c.getString(ApplicationDatabaseDriver.MESSAGE_SUBJECT_ORDER), c.getString(ApplicationDatabaseDriver.MESSAGE_BODY_ORDER), first_one);
								first_one = false;
							}
							c.moveToNext();
						}
						// Returning here runs the finally blocks in order: cursor close, database
						// close, then workbook write and close. With three rows in range and one
						// failed write the result is false; with none in range it is true and the
						// sheet holds only its headers.
						return all_done;
					} catch (Exception e) { LogUtilities.show(this, e); } finally { c.close(); }
				} catch (Exception e) { LogUtilities.show(this, e); } finally { driver.close(db); }
			} catch (Exception e) { LogUtilities.show(this, e); } finally { try { workbook.write(); } finally { workbook.close(); } }
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		// Reached when the workbook, database or cursor could not be had or an exception was
		// caught.
		return false;
	}
}
