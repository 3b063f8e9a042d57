/*
 * Wraps the app's default SharedPreferences in static typed getters and setters, and each setter
 * commits at once. It also holds the keys, value lists and defaults for every setting, stamps a
 * schema version and migrates older stored data. All preferences can be serialized to a file and
 * restored from one, and the nested LocalBackup finds the backup file in the configured folder.
 * initialize(Context) must run before anything else, because every access goes through the stored
 * context. Inside it, the defaults are loaded before the migration, which needs the default backup
 * folder.
 */
package com.briravex.telephonydatabackup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.briravex.utilities.LogUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplicationPreferences {

	// Attributes
	private static final String GOOGLE_DRIVE_DEVICE_ID_KEY = "google-drive-device-id";
	
	/**
	 * Public key for the license check time; preferences older than 3.0 have it removed during the
	 * upgrade.
	 */
	public static final String LAST_LICENSE_VERIFICATION_TIME = "last-license-verification-time";
	
	/**
	 * Stored as a float, so migration steps compare it with float thresholds such as 2.0f and
	 * 4.1f.
	 */
	private static final String VERSION_KEY = "version";
	/**
	 * Written at the end of every initialize in which the stored version differs. Raising it and
	 * adding a matching step in upgrade is how a new migration runs.
	 */
	private static final float VERSION_VALUE = 4.3f;
	
	/**
	 * Set only by initialize and read by every preference access. Until initialize has run, the
	 * accessors have no context to open the preferences with.
	 */
	private static Context iContext = null;
	
	private static Context getContext() { return ApplicationPreferences.iContext; }
	
	// Migrate and clean obsolete preferences
	@SuppressWarnings("deprecation")
	private static SharedPreferences.Editor upgrade(SharedPreferences aPreferences, float aVersion) {
		// Returns null when no step applies, which means a stored version of 4.3 or more.
		// Otherwise it returns one uncommitted editor shared by all steps, which the caller
		// commits together with the new version number. The steps add up in order: a stored 4.0
		// runs the 4.1, 4.2 and 4.3 steps, and a missing version (0) runs every step.
		SharedPreferences.Editor theEditor = null;
		String theSourceFolder;
		// Because the folder key written here is not committed yet, getEligible still resolves
		// from the stored key or the default. The default is the same TelephonyDataBackup folder,
		// so ".../TelephonyDataBackup/data" is renamed to
		// ".../TelephonyDataBackup/telephony-data-backup.bin". When the old data file is missing,
		// its parent folder is created instead.
		if (aVersion < 2.0f) {
			theEditor = aPreferences.edit();
			theSourceFolder = Environment.getExternalStorageDirectory().getPath() + "/TelephonyDataBackup";
			theEditor.putString("local-backups-folder", theSourceFolder);
			theSourceFolder = String.format("%s/data", theSourceFolder);
			File theSourceFile = new File(theSourceFolder);
			if (theSourceFile.exists()) theSourceFile.renameTo(LocalBackup.getEligible());
			else theSourceFile.getParentFile().mkdirs();
		}
		if (aVersion < 3.0f) {
			if (theEditor == null) theEditor = aPreferences.edit();
			// Same string as LAST_LICENSE_VERIFICATION_TIME, so older preferences lose the stored
			// check time.
			theEditor.remove("last-license-verification-time");
		}
		if (aVersion < 4.0f) {
			if (theEditor == null) theEditor = aPreferences.edit();
			// Any install below 4.0, including a first run with no stored version, gets the
			// current moment as its last text-message backup time.
			theEditor.putLong("last-backup-text-messages-time", System.currentTimeMillis());
		}
		if (aVersion < 4.1f) {
			if (theEditor == null) theEditor = aPreferences.edit();
			theEditor.remove("cookies-consent-obtained");
		}
		if (aVersion < 4.2f) {
			if (theEditor == null) theEditor = aPreferences.edit();
			theEditor.remove("last-automatic-export-calls-and-messages-to-excel");
		}
		if (aVersion < 4.3f) {
			if (theEditor == null) theEditor = aPreferences.edit();
			// Moves the backup folder to the app-specific external files directory named
			// "backups", overriding any folder chosen earlier. The editor is not committed yet, so
			// getEligible still gives the backup in the earlier folder, which moves along.
			File theBackup = LocalBackup.getEligible(), theFolder = getContext().getExternalFilesDir("backups");
			// Written over the value from the pre-2.0 step when both run, so after a full
			// migration the folder key always points at the app-specific directory.
			theEditor.putString("local-backups-folder", theFolder.getPath());
			if (theBackup.exists()) theBackup.renameTo(new File(theFolder, theBackup.getName()));
		}
		return theEditor;
	}
	
	// Constants initializer
	private static boolean iContstantsInitialized = false;
	/**
	 * Runs at most once per process because of the flag below. Later initialize calls, such as the
	 * one after a restore, keep the values loaded the first time.
	 */
	@SuppressWarnings("deprecation")
	private static void initializeConstants() {
		if (! iContstantsInitialized) {
			Context theContext = getContext();
			// Boolean.parseBoolean yields true only for "true" in any letter case; any other
			// resource text becomes false.
			BACKUP_PHONE_CALLS_DEFAULT = Boolean.parseBoolean(theContext.getString(R.string.backup_phone_calls_default));
			BACKUP_TEXT_MESSAGES_DEFAULT = Boolean.parseBoolean(theContext.getString(R.string.backup_text_messages_default));
			// Integer.parseInt throws NumberFormatException if the resource is not a plain
			// integer, and that would abort initialize.
			AUTOMATICALLY_REMOVE_OLD_CALLS_FROM_CALLSLOG_DEFAULT = Integer.parseInt(theContext.getString(R.string.automatically_remove_old_calls_from_callslog_default));
			// Used when the folder key is absent. The 4.3 migration writes an explicit folder, so
			// after it this default is reached only if the key is later removed.
			LOCAL_BACKUPS_FOLDER_DEFAULT = Environment.getExternalStorageDirectory().getPath() + "/TelephonyDataBackup";
			AUTOMATIC_APP_DATA_BACKUP_DEFAULT = Boolean.parseBoolean(theContext.getString(R.string.automatic_app_data_backup_default));
			SYNCHRONIZE_APP_DATA_BACKUP_WITH_GOOGLE_DRIVE_DEFAULT = Boolean.parseBoolean(theContext.getString(R.string.synchronize_app_data_backup_with_google_drive_default));
			SYNCHRONIZE_APP_DATA_BACKUP_WITH_GOOGLE_DRIVE_ONLY_ONE_TIME_PER_DAY_DEFAULT = Boolean.parseBoolean(theContext.getString(R.string.synchronize_app_data_backup_with_google_drive_one_time_per_day_default));
			FIRST_ACTIVE_TAB_DEFAULT = theContext.getString(R.string.first_active_tab_default);
			// The value and description arrays are parallel: index i of each names the same tab,
			// so the two must keep the same order and length.
			AVAILABLE_TAB_VALUES = new String[] { CALLS_LOG_TAB, MESSAGES_TAB, LAST_ACTIVE_TAB };
			AVAILABLE_TAB_DESCRIPTIONS = new String[] {
				theContext.getString(R.string.calls_log_tab),
				theContext.getString(R.string.messages_tab),
				theContext.getString(R.string.last_active_tab),
			};
			GROUP_SIMILAR_CALLS_DEFAULT = Boolean.parseBoolean(theContext.getString(R.string.group_similar_calls_default));
			GROUP_SIMILAR_MESSAGES_DEFAULT = Boolean.parseBoolean(theContext.getString(R.string.group_similar_messages_default));
			WHAT_CALLS_ADD_TO_THE_LIST_DEFAULT = theContext.getString(R.string.what_calls_add_to_the_list_default);
			// Listed in the same order as the descriptions that follow, so a value and its label
			// share an index.
			WHAT_CALLS_ADD_TO_THE_LIST_VALUES = new String[] { ADD_ALL_CALLS_TO_THE_LIST, ADD_ONLY_LISTED_CALLS, ADD_ALL_EXCEPT_LISTED_CALLS };
			WHAT_CALLS_ADD_TO_THE_LIST_DESCRIPTIONS = new String[] {
					theContext.getString(R.string.what_calls_add_to_the_list_add_all),
					theContext.getString(R.string.what_calls_add_to_the_list_add_listed_numbers),
					theContext.getString(R.string.what_calls_add_to_the_list_add_all_except_listed_numbers),
				};
			WHAT_MESSAGES_ADD_TO_THE_LIST_DEFAULT = theContext.getString(R.string.what_messages_add_to_the_list_default);
			// Shares the "white-list" and "black-list" strings with the call filter. They are
			// stored under different keys, so they do not clash.
			WHAT_MESSAGES_ADD_TO_THE_LIST_VALUES = new String[] { ADD_ALL_MESSAGES_TO_THE_LIST, ADD_ONLY_LISTED_MESSAGES, ADD_ALL_EXCEPT_LISTED_MESSAGES };
			WHAT_MESSAGES_ADD_TO_THE_LIST_DESCRIPTIONS = new String[] {
					theContext.getString(R.string.what_messages_add_to_the_list_add_all),
					theContext.getString(R.string.what_messages_add_to_the_list_add_listed_numbers),
					theContext.getString(R.string.what_messages_add_to_the_list_add_all_except_listed_numbers),
				};
			BACKUP_SENT_MESSAGES_ON_THE_FLY_DEFAULT = Boolean.parseBoolean(theContext.getString(R.string.backup_sent_messages_on_the_fly_default));
			MESSAGES_LIST_PREFERRED_VIEW_DEFAULT = theContext.getString(R.string.messages_list_preferred_view_default);
			AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_DEFAULT = Boolean.parseBoolean(theContext.getString(R.string.automatic_export_calls_and_messages_to_excel_default));
			AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_PERIOD_DEFAULT = theContext.getString(R.string.automatic_export_calls_and_messages_to_excel_period_default);
			// The four stored period strings line up index by index with the four descriptions
			// below.
			AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_PERIOD_VALUES = new String[] {
					AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_PERIOD_MONTLY,
					AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_PERIOD_WEEKLY_STARTING_ON_MONDAY,
					AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_PERIOD_WEEKLY_STARTING_ON_SUNDAY,
					AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_PERIOD_DAILY
			};
			AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_PERIOD_DESCRIPTIONS = new String[] {
					theContext.getString(R.string.automatic_export_calls_and_messages_to_excel_period_montly),
					theContext.getString(R.string.automatic_export_calls_and_messages_to_excel_period_weekly_starting_on_monday),
					theContext.getString(R.string.automatic_export_calls_and_messages_to_excel_period_weekly_starting_on_sunday),
					theContext.getString(R.string.automatic_export_calls_and_messages_to_excel_period_daily)
			};
			String theValues = theContext.getString(R.string.automatic_export_calls_and_messages_to_excel_data_types_default);
			// Splits on bare commas without trimming, so "calls,messages" gives {calls, messages},
			// while "calls, messages" would keep a leading space on the second entry.
			AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_DATA_TYPES_DEFAULT = new HashSet<String>(Arrays.asList(theValues.split(",")));
			AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_DATA_TYPES_VALUES = new String[] {
					AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_DATA_TYPE_CALLS,
					AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_DATA_TYPE_MESSAGES
			};
			AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_DATA_TYPES_DESCRIPTIONS = new String[] {
					theContext.getString(R.string.automatic_export_calls_and_messages_to_excel_data_type_calls),
					theContext.getString(R.string.automatic_export_calls_and_messages_to_excel_data_type_messages)
			};
			AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_RANGE_DEFAULT = theContext.getString(R.string.automatic_export_calls_and_messages_to_excel_range_default);
			AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_RANGE_VALUES = new String[] {
					AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_RANGE_INCREMENTAL,
					AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_RANGE_FULL
			};
			AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_RANGE_DESCRIPTIONS = new String[] {
					theContext.getString(R.string.automatic_export_calls_and_messages_to_excel_range_incremental),
					theContext.getString(R.string.automatic_export_calls_and_messages_to_excel_range_full)
			};
			AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_USE_SAME_FILE_FOR_ALL_TYPE_OF_DATA_DEFAULT = Boolean.parseBoolean(theContext.getString(R.string.automatic_export_calls_and_messages_to_excel_same_file_default));
			// Set only after every assignment, so an exception above leaves the flag false and the
			// next initialize tries the whole load again.
			iContstantsInitialized = true;
		}
	}
	
	// Initialization
	@SuppressLint("CommitPrefEdits")
	public static void initialize(Context aContext) {
		// Replaced on every call, so a restore that passes another context makes that context the
		// one used from then on.
		iContext = aContext;
		SharedPreferences theCurrentPreferences = ApplicationPreferences.getPreferences();
		// Must come before the upgrade, because the migration's getEligible reads
		// LOCAL_BACKUPS_FOLDER_DEFAULT, which is null until this runs.
		initializeConstants();
		// A missing key reads as 0f. When the stored version already equals 4.3f the block is
		// skipped, and nothing is written.
		if (theCurrentPreferences.getFloat(ApplicationPreferences.VERSION_KEY, 0f) != ApplicationPreferences.VERSION_VALUE) {
			SharedPreferences.Editor theEditor = null;
			// Only an older version is migrated. A newer one, such as 5.0 after a downgrade, skips
			// the steps and is simply overwritten with 4.3.
			if (theCurrentPreferences.getFloat(ApplicationPreferences.VERSION_KEY, 0f) < ApplicationPreferences.VERSION_VALUE) {
				theEditor = ApplicationPreferences.upgrade(theCurrentPreferences, theCurrentPreferences.getFloat(ApplicationPreferences.VERSION_KEY, 0f));
			}
			// Covers both the newer-version case and an upgrade that returned null, so the version
			// is always stamped.
			if (theEditor == null) theEditor = theCurrentPreferences.edit();
			theEditor.putFloat(ApplicationPreferences.VERSION_KEY, ApplicationPreferences.VERSION_VALUE);
			// A single synchronous commit writes the migration changes and the new version
			// together, so a failure leaves neither half applied.
			theEditor.commit();
		}
		// Created once from the current time in milliseconds and kept afterwards, because the key
		// is only written when it is absent.
		if (! hasKey(ApplicationPreferences.GOOGLE_DRIVE_DEVICE_ID_KEY)) putString(ApplicationPreferences.GOOGLE_DRIVE_DEVICE_ID_KEY, Long.toString(System.currentTimeMillis()));
		// Stays null until the first initialize call.
		APP_DATA_BACKUP_GOOGLE_DRIVE_FILENAME = "data.bin";
	}
	
	// Preferences management
	public static SharedPreferences getPreferences() { return PreferenceManager.getDefaultSharedPreferences(getContext()); }
	
	public static boolean getBoolean(String aName, boolean aDefaultValue) { return getPreferences().getBoolean(aName, aDefaultValue); }
	/**
	 * Reads and then removes the key, so the next read of the same name returns the supplied
	 * default. The same pattern applies to every getOneTime variant below.
	 */
	public static boolean getOneTimeBoolean(String aName, boolean aDefaultValue) {
		boolean theValue = getBoolean(aName, aDefaultValue);
		getPreferences().edit().remove(aName).commit();
		return theValue;
	}
	/**
	 * commit writes synchronously before returning, so a value put here can be read straight back.
	 * Its boolean result is not checked.
	 */
	public static void putBoolean(String aName, boolean aValue) { getPreferences().edit().putBoolean(aName, aValue).commit(); }
	
	public static int getInteger(String aName, int aDefaultValue) { return getPreferences().getInt(aName, aDefaultValue); }
	public static int getOneTimeInteger(String aName, int aDefaultValue) {
		int theValue = getInteger(aName, aDefaultValue);
		getPreferences().edit().remove(aName).commit();
		return theValue;
	}
	public static void putInteger(String aName, int aValue) { getPreferences().edit().putInt(aName, aValue).commit(); }
	
	public static long getLong(String aName, long aDefaultValue) { return getPreferences().getLong(aName, aDefaultValue); }
	public static long getOneTimeLong(String aName, long aDefaultValue) {
		long theValue = getLong(aName, aDefaultValue);
		getPreferences().edit().remove(aName).commit();
		return theValue;
	}
	public static void putLong(String aName, long aValue) { getPreferences().edit().putLong(aName, aValue).commit(); }
	
	public static String getString(String aName, String aDefaultValue) { return getPreferences().getString(aName, aDefaultValue); }
	public static String getOneTimeString(String aName, String aDefaultValue) {
		String theValue = getString(aName, aDefaultValue);
		getPreferences().edit().remove(aName).commit();
		return theValue;
	}
	public static void putString(String aName, String aValue) { getPreferences().edit().putString(aName, aValue).commit(); }
	
	/**
	 * Returns the stored set object, or aDefaultValue itself when the key is missing.
	 */
	public static Set<String> getStrings(String aName, Set<String> aDefaultValue) { return getPreferences().getStringSet(aName, aDefaultValue); }
	public static Set<String> getOneTimeStrings(String aName, Set<String> aDefaultValue) {
		Set<String> theValue = getStrings(aName, aDefaultValue);
		getPreferences().edit().remove(aName).commit();
		return theValue;
	}
	public static void putStrings(String aName, Set<String> aValues) { getPreferences().edit().putStringSet(aName, aValues).commit(); }
	/**
	 * Copies the list into a HashSet, so duplicates collapse and order is lost: ["a","b","a"] is
	 * stored as {a,b}.
	 */
	public static void putStrings(String aName, List<String> aValues) { getPreferences().edit().putStringSet(aName, new HashSet<String>(aValues)).commit(); }
	
	public static float getFloat(String aName, float aDefaultValue) { return getPreferences().getFloat(aName, aDefaultValue); }
	public static float getOneTimeFloat(String aName, float aDefaultValue) {
		float theValue = getFloat(aName, aDefaultValue);
		getPreferences().edit().remove(aName).commit();
		return theValue;
	}
	public static void putFloat(String aName, float aValue) { getPreferences().edit().putFloat(aName, aValue).commit(); }
	
	/**
	 * True for any stored value under this name, whatever its type.
	 */
	public static boolean hasKey(String aName) { return getPreferences().contains(aName); }
	public static void removeKey(String aName) { getPreferences().edit().remove(aName).commit(); }
	
	// Preferences backup & restore
	public static boolean backup(Context aContext, String aFilename) {
		// Becomes true only after writeObject returns. Any exception while opening or writing is
		// logged, and the method returns false.
		boolean theResult = false;
		try {
			// FileOutputStream creates or truncates the named file before anything is written.
			ObjectOutputStream theOuput = new ObjectOutputStream(new FileOutputStream(new File(aFilename)));
			try {
				// Serializes the whole map from getAll. Its values are the Boolean, Integer, Long,
				// Float, String and Set types that restore handles.
				theOuput.writeObject(getPreferences().getAll());
				theResult = true;
			} catch(Exception e) {
				LogUtilities.show(ApplicationPreferences.class, e);
			} finally {
				theOuput.flush();
				theOuput.close();
			}
		} catch(Exception e) {
			LogUtilities.show(ApplicationPreferences.class, e);
		}
		return theResult;
	}
	
	/**
	 * Only these class names may be deserialized. Number is listed because serialized Integer,
	 * Long and Float streams also describe their Number superclass, and each descriptor passes
	 * through resolveClass.
	 */
	private static final Set<String> RESTORABLE_CLASSES = new HashSet<String>(Arrays.asList(
			"java.util.HashMap", "java.util.LinkedHashMap", "java.util.HashSet", "java.util.LinkedHashSet",
			"java.lang.Boolean", "java.lang.Integer", "java.lang.Long", "java.lang.Float", "java.lang.Number", "java.lang.String"));
	
	@SuppressWarnings("unchecked")
	public static boolean restore(Context aContext, String aFilename) {
		// Stays false on every failure path, so a caller can tell whether the preferences were
		// replaced.
		boolean theResult = false;
		try {
			// Any class outside RESTORABLE_CLASSES throws InvalidClassException from resolveClass.
			// The inner catch logs it, no commit happens, and the method returns false.
			ObjectInputStream theInput = new ObjectInputStream(new FileInputStream(new File(aFilename))) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass aDescriptor) throws IOException, ClassNotFoundException {
					if (! RESTORABLE_CLASSES.contains(aDescriptor.getName())) throw new InvalidClassException(aDescriptor.getName(), "Unexpected class in preferences backup");
					return super.resolveClass(aDescriptor);
				}
			};
			try {
				// The clear and the puts stay pending in this editor until commit. A read or cast
				// failure therefore leaves the current preferences untouched.
				SharedPreferences.Editor theEditor = getPreferences().edit();
				// On commit, SharedPreferences applies clear before the puts, so keys missing from
				// the backup are dropped rather than kept.
				theEditor.clear();
				// If the file's top-level object is not a Map, the cast throws ClassCastException,
				// which lands in the catch below.
				Map<String, ?> theValues = (Map<String, ?>) theInput.readObject();
				for (Map.Entry<String, ?> theEntry : theValues.entrySet()) {
					Object theValue = theEntry.getValue();
					String theKey = theEntry.getKey();
					// Each value is written with the setter for its runtime type. A value that
					// matches none of the branches is skipped.
					if (theValue instanceof Boolean) theEditor.putBoolean(theKey, ((Boolean) theValue).booleanValue());
					else if (theValue instanceof Integer) theEditor.putInt(theKey, ((Integer) theValue).intValue());
					else if (theValue instanceof Long) theEditor.putLong(theKey, ((Long) theValue).longValue());
					else if (theValue instanceof String) theEditor.putString(theKey, ((String) theValue));
					else if (theValue instanceof Float) theEditor.putFloat(theKey, ((Float) theValue).floatValue());
					else if (theValue instanceof Set<?>) theEditor.putStringSet(theKey, ((Set<String>) theValue));
				}
				// Must be committed before initialize, so that the version check sees the restored
				// data.
				theEditor.commit();
				// Runs the migration on the restored data. A backup saved at version 4.0, for
				// example, goes through the 4.1 to 4.3 steps again, including the move of the
				// backup folder.
				ApplicationPreferences.initialize(aContext);
				// Called only after the restored values are committed and migrated.
				Main.getInstance().onBackupRestored();
				theResult = true;
			} catch(Exception e) {
				LogUtilities.show(ApplicationPreferences.class, e);
			} finally {
				theInput.close();
			}
		} catch(Exception e) {
			LogUtilities.show(ApplicationPreferences.class, e);
		}
		return theResult;
	}
	
	// Auxiliary functions
	public static String getPreferencesVersion(Context aContext) { return Float.toString(getPreferences().getFloat(ApplicationPreferences.VERSION_KEY, ApplicationPreferences.VERSION_VALUE)); }

	// Backup synchronization with Google Drive
	public static final String LAST_APP_DATA_BACKUP_SYNC_WITH_GOOGLE_DRIVE_KEY = "last-app-data-backup-sync-with-google-drive-time";
	/**
	 * Key for the Drive file id of the last app data sync.
	 */
	public static final String LAST_APP_DATA_BACKUP_SYNC_WITH_GOOGLE_DRIVER_FILE_ID_KEY = "last-app-data-backup-sync-with-google-drive-file-id";
	/**
	 * Filled in by initialize.
	 */
	public static String APP_DATA_BACKUP_GOOGLE_DRIVE_FILENAME = null;
	
	// Automatic app data backup
	public static final String AUTOMATIC_APP_DATA_BACKUP_KEY = "automatic-app-data-backup";
	/**
	 * Overwritten from a resource by initializeConstants. The same applies to every non-final
	 * default below.
	 */
	public static boolean AUTOMATIC_APP_DATA_BACKUP_DEFAULT = false;
	
	public static final String AUTOMATIC_APP_DATA_BACKUP_TIME_KEY = "automatic-app-data-backup-time";
	/**
	 * 3 × 60 × 60 × 1000 = 10,800,000 ms. This fits in an int before being widened to long.
	 */
	public static final long AUTOMATIC_APP_DATA_BACKUP_TIME_DEFAULT = 3 * 60 * 60 * 1000; // 3 hours
	
	/**
	 * Key for the time of the last app data backup.
	 */
	public static final String LAST_APP_DATA_BACKUP_TIME_KEY = "last-app-data-backup-time";
	
	// Synchronizacion de backup de datos de aplicacion con Google Drive
	public static final String SYNCHRONIZE_APP_DATA_BACKUP_WITH_GOOGLE_DRIVE_KEY = "synchronize-app-data-backup-with-google-drive";
	public static boolean SYNCHRONIZE_APP_DATA_BACKUP_WITH_GOOGLE_DRIVE_DEFAULT = false;
	
	public static final String SYNCHRONIZE_APP_DATA_BACKUP_WITH_GOOGLE_DRIVE_ONLY_ONE_TIME_PER_DAY_KEY = "synchronize-app-data-backup-with-google-drive-only-one-time-per-day";
	/**
	 * Overwritten from a resource by initializeConstants.
	 */
	public static boolean SYNCHRONIZE_APP_DATA_BACKUP_WITH_GOOGLE_DRIVE_ONLY_ONE_TIME_PER_DAY_DEFAULT = false;
	
	// Telephony backups
	public static final String BACKUP_PHONE_CALLS_KEY = "backup-phone-calls";
	/**
	 * Left false until initializeConstants parses the resource.
	 */
	public static boolean BACKUP_PHONE_CALLS_DEFAULT;
	
	public static final String BACKUP_TEXT_MESSAGES_KEY = "backup-text-messages";
	/**
	 * Left false until initializeConstants parses the resource.
	 */
	public static boolean BACKUP_TEXT_MESSAGES_DEFAULT;
	
	// Automatically remove from callslog
	public static final String AUTOMATICALLY_REMOVE_OLD_CALLS_FROM_CALLSLOG_KEY = "automatically-remove-old-calls-from-callslog";
	/**
	 * Milliseconds in one day, 86,400,000. Multiplying a day count by this long, such as 30 days
	 * giving 2,592,000,000 ms, avoids int overflow.
	 */
	public static final long AUTOMATICALLY_REMOVE_OLD_CALLS_FROM_CALLSLOG_MULTIPLIER = 24 * 60 * 60 * 1000;
	/**
	 * Overwritten by Integer.parseInt of a resource in initializeConstants.
	 */
	public static int AUTOMATICALLY_REMOVE_OLD_CALLS_FROM_CALLSLOG_DEFAULT = 0;
	
	// Backups folder
	public static final String LOCAL_BACKUPS_FOLDER_KEY = "local-backups-folder";
	/**
	 * Set by initializeConstants to the TelephonyDataBackup folder on external storage.
	 */
	public static String LOCAL_BACKUPS_FOLDER_DEFAULT = null;
	
	/**
	 * The 4.0 migration step writes this key.
	 */
	public static final String LAST_BACKUP_TEXT_MESSAGES_TIME_KEY = "last-backup-text-messages-time";
	
	// Interface preferences
	public static final String FIRST_ACTIVE_TAB_KEY = "first-active-tab";
	/**
	 * Stored value for the calls-log tab; it sits at index 0 of AVAILABLE_TAB_VALUES.
	 */
	public static final String CALLS_LOG_TAB = "calls-log";
	/**
	 * Stored value for the messages tab; it sits at index 1 of AVAILABLE_TAB_VALUES.
	 */
	public static final String MESSAGES_TAB = "messages";
	public static final String LAST_ACTIVE_TAB = "";
	/**
	 * Loaded from a resource in initializeConstants.
	 */
	public static String FIRST_ACTIVE_TAB_DEFAULT = null;
	/**
	 * Stays null until initializeConstants fills it in parallel with AVAILABLE_TAB_DESCRIPTIONS.
	 */
	public static String[] AVAILABLE_TAB_VALUES = null;
	/**
	 * Localized labels in the same order as AVAILABLE_TAB_VALUES.
	 */
	public static String[] AVAILABLE_TAB_DESCRIPTIONS = null;
	
	public static final String GROUP_SIMILAR_CALLS_KEY = "group-similar-calls";
	/**
	 * Left false until initializeConstants parses the resource.
	 */
	public static boolean GROUP_SIMILAR_CALLS_DEFAULT;
	
	public static final String GROUP_SIMILAR_MESSAGES_KEY = "group-similar-messages";
	/**
	 * Left false until initializeConstants parses the resource.
	 */
	public static boolean GROUP_SIMILAR_MESSAGES_DEFAULT;
	
	// White list / black list
	public static final String WHAT_CALLS_ADD_TO_THE_LIST_KEY = "what-calls-add-to-the-list";
	/**
	 * One of the three stored values for the call filter; the other two follow.
	 */
	public static final String ADD_ALL_CALLS_TO_THE_LIST = "add-all-phone-calls"; 
	/**
	 * Same string as ADD_ONLY_LISTED_MESSAGES, but stored under a different key.
	 */
	public static final String ADD_ONLY_LISTED_CALLS = "white-list"; 
	/**
	 * Same string as ADD_ALL_EXCEPT_LISTED_MESSAGES, but stored under a different key.
	 */
	public static final String ADD_ALL_EXCEPT_LISTED_CALLS = "black-list";
	/**
	 * Loaded from a resource in initializeConstants.
	 */
	public static String WHAT_CALLS_ADD_TO_THE_LIST_DEFAULT;
	/**
	 * Both arrays are filled by initializeConstants and share indexes.
	 */
	public static String[] WHAT_CALLS_ADD_TO_THE_LIST_VALUES, WHAT_CALLS_ADD_TO_THE_LIST_DESCRIPTIONS;
	
	public static final String WHAT_MESSAGES_ADD_TO_THE_LIST_KEY = "what-messages-add-to-the-list";
	/**
	 * One of the three stored values for the message filter.
	 */
	public static final String ADD_ALL_MESSAGES_TO_THE_LIST = "add-all-messages";
	public static final String ADD_ONLY_LISTED_MESSAGES = "white-list";
	public static final String ADD_ALL_EXCEPT_LISTED_MESSAGES = "black-list";
	/**
	 * Loaded from a resource in initializeConstants.
	 */
	public static String WHAT_MESSAGES_ADD_TO_THE_LIST_DEFAULT;
	/**
	 * Both arrays are filled by initializeConstants and share indexes.
	 */
	public static String[] WHAT_MESSAGES_ADD_TO_THE_LIST_VALUES, WHAT_MESSAGES_ADD_TO_THE_LIST_DESCRIPTIONS;
	
	// Backup sent messages
	public static final String BACKUP_SENT_MESSAGES_ON_THE_FLY_KEY = "backup-sent-messages-on-the-fly";
	/**
	 * Left false until initializeConstants parses the resource.
	 */
	public static boolean BACKUP_SENT_MESSAGES_ON_THE_FLY_DEFAULT;
	
	// Messages view
	public static final String MESSAGES_LIST_PREFERRED_VIEW_KEY = "messages-list-preferred-view";
	/**
	 * Stored value for a view that lists single messages.
	 */
	public static final String MESSAGES_LIST_PREFERRED_VIEW_IS_MESSAGES_LIST = "messages-list";
	/**
	 * Stored value for a view grouped into conversations.
	 */
	public static final String MESSAGES_LIST_PREFERRED_VIEW_IS_CONVERSATIONS_LIST = "conversations-list";
	/**
	 * Loaded from a resource in initializeConstants.
	 */
	public static String MESSAGES_LIST_PREFERRED_VIEW_DEFAULT = null;

	// Automatic export to Excel
	public static final String AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_KEY = "automatic-export-calls-and-messages-to-excel";
	/**
	 * Replaced by the resource value in initializeConstants.
	 */
	public static boolean AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_DEFAULT = false;
	
	public static final String AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_PERIOD_KEY = "automatic-export-calls-and-messages-to-excel-period";
	/**
	 * This and the next three strings are the stored period values, in the order of the VALUES
	 * array.
	 */
	public static String AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_PERIOD_MONTLY = "montly";
	public static String AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_PERIOD_WEEKLY_STARTING_ON_MONDAY = "weekly-starting-on-monday";
	public static String AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_PERIOD_WEEKLY_STARTING_ON_SUNDAY = "weekly-starting-on-sunday";
	public static String AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_PERIOD_DAILY = "daily";
	/**
	 * Loaded from a resource in initializeConstants.
	 */
	public static String AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_PERIOD_DEFAULT = null;
	/**
	 * Four entries, filled by initializeConstants.
	 */
	public static String[] AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_PERIOD_VALUES = null;
	/**
	 * Labels matching the VALUES array index by index.
	 */
	public static String[] AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_PERIOD_DESCRIPTIONS = null;

	public static final String AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_DATA_TYPES_KEY = "automatic-export-calls-and-messages-to-excel-data-types";
	/**
	 * One of the two stored data type names; the messages one follows.
	 */
	public static String AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_DATA_TYPE_CALLS = "calls";
	public static String AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_DATA_TYPE_MESSAGES = "messages";
	/**
	 * Holds the comma-split resource set after initializeConstants.
	 */
	public static Set<String> AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_DATA_TYPES_DEFAULT = null;
	/**
	 * Two entries, filled by initializeConstants.
	 */
	public static String[] AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_DATA_TYPES_VALUES = null;
	/**
	 * Labels matching the VALUES array index by index.
	 */
	public static String[] AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_DATA_TYPES_DESCRIPTIONS = null;

	public static final String AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_RANGE_KEY = "automatic-export-calls-and-messages-to-excel-range";
	/**
	 * One of the two stored range values; the full one follows.
	 */
	public static String AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_RANGE_INCREMENTAL = "incremental";
	public static String AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_RANGE_FULL = "full";
	/**
	 * Loaded from a resource in initializeConstants.
	 */
	public static String AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_RANGE_DEFAULT = null;
	/**
	 * Two entries, filled by initializeConstants.
	 */
	public static String[] AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_RANGE_VALUES = null;
	/**
	 * Labels matching the VALUES array index by index.
	 */
	public static String[] AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_RANGE_DESCRIPTIONS = null;

	public static final String AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_USE_SAME_FILE_FOR_ALL_TYPE_OF_DATA_KEY = "automatic-export-calls-and-messages-to-excel-same-file";
	/**
	 * Left false until initializeConstants parses the resource.
	 */
	public static boolean AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_USE_SAME_FILE_FOR_ALL_TYPE_OF_DATA_DEFAULT;

	/**
	 * Key for a flag that keeps the Excel export enabled during a time-limited pro period.
	 */
	public static final String AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_ENABLED_DURING_PRO_TIME_BECAUSE_REWARDED_ADS_KEY = "automatic-export-calls-and-messages-to-excel-enabled-during-pro-time-because-rewarded-ads";
	
	/**
	 * Key for the last automatic Excel export. Migration below 4.2 removes the key that the older
	 * code stored under the same name.
	 */
	public static final String LAST_AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_KEY = "last-automatic-export-calls-and-messages-to-excel";

	// Pro key and account
	public static final String PRO_VERSION_KEY = "pro-key";
	/**
	 * Key for the account tied to the pro key.
	 */
	public static final String PRO_VERSION_ACCOUNT_KEY = "pro-account";

	// Remote URLs
	public static final String PLAY_STORE_LINK = "https://play.google.com/store/apps/developer?id=Example+Developer";
	
	/**
	 * Resolves the single local backup file from the configured folder, which upgrade also uses to
	 * move an existing backup.
	 */
	public static class LocalBackup {
		
		// Constants
		private static final String LOCAL_BACKUPS_FOLDER_FILENAME = "telephony-data-backup.bin";
		
		/**
		 * Callback that receives the file chosen as the backup.
		 */
		public static interface OnBackupSelectedListener { void onBackupSelected(File aFile); }
		
		/**
		 * Builds "<folder>/telephony-data-backup.bin" from the stored folder, or from the default
		 * when the key is missing. Before initializeConstants that default is null, and the path
		 * would start with "null".
		 */
		public static File getEligible() { return new File(String.format("%s/%s", ApplicationPreferences.getString(ApplicationPreferences.LOCAL_BACKUPS_FOLDER_KEY, ApplicationPreferences.LOCAL_BACKUPS_FOLDER_DEFAULT), LOCAL_BACKUPS_FOLDER_FILENAME)); }
		/**
		 * Returns null when no backup file exists yet at the eligible path.
		 */
		public static File getLastBackup() { File theResult = getEligible(); return theResult.exists() ? theResult : null; }
		
		/**
		 * Calls the listener synchronously with the eligible file, even if that file does not
		 * exist yet.
		 */
		public static void select(Activity activity, final OnBackupSelectedListener aListener) { aListener.onBackupSelected(getEligible()); }
		
	}
	
}
