/*
 * Keeps a foreground service that watches the SMS provider and starts MessagesBackupService after
 * changes settle. A ContentObserver reports every change to a static handler. The handler drops
 * any pending request and posts a new one 5 seconds later, so a burst of changes triggers one
 * backup. onCreate makes the service the handler's owner before registering the observer, and
 * onDestroy undoes both. setServiceState starts or stops the service from the two backup
 * preferences.
 */
package com.briravex.telephonydatabackup.messages;

import android.app.Notification;
import android.app.Notification.Builder;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.text.format.DateUtils;

import com.briravex.telephonydatabackup.ApplicationPreferences;
import com.briravex.telephonydatabackup.MainActivity;
import com.briravex.telephonydatabackup.R;
import com.briravex.telephonydatabackup.devicedrivers.DeviceMessagesDatabaseDriver;
import com.briravex.utilities.EnhancedHandler;
import com.briravex.utilities.LogUtilities;

public class SendedMessagesDatabaseObserverService extends Service {
	private static final int NOTIFICATION_ID = 100003;
	
	/**
	 * Static, so it is created once and outlives service instances; the current service is
	 * attached to it as owner.
	 */
	private static SendedMessagesDatabaseObserverHandler iHandler = null;
	private SendedMessagesDatabaseObserver iContentObserver;

	private static class SendedMessagesDatabaseObserverHandler extends EnhancedHandler {
		/**
		 * Debounce window; each new change restarts it.
		 */
		private static final long DELAY_BEFORE_PROCESS_DATABASE_CHANGES = 5 * DateUtils.SECOND_IN_MILLIS;
		
		private static final int PROCESS_DATABASE_CHANGES = 1;
		
	    @Override
		protected void onHandleMessage(Message msg) {
    		switch(msg.what) {
    			case PROCESS_DATABASE_CHANGES:
    				processDatabaseChanges();
					break;
    		}
    	}
    	
    	private void processDatabaseChanges() {
			// Uses the owning service as the context, so this relies on onCreate having set the
			// owner.
			Intent intent = new Intent(((SendedMessagesDatabaseObserverService) getOwner()), MessagesBackupService.class);
			intent.setAction(MessagesBackupService.ACTION_BACKUP_MESSAGES);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) ((SendedMessagesDatabaseObserverService) getOwner()).startService(intent);
			else ((SendedMessagesDatabaseObserverService) getOwner()).startForegroundService(intent);
    	}
    	
    	/**
    	 * Example: changes at 0 s, 2 s and 4 s leave a single request, which fires at 9 s.
    	 */
    	public synchronized void onDatabaseChanged() {
    		removeMessages(PROCESS_DATABASE_CHANGES);
    		sendEmptyMessageDelayed(PROCESS_DATABASE_CHANGES, DELAY_BEFORE_PROCESS_DATABASE_CHANGES);
    	}
    	
    	@Override
		protected void onOwnerUnassigned() {
    		removeMessages(PROCESS_DATABASE_CHANGES);
    	}
	};
	
	class SendedMessagesDatabaseObserver extends ContentObserver {
		/**
		 * iHandler must already exist, because onChange calls are delivered through it.
		 */
		public SendedMessagesDatabaseObserver() { super(iHandler); }
		
		@Override
		public void onChange(boolean selfChange) { iHandler.onDatabaseChanged(); }
		
		/**
		 * Passing true also reports changes on child URIs under the SMS content URI.
		 */
		public void enable() { getContentResolver().registerContentObserver(DeviceMessagesDatabaseDriver.SMS_CONTENT_URI, true, this); }
		
		public void disable() { getContentResolver().unregisterContentObserver(this); }
	};
	
    @Override
	public void onCreate() {
    	super.onCreate();
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForeground(NOTIFICATION_ID, getNotification());
    	// Must run before the observer is constructed, since its constructor reads iHandler.
    	if (iHandler == null) iHandler = new SendedMessagesDatabaseObserverHandler();
    	iHandler.setOwner(this);
		iContentObserver = new SendedMessagesDatabaseObserver();
    	LogUtilities.show(this, "Class created");
		iContentObserver.enable();
	}

	@Override
	public void onDestroy() {
		// Detaching first cancels any pending request before observation stops.
		iHandler.unsetOwner(this);
		iContentObserver.disable();
		LogUtilities.show(this, "Class destroyed");
		super.onDestroy();
	}

	private Notification getNotification() {
    	Builder builder = new Builder(getBaseContext());
    	builder.setContentText(getString(R.string.sended_messages_database_observer_service));
    	builder.setSmallIcon(R.drawable.ic_stat_notification);
    	builder.setContentIntent(PendingIntent.getActivity(getBaseContext(), NOTIFICATION_ID, new Intent(getBaseContext(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
    	builder.setWhen(System.currentTimeMillis());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) builder.setShowWhen(true);
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) builder.setPriority(Notification.PRIORITY_MIN);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setChannelId("sended-messages-database-observer");
    	return builder.build();
	}
	
	public static void setServiceState(Context context) {
		// The non-short-circuit & evaluates both preferences; the service runs only when both are
		// true.
		boolean active = ApplicationPreferences.getBoolean("backup-text-messages", ApplicationPreferences.BACKUP_TEXT_MESSAGES_DEFAULT) &
						  ApplicationPreferences.getBoolean("backup-sent-messages-on-the-fly", ApplicationPreferences.BACKUP_SENT_MESSAGES_ON_THE_FLY_DEFAULT);
		Intent intent = new Intent(context, SendedMessagesDatabaseObserverService.class);
		if (active) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) context.startService(intent);
			else context.startForegroundService(intent);
		}
	    else context.stopService(intent);
	}

	public static void onBootCompleted(Context context) { setServiceState(context); }

	public static void onPackageUpdated(Context context) { setServiceState(context); }

	/**
	 * Returning null means clients cannot bind; the service only runs when started.
	 */
	@Override
	public IBinder onBind(Intent intent) { return null; }
}
