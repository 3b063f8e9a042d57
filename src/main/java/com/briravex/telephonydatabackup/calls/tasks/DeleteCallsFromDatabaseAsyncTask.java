/*
 * Deletes the entries of the given call groups from the application database by id, and optionally
 * also from the device call log. It reports with a toast whether every deletion succeeded. Each
 * entry's result is folded in with &=, so a single failure makes the overall result false while
 * the remaining entries are still processed. After the work, BackupAppDataService is started, and
 * onPostExecute shows the toast and reports that the calls log database changed.
 */
package com.briravex.telephonydatabackup.calls.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.briravex.telephonydatabackup.ApplicationDatabaseDriver;
import com.briravex.telephonydatabackup.BackupAppDataService;
import com.briravex.telephonydatabackup.R;
import com.briravex.telephonydatabackup.calls.CallLogCommon;
import com.briravex.telephonydatabackup.calls.CallLogGroup;
import com.briravex.telephonydatabackup.devicedrivers.DeviceCallsLogDatabaseDriver;
import com.briravex.utilities.LogUtilities;

import java.util.Arrays;
import java.util.List;

public class DeleteCallsFromDatabaseAsyncTask extends AsyncTask<Void, Void, Boolean> {
	private final Context iContext;
	private final List<CallLogGroup> iCallsLog;
	/**
	 * When true, the device entry is deleted only after the database removal of that entry
	 * succeeded.
	 */
	private final boolean iAlsoDeleteFromDeviceCallsLog;
	
	public DeleteCallsFromDatabaseAsyncTask(Context context, List<CallLogGroup> calls_log, boolean also_delete_from_device_calls_log) {
		super();
		iContext = context;
		iCallsLog = calls_log;
		iAlsoDeleteFromDeviceCallsLog = also_delete_from_device_calls_log;
	}

	/**
	 * Arrays.asList wraps the array as a fixed-size list view of it.
	 */
	public DeleteCallsFromDatabaseAsyncTask(Context context, CallLogGroup[] calls_log, boolean also_delete_from_device_calls_log) {
		this(context, Arrays.asList(calls_log), also_delete_from_device_calls_log);
	}

	protected Context getContext() {
		return(iContext);
	}

	/**
	 * Returns true only if every entry was handled, and an empty list gives true. An exception
	 * stops the remaining entries and gives false, and the database is closed in any case.
	 */
	protected boolean doInBackground() {
		boolean out = true;
		try {
			ApplicationDatabaseDriver cDriver = new ApplicationDatabaseDriver(getContext());
			ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase cDatabase = cDriver.open(true);
			if (cDatabase != null) {
				try {
					for (CallLogGroup group : iCallsLog) {
						for (int i = 0, size = group.size();i < size;i++) {
							boolean result = cDriver.CallsLog.remove(cDatabase, group.get(i).id);
							// The device entry is matched by the group's phone number and the
							// entry's type, start time and duration, not by the database id.
							if (result && iAlsoDeleteFromDeviceCallsLog)
								result &= DeviceCallsLogDatabaseDriver.delete(getContext(), group.phoneNumber, group.get(i).type, group.get(i).startTime, group.get(i).duration);
							out &= result;
						}
					}
				} catch (Exception e) {
					LogUtilities.show(this, e);
					out = false;
				} finally {
					cDriver.close(cDatabase);
				}
			} else out = false;
		} catch (Exception e) {
			LogUtilities.show(this, e);
			out = false;
		}
		return(out);
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		long time = System.currentTimeMillis();
		boolean out = doInBackground();
		time = System.currentTimeMillis() - time;
		LogUtilities.show(this, String.format("Task executed in %d ms", Long.valueOf(time)));
		// Started even when the deletion failed.
		BackupAppDataService.run(getContext(), true);
		return(out);
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		onPostExecute();
		// The Boolean is never null, since the boolean returned above is boxed.
		Toast.makeText(getContext(), (result.booleanValue()?(R.string.delete_success):(R.string.delete_failure)), Toast.LENGTH_LONG).show();
		CallLogCommon.onCallsLogDatabaseChanged(getContext());
	}
	
	protected void onPostExecute() {}
}
