/*
 * Copies received and sent SMS from the device's message provider into the application's own
 * database on a background thread. The no-argument doInBackground opens the app database, walks
 * the provider rows of those two types and, for each row that
 * MessagesBackupService.needsToBeStored accepts, either clears the deleted mark on a matching
 * stored copy or adds a new one; after a full pass it records the start time and schedules the
 * next backup. The framework entry point times that work, runs BackupAppDataService and pads the
 * run to at least two seconds, and onPostExecute calls the overridable hook before
 * MessageCommon.onMessagesDatabaseChanged.
 */
package com.briravex.telephonydatabackup.messages.tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.briravex.telephonydatabackup.ApplicationDatabaseDriver;
import com.briravex.telephonydatabackup.ApplicationPreferences;
import com.briravex.telephonydatabackup.BackupAppDataService;
import com.briravex.telephonydatabackup.R;
import com.briravex.telephonydatabackup.devicedrivers.DeviceMessagesDatabaseDriver;
import com.briravex.telephonydatabackup.messages.MessageCommon;
import com.briravex.telephonydatabackup.messages.MessagesBackupService;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ThreadUtilities;

public class BackupDeviceMessagesAsyncTask extends AsyncTask<Void, Void, String> {
	/**
	 * The column order here must match the *_ORDER indices below, since every cursor read uses
	 * those indices; reordering one without the other reads the wrong columns.
	 */
	private static final String[] PROJECTION = new String[] { DeviceMessagesDatabaseDriver.SMS_ADDRESS, DeviceMessagesDatabaseDriver.SMS_TYPE, DeviceMessagesDatabaseDriver.SMS_DATE, DeviceMessagesDatabaseDriver.SMS_DATE_SENT, DeviceMessagesDatabaseDriver.SMS_SUBJECT, DeviceMessagesDatabaseDriver.SMS_BODY };
	private static final int ADDRESS_ORDER = 0;
	private static final int TYPE_ORDER = 1;
	private static final int DATE_ORDER = 2;
	private static final int DATE_SENT_ORDER = 3;
	private static final int SUBJECT_ORDER = 4;
	private static final int BODY_ORDER = 5;
	private static final long MIN_TASK_DURATION = 2000; // 2 seconds

	private final Context iContext;

	public BackupDeviceMessagesAsyncTask(Context context) {
		super();
		iContext = context;
	}
	
	protected Context getContext() { return iContext; }
	
	/**
	 * Returns null on success, otherwise an error message; each stage logs its exception and its
	 * message becomes the result.
	 */
	protected String doInBackground() {
		String error = null;
		ApplicationDatabaseDriver driver;
		ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase db;
		try {
			driver = new ApplicationDatabaseDriver(getContext());
			db = driver.open(true);
			// Returns before the query, so nothing is closed on this path.
			if (db == null) return getContext().getString(R.string.cant_open_database);
		} catch (Exception e) { LogUtilities.show(this, e); return e.getMessage(); }
		Cursor c = null;
		try {
	    	// Taken before the query, so the stored backup time is when the scan began, not when
	    	// it ended.
	    	long timestamp = System.currentTimeMillis();
			// The selection binds its two placeholders to the received and sent type codes, so
			// rows of any other type are not copied; a null sort order leaves the provider's
			// default order.
			c = getContext().getContentResolver().query(DeviceMessagesDatabaseDriver.SMS_CONTENT_URI, PROJECTION, String.format("%s=? OR %s=?", DeviceMessagesDatabaseDriver.SMS_TYPE, DeviceMessagesDatabaseDriver.SMS_TYPE), new String[] { Integer.toString(DeviceMessagesDatabaseDriver.SMS_RECEIVED_MESSAGE), Integer.toString(DeviceMessagesDatabaseDriver.SMS_SENT_MESSAGE) }, null);
			if (c == null) error = getContext().getString(R.string.cant_access_to_messages_database);
			else try {
				c.moveToFirst();
				while (c.isAfterLast() == false) {
					if (MessagesBackupService.needsToBeStored(getContext(), driver, db, c.getString(ADDRESS_ORDER), c.getInt(TYPE_ORDER))) {
						// The lookup matches on all six fields; a non-negative id means a copy
						// already exists, and marking it not deleted brings back a stored message
						// that was deleted in the app but is still on the device.
						long id = driver.Messages.getId(db, c.getString(ADDRESS_ORDER), c.getInt(TYPE_ORDER), c.getLong(DATE_ORDER), c.getLong(DATE_SENT_ORDER), c.getString(SUBJECT_ORDER), c.getString(BODY_ORDER));
						if (id >= 0) driver.Messages.setHasDeleted(db, id, false);
						else driver.Messages.add(db, c.getString(ADDRESS_ORDER), c.getInt(TYPE_ORDER), c.getLong(DATE_ORDER), c.getLong(DATE_SENT_ORDER), c.getString(SUBJECT_ORDER), c.getString(BODY_ORDER));
					}
					c.moveToNext();
				}
				// Reached only after the whole cursor is walked without an exception, so a failed
				// pass neither moves the backup time nor reschedules.
				ApplicationPreferences.putLong("last-backup-text-messages-time", timestamp);
				MessagesBackupService.setNextMessagesBackupExecutionTime(getContext());
			} catch (Exception e) {
				LogUtilities.show(this, e);
				error = e.getMessage();
			} finally { c.close(); }
		} catch (Exception e) {
			LogUtilities.show(this, e);
			error = e.getMessage();
		} finally {
			// A failure while closing replaces any earlier error message in the result.
			try { driver.close(db); } catch (Exception e) { LogUtilities.show(this, e); error = e.getMessage(); }
		}
		return error;
	}
	
	@Override
    protected String doInBackground(Void... params) {
    	long timestamp = System.currentTimeMillis();
		String error = doInBackground();
		long duration = System.currentTimeMillis() - timestamp;
		LogUtilities.show(this, String.format("Task executed in %d ms", duration));
        BackupAppDataService.run(getContext(), true);
        // The duration is measured before BackupAppDataService.run, so its time is not counted: a
        // 500 ms task runs the service and then sleeps 1500 ms more.
        if (duration < MIN_TASK_DURATION) ThreadUtilities.sleep(MIN_TASK_DURATION - duration);
        return error;
    }

	/**
	 * The error string is not passed on; the hook runs first, then listeners are told the messages
	 * database changed.
	 */
	@Override
	protected void onPostExecute(String error) { onPostExecute(); MessageCommon.onMessagesDatabaseChanged(getContext()); }
	
	/**
	 * Empty hook for subclasses, called on the UI thread.
	 */
	protected void onPostExecute() { }
}
