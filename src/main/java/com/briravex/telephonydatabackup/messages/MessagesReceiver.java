/*
 * Turns incoming-SMS broadcasts and sent-status broadcasts into a MessagesBackupService run marked
 * as a possible provider change, so the service waits before querying. For sent status it also
 * shows a toast. On O and later it uses startForegroundService, which MessagesBackupService
 * matches by calling startForeground in onCreate.
 */
package com.briravex.telephonydatabackup.messages;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.briravex.telephonydatabackup.R;
import com.briravex.utilities.LogUtilities;

public class MessagesReceiver extends BroadcastReceiver {
    public static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    /**
     * Qualified by the class name so it cannot clash with other apps' actions.
     */
    public static final String ACTION_SMS_SENT = MessagesReceiver.class.getName() + ".SMS_SENT";

    @Override
    public void onReceive(Context context, Intent intent) {
    	String event = intent.getAction();
    	LogUtilities.show(this, String.format("Received event '%s'", event));
		if (ACTION_SMS_RECEIVED.equals(event)) {
			Intent serviceIntent = new Intent(context, MessagesBackupService.class).setAction(MessagesBackupService.ACTION_BACKUP_MESSAGES).putExtra(MessagesBackupService.EXTRA_DATABASE_POTENTIALLY_CHANGED, true);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) context.startService(serviceIntent);
			else context.startForegroundService(serviceIntent);
		} else if (ACTION_SMS_SENT.equals(event)) {
			// Anything other than RESULT_OK is reported as a failed send.
			Toast.makeText(context, (getResultCode() != Activity.RESULT_OK) ? R.string.message_cant_be_sent : R.string.message_sent, Toast.LENGTH_LONG).show();
			Intent serviceIntent = new Intent(context, MessagesBackupService.class).setAction(MessagesBackupService.ACTION_BACKUP_MESSAGES).putExtra(MessagesBackupService.EXTRA_DATABASE_POTENTIALLY_CHANGED, true);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) context.startService(serviceIntent);
			else context.startForegroundService(serviceIntent);
		}
    }
}
