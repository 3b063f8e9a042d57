/*
 * Writes every call in the application database whose start time lies between two bounds into the
 * calls log sheet of an Excel file. Bounds are inclusive and in milliseconds. The sheet is created
 * with headers when it is missing. Opening the existing file, writing rows, the toast and the
 * change notification come from ExportCallsToExcelAbstractAsyncTask. Calls outside the range are
 * skipped, not counted as failures.
 */
package com.briravex.telephonydatabackup.calls.tasks;

import android.content.Context;
import android.database.Cursor;

import com.briravex.telephonydatabackup.ApplicationDatabaseDriver;
import com.briravex.telephonydatabackup.R;
import com.briravex.utilities.LogUtilities;

import java.io.File;

import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class ExportAllCallsToExcelAsyncTask extends ExportCallsToExcelAbstractAsyncTask {
	private final long iFrom, iTo;
	
	public ExportAllCallsToExcelAsyncTask(Context context, File file, long from, long to) {
		super(context, file);
		iFrom = from;
		iTo = to;
	}

	public ExportAllCallsToExcelAsyncTask(Context context, File file) {
		// The default range runs from 0 to the moment of construction, so a call that starts later
		// is skipped.
		this(context, file, 0, System.currentTimeMillis());
	}
	
	@Override
	protected boolean doInBackground() {
		try {
			WritableWorkbook cWorkbook = createExcelFile();
			if (cWorkbook != null) {
				boolean out = false;
				try {
					// An existing sheet is reused and new rows go after its last row. Headers are
					// written only for a new sheet, and that sheet is placed last.
					WritableSheet cSheet = cWorkbook.getSheet(getContext().getString(R.string.calls_log_sheet));
					if (cSheet == null) {
						cSheet = cWorkbook.createSheet(getContext().getString(R.string.calls_log_sheet), cWorkbook.getNumberOfSheets());
						if (!writeHeaders(cSheet)) throw new Exception("Can't create sheet headers");
					}
					ApplicationDatabaseDriver cDriver = new ApplicationDatabaseDriver(getContext());
					ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase cDatabase = cDriver.open(false);
					if (cDatabase != null) {
						try {
							Cursor cursor = cDriver.CallsLog.get(cDatabase);
							boolean aux = true;
							if (cursor != null) {
								try {
									// True only for the first row written, so only that row is
									// checked against the row already at the end of the sheet.
									boolean is_first = true;
									for (cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()) {
										long start_time = cursor.getLong(ApplicationDatabaseDriver.CALL_START_TIME_ORDER);
										// With from 1000 and to 5000, a call at 5000 is exported
										// and one at 5001 is skipped.
										if ((start_time >= iFrom) && (start_time <= iTo)) {
											aux &= writeRow(cSheet, cursor.getString(ApplicationDatabaseDriver.CALL_PHONE_NUMBER_ORDER), cursor.getInt(ApplicationDatabaseDriver.CALL_TYPE_ORDER), start_time, cursor.getLong(ApplicationDatabaseDriver.CALL_DURATION_ORDER), is_first);
											is_first = false;
										}
									}
								} catch (Exception e) {
									// The rows left are not exported
									aux = false;
									LogUtilities.show(this, e);
								} finally {
									cursor.close();
								}
							}
							// Also true when the cursor was null.
							out = aux;
						} catch (Exception e) {
							LogUtilities.show(this, e);
						} finally {
							cDriver.close(cDatabase);
						}
					}
				} catch (Exception e) {
					LogUtilities.show(this, e);
				} finally {
					// The workbook is written and closed even when the database step failed, and
					// close still runs if write throws. An exception from write reaches the outer
					// catch and gives false.
					try { cWorkbook.write(); } finally { cWorkbook.close(); }
				}
				// Stays false when the database could not be opened or the sheet setup threw.
				return(out);
			}
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		return(false);
	}
}
