/*
 * Creates a device call-log entry for each entry of the given call groups, using the group's phone
 * number and the entry's type, start time and duration. A toast then reports whether every create
 * succeeded.
 */
package com.briravex.telephonydatabackup.calls.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.briravex.telephonydatabackup.R;
import com.briravex.telephonydatabackup.calls.CallLogGroup;
import com.briravex.telephonydatabackup.devicedrivers.DeviceCallsLogDatabaseDriver;
import com.briravex.utilities.LogUtilities;

import java.util.Arrays;
import java.util.List;

public class ExportCallsToDeviceDatabaseAsyncTask extends AsyncTask<Void, Void, Boolean> {
	private final Context iContext;
	private final List<CallLogGroup> iCallsLog;
	
	public ExportCallsToDeviceDatabaseAsyncTask(Context context, List<CallLogGroup> calls_log) {
		super();
		iContext = context;
		iCallsLog = calls_log;
	}

	public ExportCallsToDeviceDatabaseAsyncTask(Context context, CallLogGroup[] calls_log) {
		this(context, Arrays.asList(calls_log));
	}

	protected Context getContext() {
		return(iContext);
	}
	
	/**
	 * An empty list gives true. An exception from create is not caught here and ends the loop.
	 */
	protected boolean doInBackground() {
		boolean out = true;
		for (CallLogGroup group : iCallsLog) {
			for (int i = 0, size = group.size();i < size;i++) {
				// &= keeps going after a failed create, so the other entries are still created.
				out &= DeviceCallsLogDatabaseDriver.create(getContext(), group.phoneNumber, group.get(i).type, group.get(i).startTime, group.get(i).duration);
			}
		}
		return(out);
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
