/*
 * Base for the tasks that export calls to an Excel workbook through jxl. It opens or creates the
 * file, writes a header row, and writes call rows with the contact name and number label.
 * Subclasses implement the no-argument doInBackground using these helpers. The framework entry
 * point returns false without calling the subclass when no file was given, and otherwise times the
 * subclass run. onPostExecute runs the hook, shows a toast with the file path unless
 * iBypassToastMessage is set, and reports that the calls log database changed.
 */
package com.briravex.telephonydatabackup.calls.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.briravex.telephonydatabackup.ContactsDataCache;
import com.briravex.telephonydatabackup.R;
import com.briravex.telephonydatabackup.calls.CallLogCommon;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StringUtilities;

import java.io.File;
import java.util.Date;
import java.util.TimeZone;

import jxl.Cell;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.DateFormat;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public abstract class ExportCallsToExcelAbstractAsyncTask extends AsyncTask<Void, Void, Boolean> {
	/**
	 * Subclasses set this to true to skip the toast, while the hook and the change notification
	 * still run.
	 */
	protected boolean iBypassToastMessage = false;
	
	private final Context iContext;
	private final File iFile;
	/**
	 * Built once from resource patterns and shared by every row. Columns 4 and 5 show the same
	 * Date, one formatted as a date and one as an hour.
	 */
	private final WritableCellFormat iDatesFormat, iHoursFormat;

	public ExportCallsToExcelAbstractAsyncTask(Context context, File file) {
		super();
		iContext = context;
		iFile = file;
		iDatesFormat = new WritableCellFormat(new DateFormat(getContext().getString(R.string.sheet_date_format)));
		iHoursFormat = new WritableCellFormat(new DateFormat(getContext().getString(R.string.sheet_hour_format)));
	}
	
	protected Context getContext() {
		return(iContext);
	}
	
	/**
	 * An existing non-empty file is read, and a writable copy that targets the same file is
	 * returned, so its sheets and rows are kept. A missing or empty file gets a new workbook. Any
	 * exception returns null, which callers treat as failure.
	 */
	protected WritableWorkbook createExcelFile() {
		try {
			WorkbookSettings settings = new WorkbookSettings();
			if (iFile.exists() && (iFile.length() > 0)) {
				Workbook aux = Workbook.getWorkbook(iFile, settings);
				if (aux != null) return(Workbook.createWorkbook(iFile, aux));
			}
			return(Workbook.createWorkbook(iFile, settings));
		} catch (Exception e) {
			LogUtilities.show(this, e);
			return(null);
		}
	}
	
	/**
	 * Writes seven headers in row 0, columns 0 to 6, in the same column order writeRow uses.
	 */
	protected boolean writeHeaders(WritableSheet sheet) {
		try {
			sheet.addCell(new Label(0, 0, getContext().getString(R.string.calls_log_sheet_phone_number_header)));
			sheet.addCell(new Label(1, 0, getContext().getString(R.string.calls_log_sheet_contact_name_header)));
			sheet.addCell(new Label(2, 0, getContext().getString(R.string.calls_log_sheet_phone_number_type_header)));
			sheet.addCell(new Label(3, 0, getContext().getString(R.string.calls_log_sheet_call_type_header)));
			sheet.addCell(new Label(4, 0, getContext().getString(R.string.calls_log_sheet_call_start_date_header)));
			sheet.addCell(new Label(5, 0, getContext().getString(R.string.calls_log_sheet_call_start_hour_header)));
			sheet.addCell(new Label(6, 0, getContext().getString(R.string.calls_log_sheet_call_duration_header)));
			return(true);
		} catch (Exception e) {
			LogUtilities.show(this, e);
			return(false);
		}
	}
	
	/**
	 * Row 0 is never equal to anything. A column where either cell is null is skipped and counts
	 * as equal, so only columns present in both rows must match by contents.
	 */
	private boolean areRowAndPreviousRowEquals(WritableSheet sheet, int row) {
		if (row == 0) return(false);
		for (int i = 0;i < 7;i++) {
			Cell cell1 = sheet.getCell(i, row - 1), cell2 = sheet.getCell(i, row);
			if ((cell1 != null) && (cell2 != null) && !StringUtilities.equals(cell1.getContents(), cell2.getContents())) return(false);
		}
		return(true);
	}

	protected boolean writeRow(WritableSheet sheet, String phone_number, int call_type, long start_time, long duration, boolean is_first) {
		try {
			// getRows is the row count, so a sheet with a header and three rows gives 4 and the
			// new row goes at index 4.
			int row = sheet.getRows();
			// A null or empty (hidden) number is written as the hidden-number text, and the name and
			// label columns stay empty.
			sheet.addCell(new Label(0, row, StringUtilities.isNullOrEmpty(phone_number)?getContext().getString(R.string.hidden_number):phone_number));
			if (!StringUtilities.isNullOrEmpty(phone_number)) {
				// The name is found through the contact identifier for the number. A null name or
				// label leaves its cell empty.
				String name = ContactsDataCache.getContactName(getContext(), ContactsDataCache.getContactIdentifierByPhoneNumber(getContext(), phone_number), phone_number);
				if (name != null) sheet.addCell(new Label(1, row, name));
				name = ContactsDataCache.getPhoneNumberLabel(getContext(), phone_number);
				if (name != null) sheet.addCell(new Label(2, row, name));
			}
			sheet.addCell(new Label(3, row, CallLogCommon.getCallTypeString(getContext(), call_type)));
			// The local time in whole seconds, written as GMT: that is what the workbook gives back
			// when read again, so a call already in the file compares equal to the same call
			// written now.
			Date date = new Date(start_time - start_time % 1000 + TimeZone.getDefault().getOffset(start_time));
			sheet.addCell(new DateTime(4, row, date, iDatesFormat, DateTime.GMT));
			sheet.addCell(new DateTime(5, row, date, iHoursFormat, DateTime.GMT));
			// A negative duration is written as 0.
			sheet.addCell(new jxl.write.Number(6, row, Math.max(0, duration)));
			// A first row equal to the sheet's last row is removed, so exporting the same call
			// again adds no duplicate at the join. Later rows of the same run are not checked.
			if (is_first && areRowAndPreviousRowEquals(sheet, row)) sheet.removeRow(row);
			return(true);
		} catch (Exception e) {
			LogUtilities.show(this, e);
			return(false);
		}
	}
	
	/**
	 * Implementations do the export and return whether it succeeded.
	 */
	protected abstract boolean doInBackground();
	
	@Override
	protected Boolean doInBackground(Void... params) {
		if (iFile != null) {
			long time = System.currentTimeMillis();
			boolean out = doInBackground();
			time = System.currentTimeMillis() - time;
			LogUtilities.show(this, String.format("Task executed in %d ms", Long.valueOf(time)));
			return(out);
		}
		return(false);
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		onPostExecute();
		// The success or failure string is formatted with the file path, or with an empty string
		// when there is no file.
		if (!iBypassToastMessage) Toast.makeText(getContext(), getContext().getString((result.booleanValue()?(R.string.export_to_excel_success):(R.string.export_to_excel_failure)), (iFile == null)?"":iFile.getPath()), Toast.LENGTH_LONG).show();
		CallLogCommon.onCallsLogDatabaseChanged(getContext());
	}
	
	protected void onPostExecute() {}
}
