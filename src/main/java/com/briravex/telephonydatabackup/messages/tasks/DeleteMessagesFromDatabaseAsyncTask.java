/*
 * Marks the messages of the given conversations as deleted in the app database and, when asked,
 * deletes the same messages from the device SMS provider. On KitKat and later the device part is
 * skipped with an error code unless this app is the default SMS app, while the app-database part
 * still runs. Each conversation takes one of three paths: an empty one with device deletion has
 * its stored rows read back and handled one by one, an empty one without it is marked by address
 * in one call, and a non-empty one has each listed message handled. iAllDone gathers every result;
 * onPostExecute shows a warning dialog for the error code or a success or failure toast, then
 * announces the change.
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
import com.briravex.telephonydatabackup.BackupAppDataService;
import com.briravex.telephonydatabackup.R;
import com.briravex.telephonydatabackup.devicedrivers.DeviceMessagesDatabaseDriver;
import com.briravex.telephonydatabackup.messages.Conversation;
import com.briravex.telephonydatabackup.messages.MessageCommon;
import com.briravex.utilities.DefaultSmsAppSetter;
import com.briravex.utilities.LogUtilities;

import java.util.Arrays;
import java.util.List;

public class DeleteMessagesFromDatabaseAsyncTask extends AsyncTask<Void, Void, Void> {
	public static final int ERROR_NONE = 0;
	public static final int ERROR_CANT_UPDATE_DEVICE_MESSAGES_DATABASE = 1;
	
	private final Activity iActivity;
    private final List<Conversation> iConversations;
    private final boolean iAlsoDeleteFromDeviceMessagesDatabase;
    /**
     * Both result fields are set on the background thread and read in onPostExecute.
     */
    private int iErrorCode;
    private boolean iAllDone;
	
	public DeleteMessagesFromDatabaseAsyncTask(Activity activity, List<Conversation> conversations, boolean also_delete_from_device_messages_database) {
		super();
		iErrorCode = ERROR_NONE;
		iAllDone = true;
		iActivity = activity;
		iConversations = conversations;
		iAlsoDeleteFromDeviceMessagesDatabase = also_delete_from_device_messages_database;
	}

	public DeleteMessagesFromDatabaseAsyncTask(Activity activity, Conversation[] conversations, boolean also_delete_from_device_messages_database) {
		// Arrays.asList gives a list view backed by the array, so later writes to the array show
		// in the list the task walks.
		this(activity, Arrays.asList(conversations), also_delete_from_device_messages_database);
	}
	
	protected Context getContext() { return iActivity; }

	protected Activity getActivity() { return iActivity; }

	protected void doInBackground() {
		try {
			boolean can_use_device_database = true;
			// From KitKat on, only the default SMS app can write to the SMS provider; the check
			// applies only when device deletion was requested.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && iAlsoDeleteFromDeviceMessagesDatabase && getContext().getPackageName().equals(DefaultSmsAppSetter.getCurrent(getContext())) == false) {
				iErrorCode = ERROR_CANT_UPDATE_DEVICE_MESSAGES_DATABASE;
				can_use_device_database = false;
			}
			ApplicationDatabaseDriver driver = new ApplicationDatabaseDriver(getContext());
			ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase db = driver.open(true);
			// Nothing is deleted without the database, nor past an error
			iAllDone &= (db != null);
			if (db != null) try {
				for (Conversation conversation : iConversations) {
					// An empty conversation stands for every message of its address, so the rows
					// to delete from the device have to be read from the app database.
					if (conversation.size() == 0 && iAlsoDeleteFromDeviceMessagesDatabase && can_use_device_database) {
						Cursor c = driver.Messages.get(db, conversation.address, null);
						// Columns: 0 id, 3 type, 4 date, 5 date sent, 6 subject, 7 body
						if (c != null) try {
							c.moveToFirst();
							while (c.isAfterLast() == false) {
								// Non-short-circuit &= keeps going after a failure, so every
								// remaining row is still marked and deleted while the overall
								// result stays false.
								iAllDone &= driver.Messages.setHasDeleted(db, c.getLong(ApplicationDatabaseDriver.MESSAGE_ID_ORDER));
								iAllDone &= DeviceMessagesDatabaseDriver.delete(getContext(), conversation.address, c.getInt(ApplicationDatabaseDriver.MESSAGE_TYPE_ORDER), c.getLong(ApplicationDatabaseDriver.MESSAGE_DATE_ORDER), c.getLong(ApplicationDatabaseDriver.MESSAGE_DATE_SENT_ORDER), c.getString(ApplicationDatabaseDriver.MESSAGE_SUBJECT_ORDER), c.getString(ApplicationDatabaseDriver.MESSAGE_BODY_ORDER));
								c.moveToNext();
							}
						} catch (Exception e) { iAllDone = false; LogUtilities.show(this, e); } finally { c.close(); }
					} else if (conversation.size() == 0) iAllDone &= driver.Messages.setHasDeleted(db, conversation.address);
					else for (int pos = 0, count = conversation.size() ; pos < count ; pos ++) {
						// Each listed message is marked by its stored id before any device
						// deletion for it.
						iAllDone &= driver.Messages.setHasDeleted(db, conversation.get(pos).id);
						// The device row is matched by address, type, dates, subject and body, not
						// by the stored id.
						if (iAlsoDeleteFromDeviceMessagesDatabase && can_use_device_database) iAllDone &= DeviceMessagesDatabaseDriver.delete(getContext(), conversation.address, conversation.get(pos).type, conversation.get(pos).date, conversation.get(pos).dateSent, conversation.get(pos).subject, conversation.get(pos).body);
					}
				}
			} catch (Exception e) { iAllDone = false; LogUtilities.show(this, e); } finally { driver.close(db); }
		} catch (Exception e) { iAllDone = false; LogUtilities.show(this, e); }
	}
	
	@Override
    protected Void doInBackground(Void... params) {
		long timestamp = System.currentTimeMillis();
		doInBackground();
		LogUtilities.show(this, String.format("Task executed in %d ms", System.currentTimeMillis() - timestamp));
        // Runs whether or not the deletion succeeded.
        BackupAppDataService.run(getContext(), true);
        return null;
    }

	@Override
	protected void onPostExecute(Void arg) {
		onPostExecute();
		// The dialog takes precedence, so when device deletion was refused, an app-database
		// failure shown in iAllDone is not reported.
		if (iErrorCode == ERROR_CANT_UPDATE_DEVICE_MESSAGES_DATABASE) ShowMessageDialog.show(getActivity(), getContext().getString(R.string.warning), getContext().getString(R.string.cant_remove_from_device_database), getContext().getString(R.string.accept_button));
		else Toast.makeText(getContext(), iAllDone ? R.string.delete_success : R.string.delete_failure, Toast.LENGTH_LONG).show();
		// Listeners are told of the change on every outcome, including failure.
		MessageCommon.onMessagesDatabaseChanged(getContext());
	}
	
	protected void onPostExecute() { }
}
