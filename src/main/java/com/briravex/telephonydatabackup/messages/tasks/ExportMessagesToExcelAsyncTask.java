/*
 * Exports the messages of a list of conversations to the messages sheet of an Excel file. It can
 * also mark each exported message as deleted in the application database and remove it from the
 * device SMS store. The base class supplies the file handling: createExcelFile opens or creates
 * the workbook, writeHeaders fills row 0, and writeRow appends each message. This class decides,
 * message by message, whether the follow-up deletions run, and each step runs only after the step
 * before it succeeded. onPostExecute adds a warning dialog when device deletion was refused.
 */
package com.briravex.telephonydatabackup.messages.tasks;

import android.app.Activity;
import android.database.Cursor;
import android.os.Build;

import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.telephonydatabackup.ApplicationDatabaseDriver;
import com.briravex.telephonydatabackup.R;
import com.briravex.telephonydatabackup.devicedrivers.DeviceMessagesDatabaseDriver;
import com.briravex.telephonydatabackup.messages.Conversation;
import com.briravex.utilities.DefaultSmsAppSetter;
import com.briravex.utilities.LogUtilities;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public abstract class ExportMessagesToExcelAsyncTask extends ExportMessagesToExcelAbstractAsyncTask
{
	public static final int ERROR_NONE = 0;
	public static final int ERROR_CANT_UPDATE_DEVICE_MESSAGES_DATABASE = 1;

	/**
	 * Set on the background thread and read in onPostExecute on the UI thread after the work ends.
	 */
	protected int iErrorCode = ERROR_NONE;

	private final boolean iAlsoDeleteFromDatabase, iAlsoDeleteFromDeviceMessagesDatabase;
	private final List<Conversation> iConversations;

	public ExportMessagesToExcelAsyncTask(Activity activity, File file, Conversation[] conversations, boolean also_delete_from_database, boolean also_delete_from_device_messages_database) {
		this(activity, file, Arrays.asList(conversations), also_delete_from_database, also_delete_from_device_messages_database);
	}

	public ExportMessagesToExcelAsyncTask(Activity activity, File file, List<Conversation> conversations, boolean also_delete_from_database, boolean also_delete_from_device_messages_database) {
		super(activity, file);
		iConversations = conversations; iAlsoDeleteFromDatabase = also_delete_from_database; iAlsoDeleteFromDeviceMessagesDatabase = also_delete_from_device_messages_database;
	}

	@Override
	protected boolean doInBackground() {
		boolean result = true;
		try {
			WritableWorkbook workbook = createExcelFile();
			if (workbook != null) {
				try {
					// The sheet is looked up by the name from the string resource; when absent it
					// is appended after the existing sheets and given headers.
					WritableSheet sheet = workbook.getSheet(getContext().getString(R.string.messages_sheet));
					if (sheet == null) {
						sheet = workbook.createSheet(getContext().getString(R.string.messages_sheet), workbook.getNumberOfSheets());
						if (!writeHeaders(sheet)) throw new Exception("Can't create sheet headers");						
					}
					// Row 0 is written again in every case, so an existing sheet's headers follow
					// the current strings.
					if (!writeHeaders(sheet)) throw new Exception("Can't create sheet headers");
					
					boolean run_delete_from_device_messages_database = true;
					// Before KitKat, device deletion always runs when requested; from KitKat on it
					// needs this app to be the default SMS app, and otherwise the export and the
					// database marking go on while iErrorCode records the refusal.
					if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (iAlsoDeleteFromDeviceMessagesDatabase)) {
						run_delete_from_device_messages_database = getContext().getPackageName().equals(DefaultSmsAppSetter.getCurrent(getContext()));
						if (!run_delete_from_device_messages_database) iErrorCode = ERROR_CANT_UPDATE_DEVICE_MESSAGES_DATABASE;
					}
					ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase database = null;
					ApplicationDatabaseDriver driver = new ApplicationDatabaseDriver(getContext());
					try {
						// A null database fails the whole export, but the workbook is still
						// written in the outer finally.
						database = driver.open(true);
						if (database != null) {
							try {
								for(Conversation conversation: iConversations) {
									// first is true only for a conversation's first message, so
									// writeRow checks only that row against the row above for a
									// duplicate.
									boolean first = true;
									if (conversation.size() != 0) {
										for(int i = 0, iMax = conversation.size(); i < iMax; i++) {
											boolean wrote =
												writeRow(sheet, conversation.address, conversation.get(i).type,
														 conversation.get(i).date, conversation.get(i).dateSent,
									        			 conversation.get(i).subject, conversation.get(i).body, first);
											// A message whose row failed is neither marked nor
											// deleted, and a failed mark skips the device
											// deletion; for example, row written true and mark
											// false means no deletion and result becomes false.
											if ((wrote) && (iAlsoDeleteFromDatabase))
												wrote = driver.Messages.setHasDeleted(database, conversation.get(i).id);
											if ((wrote) && (iAlsoDeleteFromDeviceMessagesDatabase) && (run_delete_from_device_messages_database)) {
												wrote = DeviceMessagesDatabaseDriver.delete(getContext(), conversation.address, conversation.get(i).type,
																							conversation.get(i).date, conversation.get(i).dateSent,
																							conversation.get(i).subject, conversation.get(i).body);
											}
											// result collects every message outcome, so one
											// failure makes the task report failure while the
											// remaining messages are still processed.
											result &= wrote; first = false;
										}
							        } else {
										// A conversation with no loaded messages goes through the
										// same steps fed from the application database cursor,
										// with MESSAGE_ID_ORDER giving the id to mark.
										Cursor cursor = driver.Messages.get(database, conversation.address, null);
										if (cursor != null) {
											try {
												for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
													boolean wrote =
														writeRow(sheet, conversation.address, cursor.getInt(ApplicationDatabaseDriver.MESSAGE_TYPE_ORDER), cursor.getLong(ApplicationDatabaseDriver.MESSAGE_DATE_ORDER),
																 cursor.getLong(ApplicationDatabaseDriver.MESSAGE_DATE_SENT_ORDER), cursor.getString(ApplicationDatabaseDriver.MESSAGE_SUBJECT_ORDER), cursor.getString(ApplicationDatabaseDriver.MESSAGE_BODY_ORDER), first);
													if ((wrote) && (iAlsoDeleteFromDatabase))
														wrote = driver.Messages.setHasDeleted(database, cursor.getLong(ApplicationDatabaseDriver.MESSAGE_ID_ORDER));
													if ((wrote) && (iAlsoDeleteFromDeviceMessagesDatabase) && (run_delete_from_device_messages_database)) {
														wrote = DeviceMessagesDatabaseDriver.delete(getContext(), conversation.address,
																									cursor.getInt(ApplicationDatabaseDriver.MESSAGE_TYPE_ORDER), cursor.getLong(ApplicationDatabaseDriver.MESSAGE_DATE_ORDER),
																									cursor.getLong(ApplicationDatabaseDriver.MESSAGE_DATE_SENT_ORDER), cursor.getString(ApplicationDatabaseDriver.MESSAGE_SUBJECT_ORDER),
																									cursor.getString(ApplicationDatabaseDriver.MESSAGE_BODY_ORDER));
													}
													result &= wrote; first = false;
												}
											} catch (Exception e) { result = false; LogUtilities.show(this, e); }
											finally { cursor.close(); }
							            }
							        }
								}
							} catch (Exception e) { LogUtilities.show(this, e); result = false; }
							finally { driver.close(database); }
					    } else result = false;
					} catch (Exception e) { LogUtilities.show(this, e); result = false; }
				} catch (Exception e) { LogUtilities.show(this, e); result = false; } finally {
					// The workbook is written even when the export has failed
					try { workbook.write(); } finally { workbook.close(); }
				}
			} else result = false;
		} catch (Exception e) { LogUtilities.show(this, e); result = false; }
		return result;
	}

	@Override
	protected void onPostExecute() {
		super.onPostExecute();
		// The cast holds because both constructors take an Activity and pass it up as the context.
		if (iErrorCode == ERROR_CANT_UPDATE_DEVICE_MESSAGES_DATABASE) {
			ShowMessageDialog.show((Activity) getContext(), getContext().getString(R.string.warning),
				getContext().getString(R.string.cant_remove_from_device_database), getContext().getString(R.string.accept_button));
		}
	}
}
