/*
 * Copies received and sent SMS from the device message provider into the app database, filtered by
 * the user's exception-number lists, then reschedules its own next run. onHandleIntent checks the
 * backup preference unless the caller bypasses it, and doProcess picks a start time from the
 * intent or the stored "last-backup-text-messages-time". backupSystemDatabase queries messages
 * newer than that time, filters each through needsToBeStored, skips duplicates and returns the
 * newest timestamp it added. doProcess moves the stored time forward, then re-arms the alarm and
 * starts the app-data backup and spreadsheet export services. onBootCompleted and onPackageUpdated
 * arm the first alarm.
 */
package com.briravex.telephonydatabackup.messages;

import android.app.IntentService;
import android.app.Notification;
import android.app.Notification.Builder;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.briravex.telephonydatabackup.ApplicationDatabaseDriver;
import com.briravex.telephonydatabackup.ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase;
import com.briravex.telephonydatabackup.ApplicationPreferences;
import com.briravex.telephonydatabackup.AutomaticExportCallsAndMessagesToExcelService;
import com.briravex.telephonydatabackup.BackupAppDataService;
import com.briravex.telephonydatabackup.MainActivity;
import com.briravex.telephonydatabackup.R;
import com.briravex.telephonydatabackup.devicedrivers.DeviceContactsDatabaseDriver;
import com.briravex.telephonydatabackup.devicedrivers.DeviceMessagesDatabaseDriver;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.EnhancedAlarmsReceiver;
import com.briravex.utilities.LogUtilities;

/**
 * As an IntentService, intents are handled one at a time on a worker thread, so runs never overlap
 * inside this service.
 */
public class MessagesBackupService  extends IntentService {
	/**
	 * Used both as the foreground notification id and as the PendingIntent request code.
	 */
	private static final int NOTIFICATION_ID = 100002;
	
	/**
	 * Delay for the first run armed by onBootCompleted or onPackageUpdated.
	 */
	private static final long MESSAGES_BACKUP_EXECUTION_TIME_AFTER_BOOT_INTERVAL = 15 * DateUtils.MINUTE_IN_MILLIS;
	/**
	 * Delay re-armed after every completed run.
	 */
	private static final long MESSAGES_BACKUP_EXECUTION_TIME_INTERVAL = 2 * DateUtils.HOUR_IN_MILLIS;
	
	/**
	 * Wait applied before querying when the caller sets EXTRA_DATABASE_POTENTIALLY_CHANGED.
	 */
	private static final long MIN_DELAY_BEFORE_PROCESS_MESSAGES = 4 * DateUtils.SECOND_IN_MILLIS;

	public static final String ACTION_BACKUP_MESSAGES = MessagesBackupService.class.getName() + ".BACKUP_MESSAGES";
	
	/**
	 * These column indexes must match the order of names in PROJECTION.
	 */
	private static final int ADDRESS_ORDER = 0;
	private static final int TYPE_ORDER = 1;
	private static final int DATE_ORDER = 2;
	private static final int DATE_SENT_ORDER = 3;
	private static final int SUBJECT_ORDER = 4;
	private static final int BODY_ORDER = 5;
	
	private static final String[] PROJECTION = new String[] { DeviceMessagesDatabaseDriver.SMS_ADDRESS, DeviceMessagesDatabaseDriver.SMS_TYPE, DeviceMessagesDatabaseDriver.SMS_DATE, DeviceMessagesDatabaseDriver.SMS_DATE_SENT, DeviceMessagesDatabaseDriver.SMS_SUBJECT, DeviceMessagesDatabaseDriver.SMS_BODY };
	
	/**
	 * Set by MessagesReceiver and read only by doProcess.
	 */
	public static final String EXTRA_DATABASE_POTENTIALLY_CHANGED = "database-potentially-changed";
	public static final String EXTRA_START_TIME = "start-time";
	/**
	 * When true, onHandleIntent runs even with "backup-text-messages" turned off.
	 */
	public static final String EXTRA_DISABLE_SERVICE_ENABLED_CHECK = "disable-service-enabled-check";

	public MessagesBackupService(String name) {
		super(name);
	}

	public MessagesBackupService() {
		super(MessagesBackupService.class.getName());
	}
	
    @Override
	public void onCreate() {
    	super.onCreate();
		// On Android O and later a service launched with startForegroundService must call
		// startForeground promptly, or the system stops the app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForeground(NOTIFICATION_ID, getNotification());
	}

	/**
	 * Builds a minimum-priority notification that opens MainActivity; on O and later it is posted
	 * to the "background-service" channel.
	 */
	private Notification getNotification() {
    	Builder builder = new Builder(getBaseContext());
    	builder.setContentText(getString(R.string.background_service));
    	builder.setSmallIcon(R.drawable.ic_stat_notification);
    	builder.setContentIntent(PendingIntent.getActivity(getBaseContext(), NOTIFICATION_ID, new Intent(getBaseContext(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
    	builder.setWhen(System.currentTimeMillis());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) builder.setShowWhen(true);
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) builder.setPriority(Notification.PRIORITY_MIN);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setChannelId("background-service");
    	return builder.build();
	}
	
	/**
	 * Returns the largest date or date_sent among rows actually added, so it is 0 when nothing new
	 * was stored, on any exception, or when the database did not open. Example: newly added rows
	 * (date 1000, sent 900) and (date 2500, sent 3000) give 3000.
	 */
	private long backupSystemDatabase(long startTime) {
		long lastMessageTime = 0;
        ApplicationDatabaseDriver appDriver = null;
        ApplicationDatabaseDriverDatabase appDatabase = null;
        try {
        	appDriver = new ApplicationDatabaseDriver(this);
    		appDatabase = appDriver.open(true);
    		if (appDatabase != null) {
	            Cursor cursor = null;
	        	try {
			    	// Keeps only received and sent types whose date or date_sent is at least
			    	// startTime; the bound is inclusive, so a message at exactly the last stored
			    	// time is read again.
			    	if ((cursor = getContentResolver().query(DeviceMessagesDatabaseDriver.SMS_CONTENT_URI, PROJECTION,
			    			String.format("(%s>=? OR %s>=?) AND (%s=? OR %s=?)", DeviceMessagesDatabaseDriver.SMS_DATE, DeviceMessagesDatabaseDriver.SMS_DATE_SENT, DeviceMessagesDatabaseDriver.SMS_TYPE, DeviceMessagesDatabaseDriver.SMS_TYPE),
			    			new String[] { Long.toString(startTime), Long.toString(startTime), Integer.toString(DeviceMessagesDatabaseDriver.SMS_RECEIVED_MESSAGE), Integer.toString(DeviceMessagesDatabaseDriver.SMS_SENT_MESSAGE) },
			    			null)) != null) {
						for (cursor.moveToFirst() ; !cursor.isAfterLast() ; cursor.moveToNext()) {
							if (needsToBeStored(MessagesBackupService.this, appDriver, appDatabase, cursor.getString(ADDRESS_ORDER), cursor.getInt(TYPE_ORDER))) {
								// Needed because the inclusive window overlaps the previous run,
								// so earlier rows come back each time.
								if (!appDriver.Messages.exists(appDatabase, cursor.getString(ADDRESS_ORDER), cursor.getInt(TYPE_ORDER), cursor.getLong(DATE_ORDER), cursor.getLong(DATE_SENT_ORDER), cursor.getString(SUBJECT_ORDER), cursor.getString(BODY_ORDER)))
									if (appDriver.Messages.add(appDatabase, cursor.getString(ADDRESS_ORDER), cursor.getInt(TYPE_ORDER),
											cursor.getLong(DATE_ORDER), cursor.getLong(DATE_SENT_ORDER),
											cursor.getString(SUBJECT_ORDER), cursor.getString(BODY_ORDER)) >= 0)
										lastMessageTime = Math.max(lastMessageTime, Math.max(cursor.getLong(DATE_ORDER), cursor.getLong(DATE_SENT_ORDER)));
							}
						}
						// Runs only after a non-null cursor has been read to the end.
						appDriver.Messages.removeDeleted(appDatabase);
					}
	        	} catch (Exception e) { LogUtilities.show(this, e); lastMessageTime = 0;
	        	} finally { try { if (cursor != null) cursor.close(); } catch (Exception e) { LogUtilities.show(this, e); lastMessageTime = 0;
	        	} finally { appDriver.close(appDatabase); }}
    		}
        } catch (Exception e) { LogUtilities.show(this, e); lastMessageTime = 0; }
        if (appDatabase == null)
        	return 0;
        else return lastMessageTime;
	}
	
	/**
	 * Order matters: the stored time is updated before the alarm is re-armed and before the
	 * follow-up services start.
	 */
	private void doProcess(Intent intent) {
		long beginTime = System.currentTimeMillis();
		if (intent.getBooleanExtra(EXTRA_DATABASE_POTENTIALLY_CHANGED, false))
			SystemClock.sleep(MIN_DELAY_BEFORE_PROCESS_MESSAGES);
		// With no extra and no stored value the start is 0, so the whole message history is
		// scanned.
		long startTime = intent.getLongExtra(EXTRA_START_TIME, ApplicationPreferences.getLong("last-backup-text-messages-time", 0));
		long lastProcessedMessagetimestamp = backupSystemDatabase(startTime);
		LogUtilities.show(this, String.format("There %s new messages since %s", ((lastProcessedMessagetimestamp == 0) ? "aren't" : "are"), DateTimeUtilities.getStringDateTime(this, 0, startTime, false)));
		// A zero result skips both the change notification and any preference update.
		if (lastProcessedMessagetimestamp != 0) {
			MessageCommon.onMessagesDatabaseChanged(this);
			// Checked again because EXTRA_DISABLE_SERVICE_ENABLED_CHECK can run this with backups
			// turned off; then nothing is stored.
			if (ApplicationPreferences.getBoolean("backup-text-messages", ApplicationPreferences.BACKUP_TEXT_MESSAGES_DEFAULT)) {
				// The stored time only moves forward. Example: stored 5000, returned 4000 from an
				// older EXTRA_START_TIME, so 5000 is kept.
				if (ApplicationPreferences.getLong("last-backup-text-messages-time", 0) < lastProcessedMessagetimestamp)
					ApplicationPreferences.putLong("last-backup-text-messages-time", lastProcessedMessagetimestamp);
			}
		}
		// Re-armed on every run, whether or not anything new was found.
		setNextMessagesBackupExecutionTime(this);
		LogUtilities.show(this, String.format("Task executed in %d ms", (System.currentTimeMillis() - beginTime)));
		// Execute automatic backup service
		BackupAppDataService.run(this, true);
		// Execute automatic export to excel service
		AutomaticExportCallsAndMessagesToExcelService.run(this, false);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent.getBooleanExtra(EXTRA_DISABLE_SERVICE_ENABLED_CHECK, false)) doProcess(intent);
		else if (ApplicationPreferences.getBoolean("backup-text-messages", ApplicationPreferences.BACKUP_TEXT_MESSAGES_DEFAULT)) doProcess(intent);
		else LogUtilities.show(this, "Backup messages isn't enabled");
	}
    
	/**
	 * Returns the flag bits from the first exception row for this value and match type, or 0 when
	 * none exists or the lookup throws.
	 */
	private static int getExceptionNumberAffectations(ApplicationDatabaseDriver appDriver, ApplicationDatabaseDriverDatabase appDatabase, String number, int typeForDatabase) {
		int affectations = 0;
		try {
			Cursor cursor = appDriver.ExceptionNumbers.get(appDatabase, number, typeForDatabase, false);
			if (cursor != null) {
				try {
					if (cursor.getCount() != 0) {
						cursor.moveToFirst();
						affectations = cursor.getInt(ApplicationDatabaseDriver.EXCEPTION_NUMBER_AFFECTATIONS_ORDER);
					}
				} catch (Exception e) { LogUtilities.show(MessagesBackupService.class, e);
				} finally { cursor.close(); }
			}
		} catch (Exception e) { LogUtilities.show(MessagesBackupService.class, e); }
		return affectations;
	}
	
	/**
	 * Every message is stored in "add-all-messages" mode. Otherwise the default is "store" except
	 * in white-list mode, and the first matching rule whose flags cover this message type flips
	 * it. Example: in white-list mode, a received message matched by a start-of-number rule with
	 * the received flag is stored.
	 */
	public static boolean needsToBeStored(Context context, ApplicationDatabaseDriver appDriver, ApplicationDatabaseDriverDatabase appDatabase, String address, int type) {
		boolean shouldBeStored = true;
		String whatMessagesAddToList = ApplicationPreferences.getString("what-messages-add-to-the-list", ApplicationPreferences.WHAT_MESSAGES_ADD_TO_THE_LIST_DEFAULT);
		if (!"add-all-messages".equals(whatMessagesAddToList)) {
			// A listed number is stored with a white list and skipped otherwise
			shouldBeStored = !"white-list".equals(whatMessagesAddToList);
			// Stays 0 for types other than received or sent, so no rule can flip the result.
			int messageFlag = 0;
			if (type == DeviceMessagesDatabaseDriver.SMS_RECEIVED_MESSAGE) messageFlag = ApplicationDatabaseDriver.FLAG_AFFECTS_RECEIVED_MESSAGES;
			else if (type == DeviceMessagesDatabaseDriver.SMS_SENT_MESSAGE) messageFlag = ApplicationDatabaseDriver.FLAG_AFFECTS_SENT_MESSAGES;
			// Check by address
			int affectations = MessagesBackupService.getExceptionNumberAffectations(appDriver, appDatabase, address, ApplicationDatabaseDriver.EXCEPTION_NUMBER_TYPE_IS_PHONE_NUMBER_EXACT);
			// Checks run in order: exact number, prefix, suffix, then contact; the first match
			// ends the chain.
			if ((affectations & messageFlag) != 0) shouldBeStored = !shouldBeStored;
			else {
		    	affectations = getExceptionNumberAffectations(appDriver, appDatabase, address, ApplicationDatabaseDriver.EXCEPTION_NUMBER_TYPE_IS_PHONE_NUMBER_START);
				if ((affectations & messageFlag) != 0) shouldBeStored = !shouldBeStored;
				else {
					affectations = getExceptionNumberAffectations(appDriver, appDatabase, address, ApplicationDatabaseDriver.EXCEPTION_NUMBER_TYPE_IS_PHONE_NUMBER_END);
					if ((affectations & messageFlag) != 0) shouldBeStored = !shouldBeStored;
					else {
						// Check by caller ID
						String callerID = DeviceContactsDatabaseDriver.getContactImmutableIdByPhoneNumber(context, address);
						if (callerID != null) {
					    	affectations = getExceptionNumberAffectations(appDriver, appDatabase, callerID, ApplicationDatabaseDriver.EXCEPTION_NUMBER_TYPE_IS_CONTACT_REFERENCE);
							if ((affectations & messageFlag) != 0) shouldBeStored = !shouldBeStored;
						}
					}
				}
			}
		}
		return shouldBeStored;
	}
	
	/**
	 * Cancelling first leaves at most one pending alarm; when backups are disabled nothing is
	 * re-armed and the chain stops.
	 */
	public static void setNextMessagesBackupExecutionTime(Context context) {
		EnhancedAlarmsReceiver.cancel(context, ACTION_BACKUP_MESSAGES);
		if (ApplicationPreferences.getBoolean("backup-text-messages", ApplicationPreferences.BACKUP_TEXT_MESSAGES_DEFAULT))
			EnhancedAlarmsReceiver.schedule(context, ACTION_BACKUP_MESSAGES, null, MESSAGES_BACKUP_EXECUTION_TIME_INTERVAL);
	}

	/**
	 * Same as setNextMessagesBackupExecutionTime but with the 15-minute first delay.
	 */
	public static void onBootCompleted(Context context) {
		EnhancedAlarmsReceiver.cancel(context, ACTION_BACKUP_MESSAGES);
		if (ApplicationPreferences.getBoolean("backup-text-messages", ApplicationPreferences.BACKUP_TEXT_MESSAGES_DEFAULT))
			EnhancedAlarmsReceiver.schedule(context, ACTION_BACKUP_MESSAGES, null, MESSAGES_BACKUP_EXECUTION_TIME_AFTER_BOOT_INTERVAL);
	}

	public static void onPackageUpdated(Context context) {
		onBootCompleted(context);
	}
}
