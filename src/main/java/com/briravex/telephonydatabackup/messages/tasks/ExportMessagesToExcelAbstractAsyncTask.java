/*
 * Base class for tasks that append messages as rows to an Excel workbook through the jxl library;
 * the subclass's abstract doInBackground() supplies the loop that fills the rows. createExcelFile
 * opens the target file and keeps any existing content, writeHeaders fills row 0, and each
 * writeRow call adds one message at the sheet's first free row. The AsyncTask override runs the
 * subclass work only when a file was given. onPostExecute(Boolean) then runs the subclass hook,
 * shows a toast unless iBypassToastMessage is set, and signals that the messages database changed.
 */
package com.briravex.telephonydatabackup.messages.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.briravex.telephonydatabackup.ContactsDataCache;
import com.briravex.telephonydatabackup.R;
import com.briravex.telephonydatabackup.devicedrivers.DeviceMessagesDatabaseDriver;
import com.briravex.telephonydatabackup.messages.MessageCommon;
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

public abstract class ExportMessagesToExcelAbstractAsyncTask extends AsyncTask<Void, Void, Boolean>
{
	/**
	 * Subclasses set this to suppress the result toast; the change notification is still sent.
	 */
	protected boolean iBypassToastMessage = false;

	private final Context iContext;
	private final File iFile;
	/**
	 * Built once from string resources and shared by every row written by this task.
	 */
	private final WritableCellFormat iDatesFormat, iHoursFormat;

	public ExportMessagesToExcelAbstractAsyncTask(Context context, File file) {
		iContext = context; iFile = file;
		iDatesFormat = new WritableCellFormat(new DateFormat(getContext().getString(R.string.sheet_date_format)));
		iHoursFormat = new WritableCellFormat(new DateFormat(getContext().getString(R.string.sheet_hour_format)));
	}

	protected Context getContext() { return iContext; }

	protected WritableWorkbook createExcelFile() {
		try {
			WorkbookSettings settings = new WorkbookSettings();
			// An existing non-empty file is read and passed as the template for a new writable
			// workbook on the same file, so its sheets and rows are kept; a missing or empty file
			// gets a fresh workbook.
			if ((iFile.exists()) && (iFile.length() > 0)) {
				Workbook workbook = Workbook.getWorkbook(iFile, settings);
				if (workbook != null) return Workbook.createWorkbook(iFile, workbook);
			}
			return Workbook.createWorkbook(iFile, settings);
		} catch (Exception e) { LogUtilities.show(this, e); }
		// Any failure, such as an unreadable existing file, is logged and returns null, which
		// callers treat as failure.
		return null;
	}

	protected boolean writeHeaders(WritableSheet sheet) {
		try {
			// writeRow follows this column order: 0 address, 1 contact name, 2 type, 3 date, 4
			// hour, 5 subject, 6 body.
			sheet.addCell(new Label(0, 0, getContext().getString(R.string.messages_sheet_address_header)));
			sheet.addCell(new Label(1, 0, getContext().getString(R.string.messages_sheet_contact_name_header)));
			sheet.addCell(new Label(2, 0, getContext().getString(R.string.messages_sheet_message_type_header)));
			sheet.addCell(new Label(3, 0, getContext().getString(R.string.messages_sheet_date_header)));
			sheet.addCell(new Label(4, 0, getContext().getString(R.string.messages_sheet_hour_header)));
			sheet.addCell(new Label(5, 0, getContext().getString(R.string.messages_sheet_subject_header)));
			sheet.addCell(new Label(6, 0, getContext().getString(R.string.messages_sheet_body_header)));
			return true;
		} catch (Exception e) { LogUtilities.show(this, e); }
		return false;
	}

	/**
	 * Compares row with the row above across the seven exported columns. A column where
	 * either cell is null counts as equal. Row 0 has no row above, so it never matches.
	 */
	private boolean areRowAndPreviousRowEquals(WritableSheet sheet, int row) {
		if (row == 0) return false;
		for(int i = 0; i < 7; i++) {
			Cell cell = sheet.getCell(i, row - 1);
			Cell cell2 = sheet.getCell(i, row);
			if ((cell != null) && (cell2 != null) && (!StringUtilities.equals(cell.getContents(), cell2.getContents()))) return false;
		}
		return true;
    }
	
	/**
	 * Appends one message at the first free row, in the column order of writeHeaders(). The date
	 * and hour columns both come from date. A null or empty (hidden) address is shown as the
	 * hidden-number text and gets no contact lookup.
	 */
	protected boolean writeRow(WritableSheet sheet, String address, int type, long date, long dateSent, String subject, String body, boolean first) {
		try {
			// getRows() is the number of rows in use, so a sheet holding a header and three
			// messages gives row 4, the next free index.
			int row = sheet.getRows();
			sheet.addCell(new Label(0, row, (StringUtilities.isNullOrEmpty(address)?getContext().getString(R.string.hidden_number):address)));
			if (!StringUtilities.isNullOrEmpty(address)) {
				String name = ContactsDataCache.getContactName(getContext(), ContactsDataCache.getContactIdentifierByPhoneNumber(getContext(), address), address);
				// Column 1 stays empty when no contact name is found.
				if (name != null) sheet.addCell(new Label(1, row, name));
			}
			// Any type other than SMS_RECEIVED_MESSAGE is labelled as sent.
			sheet.addCell(
				new Label(2, row, getContext().getString((type == DeviceMessagesDatabaseDriver.SMS_RECEIVED_MESSAGE ?R.string.messages_sheet_message_type_received :R.string.messages_sheet_message_type_sent)))
			);
			// The local time in whole seconds, written as GMT: that is what the workbook gives back
			// when read again, so a message already in the file compares equal to the same message
			// written now.
			Date local_date = new Date(date - date % 1000 + TimeZone.getDefault().getOffset(date));
			// For example, date 5123456 ms with a zone offset of 3600000 ms gives 5123000 +
			// 3600000 = 8723000 ms, stored in both the date and the hour cells.
			sheet.addCell(new DateTime(3, row, local_date, iDatesFormat, DateTime.GMT));
			sheet.addCell(new DateTime(4, row, local_date, iHoursFormat, DateTime.GMT));
			if (subject != null) sheet.addCell(new Label(5, row, subject));
			if (body != null) sheet.addCell(new Label(6, row, body));
			// Only a caller-marked first row is compared with the row above, and the row just
			// written is removed when it repeats the last row already in the sheet.
			if ((first) && (areRowAndPreviousRowEquals(sheet, row))) sheet.removeRow(row);
			return true;
 		} catch (Exception e) { LogUtilities.show(this, e); }
		return false;
	}

	protected abstract boolean doInBackground();

	@Override
	protected Boolean doInBackground(Void... params) {
		// A null file skips the work and reports failure, and the toast then shows an empty path.
		if (iFile != null) {
			long init_time = System.currentTimeMillis();
			boolean result = doInBackground();
			LogUtilities.show(this, String.format("Task executed in %d ms", Long.valueOf(System.currentTimeMillis() - init_time)));
			return Boolean.valueOf(result);
		}
		return false;
	}

	protected void onPostExecute() {}
	
	@Override
	protected void onPostExecute(Boolean success) {
		onPostExecute();
		if (!iBypassToastMessage) {
			Toast.makeText(
				getContext(),
				getContext().getString((success != false? R.string.export_to_excel_success: R.string.export_to_excel_failure),
										(iFile == null?"":iFile.getPath())), Toast.LENGTH_LONG).show();
		}
		// Runs whether or not the export succeeded.
		MessageCommon.onMessagesDatabaseChanged(getContext());
	}
}
