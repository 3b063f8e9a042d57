/*
 * Writes every call in the given groups as a row of the call-log sheet of an Excel workbook, and
 * can also remove each exported call from the app database and from the device call log.
 * doInBackground gets the workbook from the base class and reuses or creates the sheet. It then
 * opens the app database and, for each call, runs the row write, the database removal and the
 * device deletion in that order, each only if the step before it succeeded. The workbook is
 * written and closed in a finally block however the export ends.
 */
package com.briravex.telephonydatabackup.calls.tasks;

import android.content.Context;

import com.briravex.telephonydatabackup.ApplicationDatabaseDriver;
import com.briravex.telephonydatabackup.R;
import com.briravex.telephonydatabackup.calls.CallLogGroup;
import com.briravex.telephonydatabackup.devicedrivers.DeviceCallsLogDatabaseDriver;
import com.briravex.utilities.LogUtilities;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class ExportCallsToExcelAsyncTask extends ExportCallsToExcelAbstractAsyncTask {
	private final List<CallLogGroup> iCallsLog;
	private final boolean iAlsoDeleteFromDatabase, iAlsoDeleteFromDeviceCallsLog;

	public ExportCallsToExcelAsyncTask(Context context, File file, List<CallLogGroup> calls_log, boolean also_delete_from_database, boolean also_delete_from_device_calls_log) {
		super(context, file);
		iCallsLog = calls_log;
		iAlsoDeleteFromDatabase = also_delete_from_database;
		iAlsoDeleteFromDeviceCallsLog = also_delete_from_device_calls_log;
	}

	/**
	 * Arrays.asList gives a fixed-size list view backed by the array, so both constructors share
	 * one path.
	 */
	public ExportCallsToExcelAsyncTask(Context context, File file, CallLogGroup[] calls_log, boolean also_delete_from_database, boolean also_delete_from_device_calls_log) {
		this(context, file, Arrays.asList(calls_log), also_delete_from_database, also_delete_from_device_calls_log);
	}

	@Override
	protected boolean doInBackground() {
		try {
			WritableWorkbook workbook = createExcelFile();
			if (workbook != null) {
				try {
					WritableSheet sheet = workbook.getSheet(getContext().getString(R.string.calls_log_sheet));
					if (sheet == null) { 
						// A new sheet is appended after any existing ones, at index
						// getNumberOfSheets().
						sheet = workbook.createSheet(getContext().getString(R.string.calls_log_sheet), workbook.getNumberOfSheets());
						// Headers are written only for a freshly created sheet, so appending to an
						// existing file does not repeat them.
						if (writeHeaders(sheet) == false) throw new Exception("Can't create sheet headers");
					}
					boolean result = false;
					ApplicationDatabaseDriver driver = new ApplicationDatabaseDriver(getContext());
					ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase database = driver.open(true);
					if (database != null) {
						try {
							result = true;
							for (CallLogGroup group : iCallsLog) {
								// The first row of every group is flagged separately
								boolean first = true;
								// The update clause clears first after each pass, so a group of
								// three calls is written with first = true, false, false.
								for (int i = 0, n = group.size(); i < n; i++, first = false) {
									boolean call_done = writeRow(sheet, group.phoneNumber, group.get(i).type, group.get(i).startTime, group.get(i).duration, first);
									// Removal runs only after the row was written, so a call that
									// failed to export is never deleted.
									if ((call_done == true) && (iAlsoDeleteFromDatabase == true))
										call_done &= driver.CallsLog.remove(database, group.get(i).id);
									if ((call_done == true) && (iAlsoDeleteFromDeviceCallsLog == true))
										call_done &= DeviceCallsLogDatabaseDriver.delete(getContext(), group.phoneNumber, group.get(i).type, group.get(i).startTime, group.get(i).duration);
									// One failing call makes the whole result false, but the loop
									// still goes on to the remaining calls.
									result &= call_done;
								}
							}
						} catch(Exception exception) {
							LogUtilities.show(this, exception);
							result = false;
						}
						finally { driver.close(database); }
					}
					return result;
				} catch(Exception exception) { LogUtilities.show(this, exception); }
				finally {
					// The nested finally closes the workbook even if write throws, and this runs
					// before the return above takes effect.
					try { workbook.write(); } finally { workbook.close(); }
				}
			}
		} catch(Exception exception) { LogUtilities.show(this, exception); }
		return false;
	}
}
