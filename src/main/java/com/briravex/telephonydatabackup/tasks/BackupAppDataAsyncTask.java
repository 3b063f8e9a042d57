/*
 * Backs up the app's preferences and its application.db database files into a zip archive, or
 * restores them from one, on a background thread. doInBackground passes this task to
 * EnhancedDatabase.acquireLock as the callback whose onDatabaseLockAcquired does the work. That
 * callback runs onBackupRequired or onRestoreRequired according to iOperation. During a restore,
 * unpackZip calls onEntryFileLocated to choose and count the entries to extract, and
 * onEntryFileRestored after each one. The shared iRestoredFilesCount carries that count into the
 * final check. The outcome is sent as an ACTION_OPERATION_ENDED broadcast carrying the operation
 * and result extras.
 */
package com.briravex.telephonydatabackup.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.briravex.telephonydatabackup.ApplicationPreferences;
import com.briravex.telephonydatabackup.calls.CallLogCommon;
import com.briravex.telephonydatabackup.messages.MessageCommon;
import com.briravex.utilities.EnhancedDatabase;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ZipFileUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackupAppDataAsyncTask extends AsyncTask<Void, Void, Boolean> implements EnhancedDatabase.OnDatabaseLockAcquiredCallback, ZipFileUtilities.OnWorkingWithEntryFile {
    /**
     * Built from the class name, so receivers can match this task's broadcast by its action alone.
     */
    public static final String 	ACTION_OPERATION_ENDED = BackupAppDataAsyncTask.class.getName() + ".BACKUP_ENDED";
	
    public static final String 	EXTRA_OPERATION = "operation";
    public static final String	EXTRA_RESULT = "result";

    public static final int	BACKUP_DATA = 1;
    public static final int	RESTORE_DATA = 2;

    private final Context iContext;
    /**
     * Counts the entries accepted by onEntryFileLocated and is never reset, so each instance is
     * good for a single restore.
     */
    private int iRestoredFilesCount = 0;
    
    protected final File iFile;
    protected final int iOperation;
    
    public BackupAppDataAsyncTask (Context context, File file, int operation) {
    	iContext = context;
    	iFile = file;
    	iOperation = operation;
    }
    
    public BackupAppDataAsyncTask (Context context, String string, int operation) {
    	this (context, new File (string), operation);
    }
    
    protected Context getContext () { return iContext; }
        
    private boolean onBackupRequired () throws Exception {
		boolean result = true;
    	// Preferences are exported to a temporary file first so they can be zipped under the entry
    	// name files/preferences.xml.
    	File temporal_file = File.createTempFile("preferences", null);
    	try {
    		Map<String, String> map = new HashMap<String, String> ();
            if (! ApplicationPreferences.backup(getContext(), temporal_file.getPath())) throw new Exception("Can't backup preferences");
            map.put("files/preferences.xml", temporal_file.getPath());
            // Takes every file in the database folder whose name begins with application.db, so
            // companion files go in too; application.db-wal would become
            // databases/application.db-wal.
            File[] database_files = getContext().getDatabasePath("application.db").getParentFile().listFiles();
            if (database_files != null) {
                for (File file : database_files) {
    			    if (file.getName().startsWith("application.db")) {
    				    map.put(String.format("databases/%s", file.getName()), file.getPath());
    			    }
                }
            }
    		// The old archive is removed and its folders created so createZip writes a fresh file
    		// at that path.
    		iFile.delete();
            iFile.getParentFile().mkdirs();
    		// The backup counts as done only if the zip is created and then passes isValid.
    		if ((result = ZipFileUtilities.createZip(iFile.getPath(), map))) result &= ZipFileUtilities.isValid (iFile);
    		if (result) ApplicationPreferences.putLong("last-app-data-backup-time", System.currentTimeMillis());
    		// Dated after that record, so the preferences file it rewrote doesn't count as changed data.
    		if (result) iFile.setLastModified(System.currentTimeMillis());
    	} catch (Exception e) {
    		// Any failure, including a failed preferences export, yields false, and the finally
    		// block still removes the temporary file.
    		LogUtilities.show(this, e); result = false;
    	} finally {
    		temporal_file.delete();
    	}
		return result;
    }
    
	@Override
	public boolean onEntryFileLocated(String base_path, String entry_file) {
		// Returning true extracts an entry; only the preferences entry, databases/application.db
		// and names beginning databases/application.db- are accepted and counted, so
		// databases/other.db is skipped.
		if (entry_file.equals("files/preferences.xml")) { iRestoredFilesCount++; return true; }
        else if (entry_file.equals(String.format("databases/%s", "application.db"))) { iRestoredFilesCount++; return true; }
        else if (entry_file.startsWith(String.format("databases/%s-", "application.db"))) { iRestoredFilesCount++; return true; }
		return false;
	}

	@Override
    public boolean onEntryFileRestored(String base_path, String entry_file) {
		// The preferences entry is imported through ApplicationPreferences.restore and the
		// extracted copy is deleted, while database entries stay where they were unpacked.
		if (entry_file.equals("files/preferences.xml")) {
			boolean result = ApplicationPreferences.restore (getContext(), base_path);
			(new File (base_path)).delete();
			return result;
		} else return true;
    }
	
    private boolean onRestoreRequired () {
		boolean result = ZipFileUtilities.isValid(iFile);
		// Unpacks into the parent of the files folder, so entries named files/... and
		// databases/... land beside the app's own folders.
		if (result) result &= ZipFileUtilities.unpackZip(iFile.getPath(), getContext().getFilesDir().getParentFile().getPath(), this);
		// Fewer than two accepted entries fails the restore, as with an archive holding only
		// files/preferences.xml.
		if (result) result &= iRestoredFilesCount >= 2;
		// These notifications run whether or not the restore succeeded.
		CallLogCommon.onCallsLogDatabaseChanged(getContext());
		MessageCommon.onMessagesDatabaseChanged(getContext());
		return result;
    }
    
    @Override
    public boolean onDatabaseLockAcquired () {
    	try {
    		// An operation other than BACKUP_DATA or RESTORE_DATA falls through and returns false.
    		if (iOperation == BACKUP_DATA) return onBackupRequired ();
    		else if (iOperation == RESTORE_DATA) return onRestoreRequired ();
    	} catch (Exception e) {
    		LogUtilities.show(this, e);
    	}
		return false;
    }
    
    @Override
    protected Boolean doInBackground (Void... params) {
    	long initial_time = System.currentTimeMillis();
    	boolean result = EnhancedDatabase.acquireLock(this);
    	// The broadcast is sent from the background thread as soon as the locked work returns.
    	getContext().sendBroadcast(new Intent (ACTION_OPERATION_ENDED).putExtra(EXTRA_OPERATION, iOperation).putExtra(EXTRA_RESULT, result));
    	LogUtilities.show(this, String.format("Task executed in %d ms", System.currentTimeMillis() - initial_time));
    	return result;
    }
    
	/**
	 * Lists the files a backup covers as they lie on the device: the default shared preferences
	 * file, whose name is built from the package name and which is added without checking that it
	 * exists, and each application.db* file.
	 */
	public static List<File> getFiles (Context context) {
		List<File> files = new ArrayList<File>();
        File data_path = context.getFilesDir().getParentFile();
        files.add(new File(new File(data_path, "shared_prefs"), String.format("%s_preferences.xml", context.getPackageName())));
        File[] database_files = context.getDatabasePath("application.db").getParentFile().listFiles();
        if (database_files != null) {
            for (File file : database_files) {
                if (file.getName().startsWith("application.db")) {
                	files.add(file);
                }
            }
        }
        return files;
	}
}
