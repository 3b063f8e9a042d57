package com.briravex.telephonydatabackup.calls;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;
import android.text.format.DateUtils;

import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.telephonydatabackup.ApplicationPreferences;
import com.briravex.telephonydatabackup.Main;
import com.briravex.telephonydatabackup.R;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;

public class CallLogCommon {
	public interface OnCallsLogOperationConfirmed {
		/**
		 * Called when deletion is confirmed and needs to be done
		 * 
		 * @param also_delete_from_device_calls_log True if system log needs to be deleted too
		 */
		public void onCallsLogDeleteConfirmed(final boolean also_delete_from_device_calls_log);
		
		/**
		 * Called when exportation to device's system calls log is confirmed
		 */
		public void onCallsLogExportToDeviceConfirmed();
		
		/**
		 * Called when exportation to excel file is confirmed
		 * 
		 * @param also_delete_from_database True if application calls log needs to be deleted after exportation
		 * @param also_delete_from_device_calls_log True if system log needs to be deleted after exportation
		 */
		public void onCallsLogExportToExcelConfirmed(final boolean also_delete_from_database,final boolean also_delete_from_device_calls_log);
	}

	/**
	 * Preference key; once it is true, the system-log warning is skipped from then on.
	 */
	private static final String HIDE_SYSTEM_CALLS_LOG_MODIFICATION_CONFIRMATION_DIALOG_KEY = "hide-system-calls-log-modification-confirmation-dialog";

	private static final int CALLS_LOG_DELETE_OPERATION = 1;
	private static final int CALLS_LOG_EXPORT_TO_DEVICE_OPERATION = 2;
	private static final int CALLS_LOG_EXPORT_TO_EXCEL_OPERATION = 3;

	/**
	 * The action string is built from the class name, so renaming or moving this class changes
	 * what receivers must match.
	 */
	public static final String ACTION_CALLS_LOG_DATABASE_CHANGED = CallLogCommon.class.getName() + ".CALLS_LOG_DATABASE_CHANGED";
	private static long iLastPhoneCallsDatabaseChangedTime = 0;
    
	/**
	 * Retrieves a string with Call's start date and time
	 * 
	 * @param context Context under the work is done
	 * @param start_time Call's start time time value
	 * 
     * @return A string with the call's start date and time
     */
    public static String getCallStartDateTimeString(final Context context,final long start_time) {
    	return DateTimeUtilities.getStringDateTime(context,R.string.date_time,start_time,false);
    }
    
    /**
	 * Retrieves a string with Call's start time
	 * 
	 * @param context Context under the work is done
	 * @param start_time Call's start time time value
	 * 
     * @return A string with the call's start time
     */
    public static String getCallStartTimeString(final Context context,final long start_time) {
    	return DateTimeUtilities.getStringTime(context,start_time,false);
    }
    
    /**
	 * Retrieves a string with Call's duration
	 * 
	 * @param context Context under the work is done
	 * @param duration Call's duration
	 * @param type Call's type
	 * 
     * @return A readable string with the call's duration
     */
    public static String getCallDurationString(final Context context,final long duration,final int type) {
    	// A negative duration on a missed call gets a fixed text instead of a count.
    	if ((duration < 0) && (type == CallLog.Calls.MISSED_TYPE)) return context.getString(R.string.ringing_time_less_than_one_second);
    	List<String> lst = new ArrayList<String>();
    	// Duration is in seconds and is worked through in milliseconds, each unit taken off
    	// leaving the remainder. Example: 3725 s for an answered call gives 1 hour, 2 minutes, 5
    	// seconds.
    	long ms = duration * DateUtils.SECOND_IN_MILLIS, time;
    	if (ms >= DateUtils.HOUR_IN_MILLIS) {
    		time = ms / DateUtils.HOUR_IN_MILLIS;
    		lst.add(context.getString(R.string.hours,time));
    		ms -= time * DateUtils.HOUR_IN_MILLIS;
    	}if ((type != CallLog.Calls.MISSED_TYPE) || (ms >= DateUtils.MINUTE_IN_MILLIS)) {
    		time = ms / DateUtils.MINUTE_IN_MILLIS;
    		lst.add(context.getString(R.string.minutes,time));
    		ms -= time * DateUtils.MINUTE_IN_MILLIS;
    	}time = ms / DateUtils.SECOND_IN_MILLIS;
    	lst.add(context.getString(R.string.seconds,time));
    	// ms still holds the seconds remainder here. When it is zero, as for a missed call of 0 s
    	// or exactly 60 s, the plain list is returned; otherwise the list is wrapped in the
    	// ringing-time text.
    	if (type == CallLog.Calls.MISSED_TYPE) {
    		if (ms == 0) return StringUtilities.join(lst,context.getString(R.string.strings_middle_separator),context.getString(R.string.strings_last_separator));
    		else return context.getString(R.string.ringing_time,StringUtilities.join(lst,context.getString(R.string.strings_middle_separator),context.getString(R.string.strings_last_separator)));
    	}else return StringUtilities.join(lst,context.getString(R.string.strings_middle_separator),context.getString(R.string.strings_last_separator));
    }

    /**
	 * Converts a call's type into its readable form
	 * 
	 * @param context Context under the work is done
	 * @param type Call's type
	 * 
     * @return Call's type in readable form
     */
    public static String getCallTypeString(final Context context, final int type) {
    	switch (type) {
    	case CallLog.Calls.INCOMING_TYPE:
    		return context.getString(R.string.incoming_call);
    	case CallLog.Calls.OUTGOING_TYPE:
    		return context.getString(R.string.outgoing_call);
    	case CallLog.Calls.VOICEMAIL_TYPE:
    		return context.getString(R.string.voicemail_call);
    	// Missed calls and every type not listed above share the missed-call text. getCallTypeIcon
    	// uses the same fallback.
    	default:
    		return context.getString(R.string.missed_call);
    	}
    }
    
    /**
     * Shared last step for any action that touches the device's own call log. It shows a warning
     * unless the user chose not to see it again, then reports the operation to the listener.
     * Cancelling leaves the listener uncalled, and an operation code other than the three
     * constants does nothing. An export to Excel also deletes from the app database only when
     * the user ticked that too.
     */
    private static void onSystemCallsLogUpdateSelected(final Activity activity,final OnCallsLogOperationConfirmed listener,final int operation) { onSystemCallsLogUpdateSelected(activity,listener,operation,true); }
    
    private static void onSystemCallsLogUpdateSelected(final Activity activity,final OnCallsLogOperationConfirmed listener,final int operation,final boolean also_delete_from_database) {
    	if (!ApplicationPreferences.getBoolean(HIDE_SYSTEM_CALLS_LOG_MODIFICATION_CONFIRMATION_DIALOG_KEY,false)) {
    		ShowMessageDialog dlg = new ShowMessageDialog(activity,activity.getString(R.string.modify_system_calls_log_advertisement),false);
    		dlg.setTitle(R.string.warning);
    		dlg.setButton(DialogInterface.BUTTON_POSITIVE,activity.getString(R.string.accept_button),new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog,int which) {
    				// The preference is saved only on accept, so ticking the box and then
    				// cancelling keeps the warning.
    				if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked()) ApplicationPreferences.putBoolean(HIDE_SYSTEM_CALLS_LOG_MODIFICATION_CONFIRMATION_DIALOG_KEY,true);
    				if (operation == CALLS_LOG_DELETE_OPERATION) listener.onCallsLogDeleteConfirmed(true);
    				else if (operation == CALLS_LOG_EXPORT_TO_DEVICE_OPERATION) listener.onCallsLogExportToDeviceConfirmed();
    				else if (operation == CALLS_LOG_EXPORT_TO_EXCEL_OPERATION) listener.onCallsLogExportToExcelConfirmed(also_delete_from_database,true);
   				}
   			});
    		dlg.setButton(DialogInterface.BUTTON_NEGATIVE,activity.getString(R.string.cancel_button),(DialogInterface.OnClickListener) null);
			dlg.show();
    	}else if (operation == CALLS_LOG_DELETE_OPERATION) listener.onCallsLogDeleteConfirmed(true);
    	else if (operation == CALLS_LOG_EXPORT_TO_DEVICE_OPERATION) listener.onCallsLogExportToDeviceConfirmed();
    	else if (operation == CALLS_LOG_EXPORT_TO_EXCEL_OPERATION) listener.onCallsLogExportToExcelConfirmed(also_delete_from_database,true);
    }
    
    /**
     * n picks the plural form and is also the number shown. Leaving the box unticked confirms at
     * once, without the system-log warning.
     */
    public static void onCallsLogDeleteSelected(final Activity activity,final int n,final OnCallsLogOperationConfirmed listener) {
    	ShowMessageDialog dlg = new ShowMessageDialog(activity,activity.getResources().getQuantityString(R.plurals.delete_calls_log_confirmation,n,n),false);
		dlg.setTitle(R.string.delete);
		dlg.setCheckText(R.string.delete_also_from_calls_log);
		dlg.setButton(DialogInterface.BUTTON_POSITIVE,activity.getString(R.string.accept_button),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
		    	if (((ShowMessageDialog) dialog).isCheckChecked()) onSystemCallsLogUpdateSelected(activity,listener,CALLS_LOG_DELETE_OPERATION);
		    	else listener.onCallsLogDeleteConfirmed(false);
	   		}
		});
		dlg.setButton(DialogInterface.BUTTON_NEGATIVE,activity.getString(R.string.cancel_button),(DialogInterface.OnClickListener) null);
		dlg.show();
	}
    
    /**
     * Exporting into the device log always modifies the system log, so it always goes through the
     * warning step.
     */
    public static void onCallsLogExportToDeviceSelected(final Activity activity,final int n,final OnCallsLogOperationConfirmed listener) {
    	ShowMessageDialog dlg = new ShowMessageDialog(activity,activity.getResources().getQuantityString(R.plurals.export_calls_log_to_device_confirmation,n,n));
    	dlg.setTitle(R.string.export_to_device);
		dlg.setButton(DialogInterface.BUTTON_POSITIVE,activity.getString(R.string.accept_button),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				onSystemCallsLogUpdateSelected(activity,listener,CALLS_LOG_EXPORT_TO_DEVICE_OPERATION);
	   		}
		});
		dlg.setButton(DialogInterface.BUTTON_NEGATIVE,activity.getString(R.string.cancel_button),(DialogInterface.OnClickListener) null);
		dlg.show();    	
    }
    
    public static void onCallsLogExportToExcelSelected(final Activity activity,final int n,final OnCallsLogOperationConfirmed listener) {
    	// Without pro features only the premium dialog is shown, and the listener is never called.
    	if (Main.getInstance().canUseProFeatures()) {
    		ShowMessageDialog dlg = new ShowMessageDialog(activity,activity.getResources().getQuantityString(R.plurals.export_calls_log_to_excel_confirmation,n,n),false,false);
			dlg.setTitle(R.string.export_to_excel);
			dlg.setCheckText(0,R.string.delete_also_from_app_database);
			dlg.setCheckText(1,R.string.delete_also_from_calls_log);
			dlg.setButton(DialogInterface.BUTTON_POSITIVE,activity.getString(R.string.accept_button),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				ShowMessageDialog dlg = (ShowMessageDialog) dialog;
		    	// When box 1 (system log) is ticked, the warning comes first, and box 0 goes along.
		    	if (dlg.isCheckChecked(1)) onSystemCallsLogUpdateSelected(activity,listener,CALLS_LOG_EXPORT_TO_EXCEL_OPERATION,dlg.isCheckChecked(0));
		    	else listener.onCallsLogExportToExcelConfirmed(dlg.isCheckChecked(0),false);
	   		}
			});
			dlg.setButton(DialogInterface.BUTTON_NEGATIVE,activity.getString(R.string.cancel_button),(DialogInterface.OnClickListener) null);
			dlg.show();
		}else Main.getInstance().showPremiumFeatureDialog(activity);
    }
    
    public static void makeCall(final Activity activity,final String phoneNumber) {
    	try {
    		// ACTION_DIAL only opens the dialer with the number filled in and places no call by
    		// itself. A missing dialer or any other failure is logged and swallowed.
    		Intent intent = new Intent(Intent.ACTION_DIAL);
    		intent.setData(Uri.parse("tel:" + phoneNumber));
    		activity.startActivity(intent);
    	}catch(Exception e) { LogUtilities.show(CallLogCommon.class,e); }
    }
    
    public static void openPhoneApp(final Activity activity) {
    	try { activity.startActivity(new Intent(Intent.ACTION_DIAL)); }
    	catch(Exception e) { LogUtilities.show(CallLogCommon.class,e); }
    }
    
    public static void onCallsLogDatabaseChanged(final Context context) {
    	// The time is set before the broadcast so that receivers calling
    	// getLastPhoneCallsDatabaseChangedTime already see it. The value lives only in this
    	// process and is 0 until the first change.
    	iLastPhoneCallsDatabaseChangedTime = System.currentTimeMillis();
    	context.sendBroadcast(new Intent(ACTION_CALLS_LOG_DATABASE_CHANGED));
    }
    
    public static long getLastPhoneCallsDatabaseChangedTime() {
    	return iLastPhoneCallsDatabaseChangedTime;
    }
    
    public static int getCallTypeIcon(final Context context,final int type) {
    	switch (type) {
    	  case CallLog.Calls.INCOMING_TYPE:
    		return R.drawable.ic_incoming_call;
    	  case CallLog.Calls.OUTGOING_TYPE:
      		return R.drawable.ic_outgoing_call;
      	  case CallLog.Calls.VOICEMAIL_TYPE:
      		return R.drawable.ic_voicemail_call;
      	  default:
      		return R.drawable.ic_missed_call;
       }
    }  
}
