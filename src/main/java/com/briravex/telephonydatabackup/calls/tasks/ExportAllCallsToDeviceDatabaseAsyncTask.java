/*
 * Creates, in the device call log, one entry for every call stored in the application database,
 * then shows a success or failure toast. Each create result is combined with &=, so a failed
 * create does not stop the loop. Unlike the backup and delete tasks, it neither starts
 * BackupAppDataService nor reports a calls log database change.
 */
package com.briravex.telephonydatabackup.calls.tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Toast;

import com.briravex.telephonydatabackup.ApplicationDatabaseDriver;
import com.briravex.telephonydatabackup.R;
import com.briravex.telephonydatabackup.devicedrivers.DeviceCallsLogDatabaseDriver;
import com.briravex.utilities.LogUtilities;

public class ExportAllCallsToDeviceDatabaseAsyncTask extends AsyncTask<Void, Void, Boolean> {
	private final Context iContext;
	
	public ExportAllCallsToDeviceDatabaseAsyncTask(Context context) {
		super();
		iContext = context;
	}
	
	protected Context getContext() {
		return(iContext);
	}
	
	/**
	 * Gives false when the database cannot be opened or an exception escapes the cursor handling.
	 * A null cursor leaves result at true.
	 */
	protected boolean doInBackground() {
		try {
			ApplicationDatabaseDriver cDriver = new ApplicationDatabaseDriver(getContext());
			ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase cDatabase = cDriver.open(false);
			if (cDatabase != null) {
				try {
					Cursor cursor = cDriver.CallsLog.get(cDatabase);
					boolean result = true;
					if (cursor != null) {
						try {
							// Columns are read with ApplicationDatabaseDriver's *_ORDER indexes,
							// which must match the columns returned by CallsLog.get.
							for (cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext())
								result &= DeviceCallsLogDatabaseDriver.create(getContext(), cursor.getString(ApplicationDatabaseDriver.CALL_PHONE_NUMBER_ORDER), cursor.getInt(ApplicationDatabaseDriver.CALL_TYPE_ORDER), cursor.getLong(ApplicationDatabaseDriver.CALL_START_TIME_ORDER), cursor.getLong(ApplicationDatabaseDriver.CALL_DURATION_ORDER));
						} catch (Exception e) {
							// An exception ends the loop, and the calls left are not created
							result = false;
							LogUtilities.show(this, e);
						} finally {
							cursor.close();
						}
					}
					// The finally block closes the database before this value is returned.
					return(result);
				} catch (Exception e) {
					LogUtilities.show(this, e);
				} finally {
					cDriver.close(cDatabase);
				}
			}
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		// Reached when the database did not open or an exception was caught.
		return(false);
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		long time = System.currentTimeMillis();
		boolean out = doInBackground();
		time = System.currentTimeMillis() - time;
		LogUtilities.show(this, String.format("Task executed in %d ms", Long.valueOf(time)));
		return(out);
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		onPostExecute();
		Toast.makeText(getContext(), (result.booleanValue()?(R.string.export_to_device_success):(R.string.export_to_device_failure)), Toast.LENGTH_LONG).show();
	}
	
	protected void onPostExecute() {}
}
