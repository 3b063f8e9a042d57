/*
 * Receives system broadcasts and forwards boot completion and the replacement of this app's own
 * package to static hooks of four services, passing the same context to each in a fixed order. For
 * BackupAppDataService both hooks just reschedule its backup alarm.
 */
package com.briravex.telephonydatabackup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briravex.telephonydatabackup.messages.MessagesBackupService;
import com.briravex.telephonydatabackup.messages.SendedMessagesDatabaseObserverService;
import com.briravex.utilities.LogUtilities;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // equals is called on the constants, so a null action falls through both branches safely.
        String action = intent.getAction();
        LogUtilities.show(this, String.format("Received event %s", action));
        // Boot and the app's own update set the schedules again; other actions are only logged.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // Each service's hook is called even if an earlier one has nothing to schedule.
            MessagesBackupService.onBootCompleted(context);
            BackupAppDataService.onBootCompleted(context);
            AutomaticExportCallsAndMessagesToExcelService.onBootCompleted(context);
            SendedMessagesDatabaseObserverService.onBootCompleted(context);
		} else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // A matching set of hooks runs after the app is updated, since that can clear alarms
            // set earlier.
            MessagesBackupService.onPackageUpdated(context);
            BackupAppDataService.onPackageUpdated(context);
            AutomaticExportCallsAndMessagesToExcelService.onPackageUpdated(context);
            SendedMessagesDatabaseObserverService.onPackageUpdated(context);
		}
	}
}
