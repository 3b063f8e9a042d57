/*
 * Copies calls from the device's system call log into the app's own database on the IntentService
 * worker thread. onHandleIntent checks the backup preference; doProcess then waits a few seconds
 * and calls backupLastPhoneCall. That method queries the system log, either from a given start
 * time or for the newest call only, and passes each row through needsToBeStored. It skips rows
 * already stored before adding the rest, then prunes old calls by age. When any call was added, a
 * change broadcast and an app data backup follow, and the Excel export service is run in every
 * case.
 */
package com.briravex.telephonydatabackup.calls;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.SystemClock;
import android.provider.CallLog;
import android.text.format.DateUtils;

import com.briravex.telephonydatabackup.ApplicationDatabaseDriver;
import com.briravex.telephonydatabackup.ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase;
import com.briravex.telephonydatabackup.ApplicationPreferences;
import com.briravex.telephonydatabackup.AutomaticExportCallsAndMessagesToExcelService;
import com.briravex.telephonydatabackup.BackupAppDataService;
import com.briravex.telephonydatabackup.MainActivity;
import com.briravex.telephonydatabackup.R;
import com.briravex.telephonydatabackup.devicedrivers.DeviceContactsDatabaseDriver;
import com.briravex.utilities.LogUtilities;

public class CallsLogBackupService extends IntentService {
	/**
	 * Start time in ms for the system log query. 0 or absent means only the newest call is read.
	 */
	public static final String EXTRA_FROM = "from";
	/**
	 * Duration stored instead of the system value, but only when the query returns exactly one row
	 * and that row is a missed call. Defaults to 0.
	 */
	public static final String EXTRA_DURATION = "duration";
	
	private static final String[] PROJECTION = new String[]{CallLog.Calls.NUMBER,CallLog.Calls.TYPE,CallLog.Calls.DATE,CallLog.Calls.DURATION}; 

	/**
	 * These indexes must match the column order of PROJECTION.
	 */
	private static final int CALL_LOG_NUMBER_ORDER = 0;
	private static final int CALL_LOG_TYPE_ORDER = 1;
	private static final int CALL_LOG_DATE_ORDER = 2;
	private static final int CALL_LOG_DURATION_ORDER = 3;
	
	private static final int NOTIFICATION_ID = 100001;
	/**
	 * Wait in ms before reading the system log. It is slept on the worker thread in doProcess.
	 */
	private static final long MIN_DELAY_BEFORE_BACKUP_CALL_AFTER_END = 4000;
	
	public CallsLogBackupService(String name) { super(name); }
	public CallsLogBackupService() { super(CallsLogBackupService.class.getName()); }
	
	@Override
	public void onCreate() {
		super.onCreate();
		// On Android O and later the service runs in the foreground behind a minimum-priority
		// notification that opens MainActivity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForeground(NOTIFICATION_ID,getNotification());		
	}
	
    private Notification getNotification() {
	    Notification.Builder builder = new Notification.Builder(this.getBaseContext());
	    builder.setContentText(this.getString(R.string.background_service));
	    builder.setSmallIcon(R.drawable.ic_stat_notification);
	    builder.setContentIntent(PendingIntent.getActivity(this.getBaseContext(),NOTIFICATION_ID,new Intent(this.getBaseContext(),MainActivity.class),PendingIntent.FLAG_UPDATE_CURRENT));
	    builder.setWhen(System.currentTimeMillis());
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) builder.setShowWhen(true);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) builder.setPriority(Notification.PRIORITY_MIN);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setChannelId("background-service");
	    return builder.build();
    }

    private void removeOlderCalls(final ApplicationDatabaseDriverDatabase database,final ApplicationDatabaseDriver driver) {
    	// A value of 0 or less disables pruning. days is a long, so the product cannot overflow an
    	// int. With 30 days the cutoff passed to removeOlder is now minus 2,592,000,000 ms.
    	long days = ApplicationPreferences.getInteger("automatically-remove-old-calls-from-callslog",ApplicationPreferences.AUTOMATICALLY_REMOVE_OLD_CALLS_FROM_CALLSLOG_DEFAULT);
    	if (days > 0) {
    		int n = driver.CallsLog.removeOlder(database,System.currentTimeMillis() - days * DateUtils.DAY_IN_MILLIS);
    		LogUtilities.show(this,String.format("%d older calls removed from the callslog",n));
    	}
    }
    
    /**
     * Returns the number of rows added. Errors are logged, not thrown, so a database that fails to
     * open yields 0.
     */
    private int backupLastPhoneCall(final long from,final long modified_duration) {
    	int backed_up_calls = 0;
    	
    	ApplicationDatabaseDriver driver = null;
		ApplicationDatabaseDriverDatabase database = null;
		try {
			driver = new ApplicationDatabaseDriver(this);
			database = driver.open(true);
		}
		catch (Exception e) { LogUtilities.show(this,e); }
		if (database != null) {
			Cursor cursor = null;
			try {
				// With a start time, every call at or after it is read, newest first. Without one,
				// the LIMIT 1 in the sort clause keeps only the newest call.
				if (from != 0)
					cursor = getContentResolver().query(
							CallLog.Calls.CONTENT_URI,
							PROJECTION,
							String.format("%s>=?",CallLog.Calls.DATE),
							new String[]{Long.toString(from)},
	                		String.format("%s DESC",CallLog.Calls.DATE));
				else cursor = getContentResolver().query(
							CallLog.Calls.CONTENT_URI,
							PROJECTION,
							null,null,
	                		String.format("%s DESC LIMIT 1",CallLog.Calls.DATE));
				if (cursor != null) {
					try {        			        					
						// On an empty cursor moveToFirst leaves isAfterLast true, so the loop body
						// never runs.
						cursor.moveToFirst();
						while (! cursor.isAfterLast()) {
							if (needsToBeStored(CallsLogBackupService.this,driver,database,cursor.getString(CALL_LOG_NUMBER_ORDER),cursor.getInt(CALL_LOG_TYPE_ORDER))){ 
								// exists compares number, type, date and the system duration, so a
								// row stored earlier under a substituted duration can fail to
								// match here.
								if (! driver.CallsLog.exists(database,cursor.getString(CALL_LOG_NUMBER_ORDER),cursor.getInt(CALL_LOG_TYPE_ORDER),cursor.getLong(CALL_LOG_DATE_ORDER),cursor.getLong(CALL_LOG_DURATION_ORDER))) {
									// A result of 0 or more counts as a successful add.
									if (driver.CallsLog.add(database,cursor.getString(CALL_LOG_NUMBER_ORDER),cursor.getInt(CALL_LOG_TYPE_ORDER),cursor.getLong(CALL_LOG_DATE_ORDER),
											((cursor.getCount() == 1) && (cursor.getInt(CALL_LOG_TYPE_ORDER) == CallLog.Calls.MISSED_TYPE)) ? modified_duration : cursor.getLong(CALL_LOG_DURATION_ORDER)) >= 0) backed_up_calls++;
								}
							}
							cursor.moveToNext();
	    				}
					}catch (Exception e) { LogUtilities.show(this,e); }finally{ cursor.close(); }
				}
				// Pruning runs even when nothing was added, but only after the database opened.
				removeOlderCalls(database,driver);
			}catch (Exception e) { LogUtilities.show(this,e); }
			// Kept outside the query's try, so the database is closed even after a query failure.
			try { driver.close(database); }catch (Exception e) { LogUtilities.show(this,e); }
		}
    	return backed_up_calls;
    }
    
    private void doProcess(final Intent intent) {
    	long start_time = System.currentTimeMillis();
    	long from = intent.getLongExtra(EXTRA_FROM,0);
    	if (from == 0) LogUtilities.show(this,"Trying to get last calls");
    	else LogUtilities.show(this,String.format("Trying to get new calls since %d",from));
    	
    	SystemClock.sleep(MIN_DELAY_BEFORE_BACKUP_CALL_AFTER_END);
    	
    	int backed_up_calls = backupLastPhoneCall(from,intent.getLongExtra(EXTRA_DURATION,0));
    	// The change broadcast and the app data backup are triggered only when at least one call
    	// was added.
    	if (backed_up_calls != 0) {
    		CallLogCommon.onCallsLogDatabaseChanged(this.getBaseContext());
    		BackupAppDataService.run(this,true);
    	}
    	
    	LogUtilities.show(this,String.format("%d new calls added",backed_up_calls));
    	LogUtilities.show(this,String.format("Task executed in %d ms",System.currentTimeMillis() - start_time));    	
    	// Runs whether or not any call was added.
    	AutomaticExportCallsAndMessagesToExcelService.run(this,false);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ApplicationPreferences.getBoolean("backup-phone-calls",ApplicationPreferences.BACKUP_PHONE_CALLS_DEFAULT)) doProcess(intent);
		else LogUtilities.show(this,"Backup calls isn't enabled");
	}
	
	/**
	 * Reads the affectation bitmask of the first exception entry that matches the key and entry
	 * type. It returns 0 when nothing matches or a read fails, so a failed lookup counts as not
	 * listed.
	 */
	private static int getExceptionNumberAffectations(final ApplicationDatabaseDriver driver,final ApplicationDatabaseDriverDatabase database,final String contact_id_or_phone_number,final int type) {
		try {
			Cursor cursor = driver.ExceptionNumbers.get(database,contact_id_or_phone_number,type,false);
			if (cursor != null) {
				try {
					if (cursor.getCount() != 0) {
						cursor.moveToFirst();
						return cursor.getInt(ApplicationDatabaseDriver.EXCEPTION_NUMBER_AFFECTATIONS_ORDER);
					}
				} catch (Exception e) { LogUtilities.show(CallsLogBackupService.class,e);
				}finally{ cursor.close(); }
			}
		} catch (Exception e) { LogUtilities.show(CallsLogBackupService.class,e); }
		return 0;
	}

	/**
	 * Returns true for every call when all calls are to be added. Otherwise a call is listed when
	 * a matching exception entry's flags include the flag for its call type. A listed call returns
	 * whiteList and an unlisted one returns the opposite. For example, on a black list, an
	 * exact-number entry whose flags include missed calls gives false for a missed call from that
	 * number.
	 */
	public static boolean needsToBeStored(Context context, ApplicationDatabaseDriver driver, ApplicationDatabaseDriverDatabase database, String phoneNumber, int callType) {
		String whatToDo = ApplicationPreferences.getString("what-calls-add-to-the-list",ApplicationPreferences.WHAT_CALLS_ADD_TO_THE_LIST_DEFAULT);
		if ("add-all-phone-calls".equals(whatToDo)) return true;
		// A listed number is stored when using a white list and skipped when using a black list
		boolean whiteList = "white-list".equals(whatToDo);
		// A call type outside the four below keeps flag 0, so it is never listed.
		int callFlag = 0;
		if (callType == CallLog.Calls.INCOMING_TYPE) callFlag = ApplicationDatabaseDriver.FLAG_AFFECTS_INCOMING_CALL;
		else if (callType == CallLog.Calls.OUTGOING_TYPE) callFlag = ApplicationDatabaseDriver.FLAG_AFFECTS_OUTGOING_CALL;
		else if (callType == CallLog.Calls.MISSED_TYPE) callFlag = ApplicationDatabaseDriver.FLAG_AFFECTS_MISSED_CALL;
		else if (callType == CallLog.Calls.VOICEMAIL_TYPE) callFlag = ApplicationDatabaseDriver.FLAG_AFFECTS_VOICEMAIL_CALL;
		// Exception entries of types 2, 3 and 4 are matched against the phone number, type 1 against the contact id
		if ((getExceptionNumberAffectations(driver,database,phoneNumber,ApplicationDatabaseDriver.EXCEPTION_NUMBER_TYPE_IS_PHONE_NUMBER_EXACT) & callFlag) != 0) return whiteList;
		if ((getExceptionNumberAffectations(driver,database,phoneNumber,ApplicationDatabaseDriver.EXCEPTION_NUMBER_TYPE_IS_PHONE_NUMBER_START) & callFlag) != 0) return whiteList;
		if ((getExceptionNumberAffectations(driver,database,phoneNumber,ApplicationDatabaseDriver.EXCEPTION_NUMBER_TYPE_IS_PHONE_NUMBER_END) & callFlag) != 0) return whiteList;
		// The contact lookup happens only after all three number checks miss. A number with no
		// matching contact is treated as unlisted.
		String contactId = DeviceContactsDatabaseDriver.getContactImmutableIdByPhoneNumber(context,phoneNumber);
		if (contactId == null) return !whiteList;
		if ((getExceptionNumberAffectations(driver,database,contactId,ApplicationDatabaseDriver.EXCEPTION_NUMBER_TYPE_IS_CONTACT_REFERENCE) & callFlag) != 0) return whiteList;
		return !whiteList;
	}
}
