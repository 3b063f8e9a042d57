/*
 * Writes every message stored in the app database into the device SMS provider. On KitKat and
 * later it stops before opening anything unless this app is the default SMS app, setting an error
 * code instead. Otherwise it reads all stored rows and creates a device message for each, with
 * iAllDone true only if the database, the cursor and each creation succeeded. onPostExecute shows
 * a warning dialog for the error code or a success or failure toast.
 */
package com.briravex.telephonydatabackup.messages.tasks;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.telephonydatabackup.ApplicationDatabaseDriver;
import com.briravex.telephonydatabackup.R;
import com.briravex.telephonydatabackup.devicedrivers.DeviceMessagesDatabaseDriver;
import com.briravex.utilities.DefaultSmsAppSetter;
import com.briravex.utilities.LogUtilities;

public class ExportAllMessagesToDeviceDatabaseAsyncTask extends AsyncTask<Void, Void, Void> {
	public static final int ERROR_NONE = 0;
	public static final int ERROR_CANT_UPDATE_DEVICE_MESSAGES_DATABASE = 1;
	public static final int ERROR_CANT_RESTORE_DEFAULT_SMS_APP = 2;
	
	private final Activity iActivity;
    /**
     * Set on the background thread and read in onPostExecute.
     */
    private int iErrorCode;
    private boolean iAllDone;
	
	public ExportAllMessagesToDeviceDatabaseAsyncTask(Activity activity) {
		super();
		iErrorCode = ERROR_NONE;
		iAllDone = true;
		iActivity = activity;
	}
	
	protected Context getContext() { return iActivity; }

	private Activity getActivity() { return iActivity; }

	protected void doInBackground() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				if (getContext().getPackageName().equals(DefaultSmsAppSetter.getCurrent(getContext())) == false) {
					iErrorCode = ERROR_CANT_UPDATE_DEVICE_MESSAGES_DATABASE;
					// iAllDone stays true on this path, but onPostExecute then shows the dialog
					// instead of the toast, so that value is never shown.
					return;
				}
			}
			ApplicationDatabaseDriver driver = new ApplicationDatabaseDriver(getContext());
			ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase db = driver.open(false);
			// A database or cursor that can't be had, or an error, is a failure as well.
			iAllDone = (db != null);
			if (db != null) try {
				Cursor c = driver.Messages.get(db);
				// Overwrites rather than ands, which is correct here only because nothing has
				// failed yet at this point.
				iAllDone = (c != null);
				// Columns: 2 address, 3 type, 4 date, 5 date sent, 6 subject, 7 body
				if (c != null) try {
					c.moveToFirst();
					while (c.isAfterLast() == false) {
						// A failed creation makes the result false but does not stop the loop, so
						// the remaining rows are still written.
						iAllDone &= DeviceMessagesDatabaseDriver.create(getContext(), c.getString(ApplicationDatabaseDriver.MESSAGE_ADDRESS_ORDER), c.getInt(ApplicationDatabaseDriver.MESSAGE_TYPE_ORDER), c.getLong(ApplicationDatabaseDriver.MESSAGE_DATE_ORDER), c.getLong(ApplicationDatabaseDriver.MESSAGE_DATE_SENT_ORDER), c.getString(ApplicationDatabaseDriver.MESSAGE_SUBJECT_ORDER), c.getString(ApplicationDatabaseDriver.MESSAGE_BODY_ORDER));
						c.moveToNext();
					}
				} catch (Exception e) { iAllDone = false; LogUtilities.show(this, e); } finally { c.close(); }
			} catch (Exception e) { iAllDone = false; LogUtilities.show(this, e); } finally { driver.close(db); }
		} catch (Exception e) { iAllDone = false; LogUtilities.show(this, e); }
	}
	
	@Override
    protected Void doInBackground(Void... params) {
		long timestamp = System.currentTimeMillis();
		doInBackground();
		LogUtilities.show(this, String.format("Task executed in %d ms", System.currentTimeMillis() - timestamp));
        return null;
    }

	@Override
	protected void onPostExecute(Void arg) {
		onPostExecute();
		// The dialog is chosen by the error code alone; otherwise the toast reflects iAllDone.
		if (iErrorCode == ERROR_CANT_UPDATE_DEVICE_MESSAGES_DATABASE) ShowMessageDialog.show(getActivity(), getContext().getString(R.string.warning), getContext().getString(R.string.cant_remove_from_device_database), getContext().getString(R.string.accept_button));
		else Toast.makeText(getContext(), iAllDone ? R.string.export_to_device_success : R.string.export_to_device_failure, Toast.LENGTH_LONG).show();
	}
	
	protected void onPostExecute() { }
}
