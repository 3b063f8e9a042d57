/*
 * Copies the device call log into the application database on a background thread and returns an
 * error message, or null when the copy finishes. The copy itself runs in the no-argument
 * doInBackground. The framework entry point times that copy, starts BackupAppDataService, then
 * keeps the whole run at least two seconds long. A call-log row is added only when
 * CallsLogBackupService.needsToBeStored accepts its number and type, and the database has no row
 * with the same number, type, date and duration. onPostExecute runs the subclass hook and then
 * reports that the calls log database changed.
 */
package com.briravex.telephonydatabackup.calls.tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.CallLog;

import com.briravex.telephonydatabackup.ApplicationDatabaseDriver;
import com.briravex.telephonydatabackup.BackupAppDataService;
import com.briravex.telephonydatabackup.R;
import com.briravex.telephonydatabackup.calls.CallLogCommon;
import com.briravex.telephonydatabackup.calls.CallsLogBackupService;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ThreadUtilities;

public class BackupDevicePhoneCallsAsyncTask extends AsyncTask<Void, Void, String> {
	/**
	 * The order of these columns fixes the indexes in the *_ORDER constants below, so changing one
	 * without the other reads the wrong columns.
	 */
	private static final String[] PROJECTION = new String[]{
		CallLog.Calls.NUMBER,
		CallLog.Calls.TYPE,
		CallLog.Calls.DATE,
		CallLog.Calls.DURATION
	};

	/**
	 * Minimum wall-clock length of one run, in milliseconds.
	 */
	private static final long MIN_TASK_DURATION = 2000;
	private static final int CALL_LOG_NUMBER_ORDER = 0;
	private static final int CALL_LOG_TYPE_ORDER = 1;
	private static final int CALL_LOG_DATE_ORDER = 2;
	private static final int CALL_LOG_DURATION_ORDER = 3;
	
	private final Context iContext;
	
	public BackupDevicePhoneCallsAsyncTask(Context context) {
		super();
		iContext = context;
	}
	
	protected Context getContext() {
		return(iContext);
	}

	/**
	 * Every failure returns a message, and the finally blocks close the cursor and the database
	 * before any return leaves. A failure whose exception has no message returns null, the same as
	 * success.
	 */
	protected String doInBackground() {
		try {
			ApplicationDatabaseDriver cDriver = new ApplicationDatabaseDriver(getContext());
			ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase cDatabase = cDriver.open(true);
			if (cDatabase != null) {
				try {
					Cursor cursor = getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, PROJECTION, null, null, null);
					if (cursor != null) {
						try {
							// Because of the short-circuit &&, exists is only queried for rows
							// that needsToBeStored accepts. Checking on all four fields means
							// running the task again adds no second copy of a stored call.
							for (cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext())
								if (CallsLogBackupService.needsToBeStored(getContext(), cDriver, cDatabase, cursor.getString(CALL_LOG_NUMBER_ORDER), cursor.getInt(CALL_LOG_TYPE_ORDER)) &&
										!cDriver.CallsLog.exists(cDatabase, cursor.getString(CALL_LOG_NUMBER_ORDER), cursor.getInt(CALL_LOG_TYPE_ORDER), cursor.getLong(CALL_LOG_DATE_ORDER), cursor.getLong(CALL_LOG_DURATION_ORDER)))
									cDriver.CallsLog.add(cDatabase, cursor.getString(CALL_LOG_NUMBER_ORDER), cursor.getInt(CALL_LOG_TYPE_ORDER), cursor.getLong(CALL_LOG_DATE_ORDER), cursor.getLong(CALL_LOG_DURATION_ORDER));
						} catch (Exception e) {
							LogUtilities.show(this, e);
							return(e.getMessage());
						} finally {
							cursor.close();
						}
					} else return(getContext().getString(R.string.cant_access_to_phone_calls_log));
				} catch (Exception e) {
					LogUtilities.show(this, e);
					return(e.getMessage());
				} finally {
					cDriver.close(cDatabase);
				}
			} else return(getContext().getString(R.string.cant_open_database));
		} catch (Exception e) {
			LogUtilities.show(this, e);
			return(e.getMessage());
		}
		// Reached only after the cursor loop has gone through every row.
		return(null);
	}
	
	@Override
	protected String doInBackground(Void... params) {
		long time = System.currentTimeMillis();
		String out = doInBackground();
		time = System.currentTimeMillis() - time;
		LogUtilities.show(this, String.format("Task executed in %d ms", Long.valueOf(time)));
		// The service is started whatever the copy returned, before the padding sleep.
		BackupAppDataService.run(getContext(), true);
		// For example, a copy of 500 ms sleeps 1500 ms more, while one of 2500 ms does not sleep.
		if (time < MIN_TASK_DURATION) ThreadUtilities.sleep(MIN_TASK_DURATION - time);
		return(out);
	}
	
	@Override
	protected void onPostExecute(String message) {
		onPostExecute();
		CallLogCommon.onCallsLogDatabaseChanged(getContext());
	}
	
	/**
	 * Empty hook for subclasses, run on the UI thread before the change notification.
	 */
	protected void onPostExecute() {}
}
