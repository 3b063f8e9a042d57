/*
 * Exports call and message history to Excel workbooks, one per selected data type and calendar
 * period (or one shared workbook per period), from the last automatic export up to now. A start
 * request reaches doProcess, which reads the settings, builds an ordered list of ExportToExcelData
 * entries in getExecutionData and starts the first one. Each export task's onPostExecute calls
 * onExportToExcelTaskFinished, which starts the next entry or stops the service, so the entries
 * run strictly one after another. onDestroy records the run time and arms the next alarm through
 * setNextExecutionTime.
 */
package com.briravex.telephonydatabackup;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.briravex.telephonydatabackup.calls.tasks.ExportAllCallsToExcelAsyncTask;
import com.briravex.telephonydatabackup.messages.tasks.ExportAllMessagesToExcelAsyncTask;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.EnhancedAlarmsReceiver;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StringUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class AutomaticExportCallsAndMessagesToExcelService extends Service {
	private static final int NOTIFICATION_ID = 100006;
	public  static final String ACTION_AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL = AutomaticExportCallsAndMessagesToExcelService.class.getName() + ".ACTION_AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL";
	public  static final String EXTRA_FORCE_BACKUP_NOW = "force-backup-now";
	private static final String EXCEL_FILE_EXTENSION = ".xls";
	/**
	 * Preference key holding the wall-clock time at which the service last finished;
	 * setNextExecutionTime measures the wait until the next run from this value.
	 */
	private static final String LAST_AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_SERVICE_EXECUTION_KEY = "last-automatic-export-calls-and-messages-to-excel-service-execution";
	
	private static final long AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_INTERVAL = 43200000;  // 12 hours
	private static final long AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_MIN_DELAY = 900000;  // 15 minutes
	
	private static final long AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_RUN_NOW_DELAY = 15000;
	
	/**
	 * Time at which getExecutionData built the period list; it bounds the last period and becomes
	 * the stored export time once every entry succeeds.
	 */
	private long iStartTime;
	/**
	 * Ordered work list for the current run, kept so that onExportToExcelTaskFinished can find the
	 * entry after the one that just completed.
	 */
	private List<ExportToExcelData> iData = null;
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	// On Android O and later, run() starts this service with startForegroundService, so it has
    	// to promote itself to the foreground with a notification here.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForeground(NOTIFICATION_ID, getNotification());
    	LogUtilities.show(this, "Class created");
    	// Clears any pending alarm for this action while a run is in progress; onDestroy arms a
    	// fresh one.
    	EnhancedAlarmsReceiver.cancel(this, ACTION_AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL);
    }
    
	public void onDestroy() {
    	// The finish time is stored before setNextExecutionTime runs, so the elapsed time it reads
    	// is close to zero and the next alarm lands about a full interval later.
    	ApplicationPreferences.putLong(LAST_AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_SERVICE_EXECUTION_KEY, System.currentTimeMillis());
		setNextExecutionTime(this);
		super.onDestroy();
    	LogUtilities.show(this, "Class destroyed");
	}
	
	public int onStartCommand (Intent intent, int flags, int startId) {
		String action = (intent == null) ? null : intent.getAction();
		LogUtilities.show(this, String.format("Received request '%s'", action));
		// Any other action, or a null intent, starts no work; the service then waits for a stop
		// request elsewhere.
		if (ACTION_AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL.equals(action)) doProcess(intent.getBooleanExtra(EXTRA_FORCE_BACKUP_NOW, false));
		return START_NOT_STICKY;
	}
	
	private Notification getNotification() {
		Notification.Builder builder = new Notification.Builder(getBaseContext());
		builder.setContentText(getString(R.string.export_calls_and_messages_to_excel_service));
		builder.setSmallIcon(R.drawable.ic_stat_notification);
		// Tapping the notification opens MainActivity; NOTIFICATION_ID doubles as the request code
		// of the PendingIntent.
		builder.setContentIntent(PendingIntent.getActivity(getBaseContext(), NOTIFICATION_ID, new Intent(getBaseContext(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
		builder.setWhen(System.currentTimeMillis());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) builder.setPriority(Notification.PRIORITY_MIN);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) builder.setShowWhen(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setChannelId("export-calls-and-messages-to-excel");
		return builder.build();
	}
	
	/**
	 * Returns true when the rewarded-ads restriction flag is off, or when it is on and pro
	 * features are currently available.
	 */
	private boolean needsToBeExecuted() {
		return ! ApplicationPreferences.getBoolean("automatic-export-calls-and-messages-to-excel-enabled-during-pro-time-because-rewarded-ads", false) ||
			Main.getInstance().canUseProFeatures();
	}
	
	/**
	 * Builds the workbook name for one entry from the descriptions of the data types it covers,
	 * sorted without regard to case and joined with "-", plus the period label. With the
	 * shared-file setting on, every selected type is named, so all types of a period point at the
	 * same file. For example, descriptions "b" and "A" give "A-b". A type that has no match in the
	 * values array contributes nothing.
	 */
	private String getFilename(Set<String> types, String currentType, String period) {
		boolean sameFile = ApplicationPreferences.getBoolean("automatic-export-calls-and-messages-to-excel-same-file", ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_USE_SAME_FILE_FOR_ALL_TYPE_OF_DATA_DEFAULT);
		List<String> array = new ArrayList<String>();
		for (String type : types) {
			if (sameFile || type.equals(currentType)) {
				for (int i = 0; i < ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_DATA_TYPES_VALUES.length; i ++) {
					if (ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_DATA_TYPES_VALUES[i].equals(type)) {
						array.add(ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_DATA_TYPES_DESCRIPTIONS[i]);
						break;
					}
				}
			}
		}
		Collections.sort(array, new CompareStringsAlphabetically());
		return getString(R.string.automatic_export_calls_and_messages_workbook_filename_period, StringUtilities.join(array, "-"), period);
	}

	/**
	 * Case-insensitive ordering keeps the type list in the file name independent of the set's
	 * iteration order.
	 */
	private class CompareStringsAlphabetically implements Comparator<String> {
	    public int compare(String a, String b) {
	        return a.compareToIgnoreCase(b);
	    }
	}

	/**
	 * Returns null when no types are selected or the stored export time is later than now.
	 * Otherwise it returns one entry per type for each period from the stored time, or from now on
	 * the first run, up to the period that contains now. An unrecognised period setting gives an
	 * empty list.
	 */
	private List<ExportToExcelData> getExecutionData() {
		Set<String> types = ApplicationPreferences.getStrings("automatic-export-calls-and-messages-to-excel-data-types", ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_DATA_TYPES_DEFAULT);
		if (types.isEmpty()) return null;
		
		List<ExportToExcelData> data = new ArrayList<ExportToExcelData>();
		iStartTime = System.currentTimeMillis();
		String period = ApplicationPreferences.getString("automatic-export-calls-and-messages-to-excel-period", ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_PERIOD_DEFAULT);
		boolean fullBackup = ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_RANGE_FULL.equals(ApplicationPreferences.getString("automatic-export-calls-and-messages-to-excel-range", ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_RANGE_DEFAULT));
		// Incremental mode applies only in the first period. There the export starts at the exact
		// stored time instead of the period's start, so records exported by the previous run are
		// not read again.
		boolean incremental = ! fullBackup && ApplicationPreferences.hasKey("last-automatic-export-calls-and-messages-to-excel");
		long date = ApplicationPreferences.getLong("last-automatic-export-calls-and-messages-to-excel", 0);  // Obtain last calls and messages automatic export date. If zero, this is the first automatic backup
		if (date == 0) date = iStartTime;
		else if (date > iStartTime) return null; // Last automatic backup date is greater than actual time. Don't do backup
		if (ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_PERIOD_MONTLY.equals(period)) {
			while (true) {
				// Outside incremental mode the range is widened to the whole month that contains
				// the date.
				if (! incremental) date = DateTimeUtilities.getFirstInstantOfMonth(date);
				long to = DateTimeUtilities.getLastInstantOfMonth(date);
				for (String type : types) {
            		File file = (Main.getInstance().createFile(null, getFilename(types, type, getString(R.string.month_number, DateTimeUtilities.getMonth(date), DateTimeUtilities.getYear(date))), EXCEL_FILE_EXTENSION, false, fullBackup, true));
            		data.add(new ExportToExcelData(type, file, date, to));
				}
				// The end of this period becomes the start of the next one. The loop ends once a
				// period reaches the start time, so the current, unfinished period is always
				// included.
				if ((date = to) >= iStartTime) return data;
				// Every period after the first is exported whole.
				incremental = false;
			}
		} else if (ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_PERIOD_WEEKLY_STARTING_ON_MONDAY.equals(period) ||
				ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_PERIOD_WEEKLY_STARTING_ON_SUNDAY.equals(period)) {
			// The chosen weekday decides both where each week starts and how getWeekNumber labels
			// it.
			int firstDayOfTheWeek = (ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_PERIOD_WEEKLY_STARTING_ON_MONDAY.equals(period)) ? Calendar.MONDAY : Calendar.SUNDAY;
			while (true) {
				if (! incremental) date = DateTimeUtilities.getFirstInstantOfWeek(date, firstDayOfTheWeek);
				long to = DateTimeUtilities.getLastInstantOfWeek(date, firstDayOfTheWeek);
				for (String type : types) {
            		File file = (Main.getInstance().createFile(null, getFilename(types, type, getString(R.string.week_number, DateTimeUtilities.getWeekNumber(date), DateTimeUtilities.getYear(date))), EXCEL_FILE_EXTENSION, false, fullBackup, true));
            		data.add(new ExportToExcelData(type, file, date, to));
				}
				if ((date = to) >= iStartTime) return data;
				incremental = false;
			}
		} else if (ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_PERIOD_DAILY.equals(period)) {
			while (true) {
				if (! incremental) date = DateTimeUtilities.toMidnightTime(date);
				// Each daily period runs from midnight to the value getNextDay returns for that
				// midnight.
				long to = DateTimeUtilities.getNextDay(date);
				for (String type : types) {
            		File file = (Main.getInstance().createFile(null, getFilename(types, type, getString(R.string.day_number, DateTimeUtilities.getMonthDay(date), DateTimeUtilities.getMonth(date), DateTimeUtilities.getYear(date))), EXCEL_FILE_EXTENSION, false, fullBackup, true));
            		data.add(new ExportToExcelData(type, file, date, to));
				}
				if ((date = to) >= iStartTime) return data;
				incremental = false;
			}
		}
		// Reached only when the period setting matches none of the handled values.
		return data;
	}
	
    /**
     * A forced request skips only the pro-feature check. If automatic export is disabled, the
     * service stops without exporting anything.
     */
    private void doProcess(boolean forceBackup) {
    	if (ApplicationPreferences.getBoolean("automatic-export-calls-and-messages-to-excel", ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_DEFAULT)) {
        	LogUtilities.show(this, "Automatic export calls and messages to Excel is enabled");
        	if (forceBackup || needsToBeExecuted()) {
            	LogUtilities.show(this, "Automatic export calls and messages to Excel needs to be executed");
    			List<ExportToExcelData> data = getExecutionData();
    			if ((data != null) && (! data.isEmpty())) {
    				LogUtilities.show(this, String.format("%d periods needs to be exported", data.size()));
    				// Saved before the first task starts, because completion callbacks look up
    				// later entries in this list.
    				iData = data;
        			data.get(0).execute(this);
    			} else {
            		LogUtilities.show(this, "No one data needs to be exported");
            		stopSelf();
    			}
        	} else {
        		LogUtilities.show(this, "Automatic export calls and messages to Excel don't needs to be executed");
        		// This branch arms the next alarm immediately, even though onDestroy will arm it
        		// again after stopSelf.
        		setNextExecutionTime(this);
        		stopSelf();
        	}
    	} else {
    		LogUtilities.show(this, "Automatic export calls and messages to Excel is disabled");
    		stopSelf();
    	}
    }
    
    /**
     * One unit of work: one data type exported over the time range from iFrom to iTo into one
     * file. ExportToExcelData does not override equals, so indexOf in onExportToExcelTaskFinished
     * finds the entry by identity.
     */
    private class ExportToExcelData {
  		private final String iType;
 		private final File iFile;
 		private final long iFrom, iTo;
 		
 		ExportToExcelData(String type, File file, long from, long to) {
 			iType = type;
 			iFile = file;
 			iFrom = from;
 			iTo = to;
 		}
 		
 		public String getType() { return iType; }
 		public File getFile() { return iFile; }
 		public long getFrom() { return iFrom; }
 		public long getTo() { return iTo; }
 		
 		/**
 		 * A type that matches neither calls nor messages starts no task, so no completion callback
 		 * follows.
 		 */
 		public void execute(Context context) {
 			if (ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_DATA_TYPE_CALLS.equals(iType)) { 
 				AsyncTaskUtilities.execute(new ExportAllCallsToExcelTask(context, this));
 			} else if (ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_DATA_TYPE_MESSAGES.equals(iType)) {
 				AsyncTaskUtilities.execute(new ExportAllMessagesToExcelTask(context, this));
 			}
 		}
 	}
    
    private void onExportToExcelTaskStarting(ExportToExcelData data) {
    	LogUtilities.show(this, String.format("Starting exportation of data from %s to %s into %s",
    		DateTimeUtilities.getStringDateTime(this, 0, data.getFrom(), true), DateTimeUtilities.getStringDateTime(this, 0, data.getTo(), true), data.getFile()));
    }
    
    private void onExportToExcelTaskFinished(boolean result, ExportToExcelData data) {
    	LogUtilities.show(this, String.format("Exportation of data from %s to %s into %s has finished %s",
    		DateTimeUtilities.getStringDateTime(this, 0, data.getFrom(), true), DateTimeUtilities.getStringDateTime(this, 0, data.getTo(), true), data.getFile(),
     		result ? "without errors" : "with errors"));
   		if (result) {
			// The position after the finished entry; entries are stored in time order with all
			// types of a period next to each other.
			int index = iData.indexOf(data) + 1;
			LogUtilities.show(this, String.format("%d periods of %d has been exported", index, iData.size()));
			ExportToExcelData nextData = (index < iData.size()) ? iData.get(index) : null;
	    	// Entries of one period share the same from value, so the stored time is written only
	    	// after the last type of a period finishes. It is the period's end while later periods
	    	// are pending, so a run that fails in one of them exports it again next time, and this
	    	// run's start time after the last one.
	    	if ((nextData == null) || (nextData.getFrom() >= data.getTo())) ApplicationPreferences.putLong("last-automatic-export-calls-and-messages-to-excel", (nextData == null) ? iStartTime : data.getTo());
			// A failed export stops the run without updating the stored time, so the next run
			// starts again from the last fully exported point.
			if (nextData == null) stopSelf();
			else nextData.execute(this);
    	} else stopSelf();
    }
    
    private class ExportAllCallsToExcelTask extends ExportAllCallsToExcelAsyncTask {
    	private final ExportToExcelData iData;
    	
		public ExportAllCallsToExcelTask(Context context, ExportToExcelData data) {
			super(context, data.getFile(), data.getFrom(), data.getTo());
			iData = data;
			// Sets the flag inherited from the base task for this unattended export.
			iBypassToastMessage = true;
		}
		
    	protected void onPreExecute() {
			onExportToExcelTaskStarting(iData);
			super.onPreExecute();
		}
    	
    	protected void onPostExecute (Boolean result) {
    		// The base class finishes its own post-processing before the next entry is started.
    		super.onPostExecute(result);
    		onExportToExcelTaskFinished(result.booleanValue(), iData);
    	}
	}
    
    private class ExportAllMessagesToExcelTask extends ExportAllMessagesToExcelAsyncTask {
    	private final ExportToExcelData iData;
    	
		public ExportAllMessagesToExcelTask(Context context, ExportToExcelData data) {
			super(context, data.getFile(), data.getFrom(), data.getTo());
			iData = data;
			// Sets the same inherited flag as the calls task.
			iBypassToastMessage = true;
		}
		
    	protected void onPreExecute() {
    		onExportToExcelTaskStarting(iData);
			super.onPreExecute();
		}
    	
    	protected void onPostExecute (Boolean result) {
    		super.onPostExecute(result);
    		// Passes the result on so the run moves to the next entry, or stops after a failure.
    		onExportToExcelTaskFinished(result.booleanValue(), iData);
    	}
	}
    
    /**
     * If 12 hours have already passed since the last run, the alarm fires after the 15-minute
     * minimum delay. Otherwise it fires when the 12 hours are up; for example, 10 hours elapsed
     * gives a 2-hour delay. With no stored run time, elapsed is the whole current time, which
     * leads to the 15-minute delay. Nothing is scheduled while automatic export is disabled.
     */
    private static void setNextExecutionTime(Context context) {
    	String action = ACTION_AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL;
    	EnhancedAlarmsReceiver.cancel(context, action);
    	if (ApplicationPreferences.getBoolean("automatic-export-calls-and-messages-to-excel", ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_DEFAULT)) {
    		long elapsed = System.currentTimeMillis() - ApplicationPreferences.getLong(LAST_AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_SERVICE_EXECUTION_KEY, 0);
    		if (AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_INTERVAL < elapsed) {
    			EnhancedAlarmsReceiver.schedule(context, action, null, AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_MIN_DELAY);
    		} else {
    			EnhancedAlarmsReceiver.schedule(context, action, null, AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_INTERVAL - elapsed);
    		}
    	}
    }
    
    /**
     * Recomputes the alarm from the stored last run time, without exporting anything.
     */
    public static void onBootCompleted(Context context) {
    	setNextExecutionTime(context);
    }
    
    public static void onPackageUpdated(Context context) {
    	setNextExecutionTime(context);
    }
    
    /**
     * A settings change starts a forced run at once, so new settings take effect without waiting
     * for the alarm.
     */
    public static void onSettingsChanged(Context context) {
      	run(context, true);
    }
    
    public static void run(Context context, boolean force) {
		Intent intent = new Intent(context, AutomaticExportCallsAndMessagesToExcelService.class).setAction(ACTION_AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL).
			putExtra(EXTRA_FORCE_BACKUP_NOW, force);
		// startForegroundService on O and later requires the startForeground call in onCreate.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) context.startService(intent);
		else context.startForegroundService(intent);
    }
    
	/**
	 * The service is started only, never bound, so no binder is returned.
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}
}
