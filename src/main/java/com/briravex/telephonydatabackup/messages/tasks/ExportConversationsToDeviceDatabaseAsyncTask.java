/*
 * Copies the messages of a list of conversations into the device SMS store on a background thread,
 * then reports the outcome on the UI thread. The AsyncTask override times and logs the no-argument
 * doInBackground, which does the work. onPostExecute(Void) first runs the subclass hook
 * onPostExecute(), then shows either a warning dialog or a success or failure toast. Two fields
 * carry the outcome between the threads: iErrorCode marks that writing was refused, and iAllDone
 * turns false at any failed insert or exception. Each conversation's messages come from the
 * Conversation when it holds them, otherwise from the application database.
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
import com.briravex.telephonydatabackup.messages.Conversation;
import com.briravex.utilities.DefaultSmsAppSetter;
import com.briravex.utilities.LogUtilities;

import java.util.Arrays;
import java.util.List;

public class ExportConversationsToDeviceDatabaseAsyncTask extends AsyncTask<Void, Void, Void>
{
	/**
	 * These are the values of iErrorCode, which onPostExecute(Void) reads after the work ends.
	 */
	public static final int ERROR_NONE = 0;
	public static final int ERROR_CANT_UPDATE_DEVICE_MESSAGES_DATABASE = 1;
	public static final int ERROR_CANT_RESTORE_DEFAULT_SMS_APP = 2;

	private final Activity iActivity;
	private final List<Conversation> iConversations;

	private int iErrorCode = ERROR_NONE;
	/**
	 * Starts true and is only ever cleared, by &= or = false, so one failed message makes the
	 * whole export report failure, while an empty conversation list leaves it true.
	 */
	private boolean iAllDone = true;

	/**
	 * Arrays.asList wraps the array, so the task iterates over a list view backed by that array.
	 */
	public ExportConversationsToDeviceDatabaseAsyncTask(Activity activity, Conversation[] conversations) { this(activity, Arrays.asList(conversations)); }
	public ExportConversationsToDeviceDatabaseAsyncTask(Activity activity, List<Conversation> conversations) { iActivity = activity; iConversations = conversations; }

	protected Context getContext() { return iActivity; }

	private Activity getActivity() { return iActivity; }

	// Conversations without loaded messages take them from the application database.
	protected void doInBackground() {
		try {
			// From KitKat on, only the default SMS app may write to the device message store, so
			// work runs only when this package is the current default; otherwise only iErrorCode
			// is set and nothing is written.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || getContext().getPackageName().equals(DefaultSmsAppSetter.getCurrent(getContext()))) {
				ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase database = null;
				ApplicationDatabaseDriver driver = new ApplicationDatabaseDriver(getContext());
				try {
					database = driver.open(false);
					// A null database is treated as a failure even though no exception was thrown.
					if (database != null) {
						try {
							for(Conversation conversation: iConversations) {
								// A conversation holding loaded messages exports them directly;
								// size 0 falls through to a query of the application database by
								// address.
								if (conversation.size() != 0) {
									for(int i = 0, iMax = conversation.size(); i < iMax; i++) {
										// Each create result is ANDed in, so later messages are
										// still tried after one fails.
										iAllDone &=
											DeviceMessagesDatabaseDriver.create(getContext(), conversation.address,
																				conversation.get(i).type, conversation.get(i).date,
																				conversation.get(i).dateSent, conversation.get(i).subject,
																				conversation.get(i).body);
									}
						        } else {
									Cursor cursor = driver.Messages.get(database, conversation.address, null);
									if (cursor != null) {
										try {
											// Columns are read by the position constants of
											// ApplicationDatabaseDriver, and the cursor is closed
											// in finally even when a row throws.
											for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
												iAllDone &=
													DeviceMessagesDatabaseDriver.create(getContext(), conversation.address,
																						cursor.getInt(ApplicationDatabaseDriver.MESSAGE_TYPE_ORDER), cursor.getLong(ApplicationDatabaseDriver.MESSAGE_DATE_ORDER),
																						cursor.getLong(ApplicationDatabaseDriver.MESSAGE_DATE_SENT_ORDER), cursor.getString(ApplicationDatabaseDriver.MESSAGE_SUBJECT_ORDER),
																						cursor.getString(ApplicationDatabaseDriver.MESSAGE_BODY_ORDER));
											}
										} catch (Exception e) { iAllDone = false; LogUtilities.show(this, e); }
										finally { cursor.close(); }
						            }
						        }
							}
						} catch (Exception e) { iAllDone = false; LogUtilities.show(this, e); }
						finally { driver.close(database); }
					} else iAllDone = false;
				} catch (Exception e) { iAllDone = false; LogUtilities.show(this, e); }
			} else iErrorCode = ERROR_CANT_UPDATE_DEVICE_MESSAGES_DATABASE;
		} catch (Exception e) { iAllDone = false; LogUtilities.show(this, e); }
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The elapsed time is measured around the work and written to the log.
		long init_time = System.currentTimeMillis();
		doInBackground();
		LogUtilities.show(this, String.format("Task executed in %d ms", Long.valueOf(System.currentTimeMillis() - init_time)));
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		onPostExecute();
		// In the refused case a dialog is shown instead of the toast, so iAllDone is not reported
		// then.
		if (iErrorCode == ERROR_CANT_UPDATE_DEVICE_MESSAGES_DATABASE) {
			ShowMessageDialog.show(getActivity(), getContext().getString(R.string.warning),
					getContext().getString(R.string.cant_remove_from_device_database), getContext().getString(R.string.accept_button));
		} else {
			Toast.makeText(getContext(),
					(iAllDone?R.string.export_to_device_success:R.string.export_to_device_failure), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * An empty hook for subclasses, run before the dialog or toast.
	 */
	protected void onPostExecute() {};
}
