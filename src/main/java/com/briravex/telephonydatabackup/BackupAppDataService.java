/*
 * Runs the automatic app data backup as an Android service, started through run() with an action
 * and a force flag. onStartCommand passes the flag to doProcess, which checks the preference and
 * whether any file changed since the last backup, then either starts a background backup task or
 * stops at once. The task's onPostExecute and the no-work branch both reschedule and call
 * stopSelf, and onDestroy reschedules again. onCreate cancels any pending alarm for the action, so
 * only the schedule set when the run ends stays active.
 */
package com.briravex.telephonydatabackup;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.briravex.telephonydatabackup.tasks.BackupAppDataAsyncTask;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.EnhancedAlarmsReceiver;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ThreadUtilities;

import java.io.File;
import java.util.List;

public class BackupAppDataService extends Service {
    /**
     * 15 * 60 * 1000 = 900,000 ms, the delay used when the last backup is already older than the
     * interval.
     */
    private static final long AUTOMATIC_APP_DATA_BACKUP_MIN_DELAY = 15 * 60 * 1000;
    /**
     * 12 * 60 * 60 * 1000 = 43,200,000 ms; the product still fits in int before widening to long.
     */
    private static final long AUTOMATIC_APP_DATA_BACKUP_INTERVAL = 12 * 60 * 60 * 1000;

    /**
     * Serves both as the intent action checked in onStartCommand and as the alarm key given to
     * EnhancedAlarmsReceiver.
     */
    public static final String ACTION_BACKUP_APP_DATA = BackupAppDataService.class.getName() + ".BACKUP_APP_DATA";
    public static final String EXTRA_FORCE_BACKUP_NOW = "force-backup-now";

    /**
     * Also used as the request code of the notification's PendingIntent.
     */
    private static final int NOTIFICATION_ID = 100004;

    @Override
    public void onCreate() {
        super.onCreate();
        // On O and later, run() uses startForegroundService, which requires the service to call
        // startForeground soon after starting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForeground(NOTIFICATION_ID, getNotification());
        LogUtilities.show(this, "Class created");
        // Keeps a pending alarm from firing during this run; a fresh one is set when the run ends.
        EnhancedAlarmsReceiver.cancel(this, ACTION_BACKUP_APP_DATA);
    }

    @Override
    public void onDestroy() {
        // Runs on every stop, including the disabled branch, where setNextExecutionTime only
        // cancels and schedules nothing.
        setNextExecutionTime(this);
        super.onDestroy();
        LogUtilities.show(this, "Class destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields a null action, so nothing is done for it.
        String action = intent == null ? null : intent.getAction();
        LogUtilities.show(this, String.format("Received request '%s'", action));
        if (BackupAppDataService.ACTION_BACKUP_APP_DATA.equals(action))
            doProcess(intent.getBooleanExtra(EXTRA_FORCE_BACKUP_NOW, false));
        // The service is not recreated after being killed; the alarm drives the next run instead.
        return START_NOT_STICKY;
    }

    private Notification getNotification() {
        final Notification.Builder notification = new Notification.Builder(getBaseContext());
        notification.setContentText(getString(R.string.backup_app_data_service));
        notification.setSmallIcon(R.drawable.ic_stat_notification);
        // Tapping the notification opens MainActivity.
        notification.setContentIntent(PendingIntent.getActivity(getBaseContext(), NOTIFICATION_ID, new Intent(getBaseContext(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
        notification.setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) notification.setShowWhen(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) notification.setPriority(Notification.PRIORITY_MIN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) notification.setChannelId("backup-app-data");
        return notification.build();
    }

    /**
     * True when no last backup is recorded, or when any file from getFiles is newer than it: a
     * backup modified at 1000 and a file at 1500 give true, and an empty list gives false.
     */
    private boolean needsToBeExecuted() {
        File lastBackup = ApplicationPreferences.LocalBackup.getLastBackup();
        if (lastBackup != null) {
            List<File> files = BackupAppDataAsyncTask.getFiles(this);
            long time = lastBackup.lastModified();
            for (File file : files) if (file.lastModified() > time) return true;
            return false;
        }
        return true;
    }

    private void doProcess(boolean force) {
        if (ApplicationPreferences.getBoolean("automatic-app-data-backup", ApplicationPreferences.AUTOMATIC_APP_DATA_BACKUP_DEFAULT)) {
            LogUtilities.show(this, "Automatic app data backup is enabled");
            // A forced run skips the change check.
            if (force || needsToBeExecuted()) {
                LogUtilities.show(this, "Automatic app data backup needs to be executed");
                // The service stays alive until the task's onPostExecute calls stopSelf.
                AsyncTaskUtilities.execute(new BackupAppDataTask(force));
            } else {
                LogUtilities.show(this, "Automatic app data backup don't needs to be executed");
                setNextExecutionTime(this);
                stopSelf();
            }
        } else {
            LogUtilities.show(this, "Automatic app data backup is disabled");
            stopSelf();
        }
    }

    // Schedules the next run: soon if the last backup is older than the interval, otherwise when the interval expires
    private static void setNextExecutionTime(Context context) {
        EnhancedAlarmsReceiver.cancel(context, ACTION_BACKUP_APP_DATA);
        if (ApplicationPreferences.getBoolean("automatic-app-data-backup", ApplicationPreferences.AUTOMATIC_APP_DATA_BACKUP_DEFAULT)) {
            // With no stored time the default 0 makes the elapsed time huge, so the short delay is
            // used; 5 h elapsed (18,000,000 ms) instead gives 43,200,000 - 18,000,000 = 25,200,000
            // ms, i.e. 7 h.
            long nextIntervalTime = System.currentTimeMillis() - ApplicationPreferences.getLong("last-app-data-backup-time", 0L);
            // Exactly 12 h elapsed takes the else branch with a delay of 0.
            if (AUTOMATIC_APP_DATA_BACKUP_INTERVAL < nextIntervalTime) EnhancedAlarmsReceiver.schedule(context, ACTION_BACKUP_APP_DATA, null, AUTOMATIC_APP_DATA_BACKUP_MIN_DELAY);
            else EnhancedAlarmsReceiver.schedule(context, ACTION_BACKUP_APP_DATA, null, AUTOMATIC_APP_DATA_BACKUP_INTERVAL - nextIntervalTime);
        }
    }

    public static void onBootCompleted(Context context) {
        setNextExecutionTime(context);
    }

    public static void onPackageUpdated(Context context) {
        setNextExecutionTime(context);
    }

    public static void onSettingsChanged(Context context) {
        setNextExecutionTime(context);
    }

    /**
     * Both hooks above and this entry point funnel into the same action; force makes the task skip
     * the change check.
     */
    public static void run(Context context, boolean force) {
        Intent intent = new Intent(context, BackupAppDataService.class).setAction(BackupAppDataService.ACTION_BACKUP_APP_DATA).putExtra(BackupAppDataService.EXTRA_FORCE_BACKUP_NOW, force);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
        else context.startService(intent);
    }

    /**
     * Non-static so it can call the service's stopSelf and getBaseContext.
     */
    private class BackupAppDataTask extends BackupAppDataAsyncTask {
        /**
         * 10,000 ms wait applied only to forced backups.
         */
        private static final long INTERVAL_BEFORE_START_BACKUP = 10000;
        private final boolean iForcedBackup;

        BackupAppDataTask(boolean force) {
            super(BackupAppDataService.this.getBaseContext(), ApplicationPreferences.LocalBackup.getEligible(), BackupAppDataAsyncTask.BACKUP_DATA);
            iForcedBackup = force;
        }

        @Override
        protected Boolean doInBackground(Void ... params) {
            // The sleep runs on the background thread, so the UI is not held.
            if (iForcedBackup) ThreadUtilities.sleep(INTERVAL_BEFORE_START_BACKUP);
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The base handling runs first, then the result is logged, the next run scheduled and
            // the service stopped.
            super.onPostExecute(result);
            LogUtilities.show(this, String.format("Automatic data backup results: %s", Boolean.toString(result)));
            BackupAppDataService.setNextExecutionTime(BackupAppDataService.this.getBaseContext());
            // This leads to onDestroy, which calls setNextExecutionTime a second time; it cancels
            // and sets the same schedule again.
            BackupAppDataService.this.stopSelf();
        }
    }
}
