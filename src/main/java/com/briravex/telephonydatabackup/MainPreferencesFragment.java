/*
 * Shows the app's main settings screen and keeps each entry's summary and enabled state in step
 * with the values stored through ApplicationPreferences. Clicks and value changes arrive at
 * onPreferenceClick and onPreferenceChange. These open selection or confirmation dialogs, write
 * the chosen value, and then rerun the matching summary method so the screen shows the new value
 * at once. Pro-only options ask Main whether pro features can be used, and otherwise show its
 * premium dialog. Backups and restores run as BackupAppDataTask instances, and a broadcast
 * receiver active between onResume and onPause refreshes the restore entry when a backup ends. The
 * preferences must be inflated in onCreatePreferences before any summary method runs, because each
 * method looks its entry up by key with findPreference.
 */
package com.briravex.telephonydatabackup;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.briravex.dialogs.HtmlViewerDialog;
import com.briravex.dialogs.ListSelectionDialog;
import com.briravex.dialogs.SelectTimeIntervalDialog;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.telephonydatabackup.messages.SendedMessagesDatabaseObserverService;
import com.briravex.telephonydatabackup.tasks.BackupAppDataAsyncTask;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PermissionUtilities;
import com.briravex.utilities.StorageUtilities;
import com.briravex.utilities.StringUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The fragment registers itself as the click and change listener of the entries it manages, and as
 * the callback that LocalBackup.select uses to report the backup file the user picked.
 */
public class MainPreferencesFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener,
																					  Preference.OnPreferenceChangeListener,
																					  ApplicationPreferences.LocalBackup.OnBackupSelectedListener {
	/**
	 * Keys used more than once in this class. They must match the keys in the main_preferences XML
	 * resource, or findPreference returns null and the calls on its result throw.
	 */
	private static final String APP_VERSION_KEY = "app-version";
	private static final String PHONE_NUMBERS_LIST_KEY = "phone-numbers";
	private static final String MESSAGE_NUMBERS_LIST_KEY = "message-numbers";
	private static final String BACKUP_APP_DATA_KEY = "backup-app-data";
	private static final String RESTORE_APP_DATA_FROM_LOCAL_BACKUP_KEY = "restore-app-data-from-local-backup";
	private static final String MORE_BY_RYO_SOFTWARE_KEY = "more-by-ryo-software";
	private static final String USER_DATA_POLICY_KEY = "user-data-policy";
	private static final String CHANGELOG_KEY = "changelog";
	private static final String FREE_SOFTWARE_LICENSES_KEY = "free-software-licenses";
	private static final String DISPLAY_REWARDED_AD_KEY = "show-rewarded-ad";
	private static final String BUY_PRO_VERSION_KEY = "buy-pro-version";

	/**
	 * The category that holds the rewarded-ad and buy entries, so both can be removed from it once
	 * the app has been paid for.
	 */
	private static final String OTHERS_KEY = "others";

	/**
	 * Request codes for activities started for a result; onActivityResult only acts on
	 * FOLDER_SELECTION_ACTIVITY.
	 */
	private static final int RESOLVE_CONNECTION_REQUEST_CODE = 101;
	private static final int FOLDER_SELECTION_ACTIVITY = 102;

	/**
	 * Bounds, in days, passed to the interval dialog for removing old calls from the log. For
	 * example, a stored value of -90 appears in the dialog as 90 days with the off box ticked.
	 */
	private static final int AUTOMATICALLY_REMOVE_OLD_CALLS_FROM_CALLSLOG_MIN_VALUE = 30;
	private static final int AUTOMATICALLY_REMOVE_OLD_CALLS_FROM_CALLSLOG_MAX_VALUE = 730;

	/**
	 * Every seventh click on the version entry opens the promo-code prompt, as long as the app has
	 * not been paid for.
	 */
	private static final int REQUIRED_APP_VERSION_KEY_CLICKS = 7;
	/**
	 * Persisted flags for "do not show again" boxes. Once one is set, its dialog is skipped in
	 * every later session.
	 */
	private static final String DO_NOT_SHOW_AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_ADVERTISEMENT_DIALOG_KEY = "do-not-show-automatic-export-calls-and-messages-to-excel-advertisement-dialog";
	private static final String HIDE_APPLICATION_DATA_BACKUP_CONFIRMATION_MESSAGE_KEY = "hide-application-data-backup-confirmation-message";
	/**
	 * Static, so it is shared by all instances of this fragment. The export advertisement is
	 * therefore shown at most once per process, even if the screen is rebuilt.
	 */
	private static boolean iAutomaticExportCallsAndMessagesToExcelAdvertisemenentDialogDisplayed = false;

	/**
	 * Listens for the end of backup operations. It is enabled in onResume and disabled in onPause,
	 * so it only refreshes the screen while the screen is visible.
	 */
	private MainPreferencesFragmentBroadcastReceiver iReceiver;
	/**
	 * Counts clicks on the version entry. It belongs to this fragment instance, so it starts again
	 * from zero whenever the fragment is recreated.
	 */
	private int iAppVersionKeyClicks = 0;
	
	/**
	 * Returns getActivity(), which is null while the fragment is detached. Callers that may run
	 * after detaching, such as dialog buttons and task callbacks, rely on the fragment still being
	 * attached.
	 */
	public final androidx.fragment.app.FragmentActivity getLifecycleActivity() { return getActivity(); }
	@Override
	public void onCreate(Bundle saved_instance_state) {
		super.onCreate(saved_instance_state);
		// A receiver is also built in onCreatePreferences. Whichever assignment runs last is the
		// instance that onResume enables and onPause disables.
		iReceiver = new MainPreferencesFragmentBroadcastReceiver(getLifecycleActivity());
	}
	
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Preferences must be inflated before initializePreferences, which looks up every entry by
		// key.
		setPreferencesFromResource(R.xml.main_preferences, rootKey);
		iReceiver = new MainPreferencesFragmentBroadcastReceiver(getLifecycleActivity());
		initializePreferences();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		getLifecycleActivity().setTitle(R.string.settings);
		// Enabling the receiver also triggers its onEnabled callback, which refreshes the restore
		// entry. This happens every time the screen comes back into view.
		iReceiver.enable();
		setAppVersionPreference();
		// Recounted on every resume, because the number lists are edited in other fragments that
		// return to this one.
		setExceptionNumbersSummary();
	}

	@Override
	public void onPause() {
		// Disabled before super.onPause, mirroring the enable in onResume, so the receiver is
		// never left registered while the screen is not visible.
		iReceiver.disable();
		super.onPause();
	}

	public void setAppVersionPreference() {
		// The method is public and can be called while the fragment is detached. getString and
		// findPreference need an attached fragment, so the method returns quietly in that case.
		if (!isAdded()) return;
		String value_summary = getString(R.string.app_version);
		// When pro features are usable, the plain version text gets a space and a suffix. The
		// suffix is the pro label if canUseProFeatures(true) also holds; otherwise it is the "pro
		// until" label with the end time of the rewarded-ad interval, formatted by
		// DateTimeUtilities.
		if (Main.getInstance().canUseProFeatures(false)) value_summary = String.format("%s%s", value_summary,
				String.format(" %s", Main.getInstance().canUseProFeatures(true) ? getString(R.string.pro) : getString(R.string.pro_until,
						DateTimeUtilities.getStringDateTime(getLifecycleActivity(), 0, Main.getInstance().getRewardedAdIntervalEndTime(), false))));
		findPreference(APP_VERSION_KEY).setSummary(value_summary);
	}

	private void initializePreferences(){
		// Click listeners are for entries whose value is chosen in a custom dialog. Change
		// listeners are for checkboxes whose new value must be vetted before it is accepted.
		findPreference("automatically-remove-old-calls-from-callslog").setOnPreferenceClickListener(this);
		findPreference("first-active-tab").setOnPreferenceClickListener(this);
		findPreference("what-calls-add-to-the-list").setOnPreferenceClickListener(this);
		findPreference(PHONE_NUMBERS_LIST_KEY).setOnPreferenceClickListener(this);
		findPreference("messages-list-preferred-view").setOnPreferenceClickListener(this);
		findPreference("what-messages-add-to-the-list").setOnPreferenceClickListener(this);
		findPreference(MESSAGE_NUMBERS_LIST_KEY).setOnPreferenceClickListener(this);
		findPreference("backup-sent-messages-on-the-fly").setOnPreferenceChangeListener(this);
		findPreference("local-backups-folder").setOnPreferenceClickListener(this);
		findPreference(BACKUP_APP_DATA_KEY).setOnPreferenceClickListener(this);
		findPreference("automatic-app-data-backup").setOnPreferenceChangeListener(this);
		findPreference(RESTORE_APP_DATA_FROM_LOCAL_BACKUP_KEY).setOnPreferenceClickListener(this);
		findPreference("automatic-export-calls-and-messages-to-excel").setOnPreferenceChangeListener(this);
		// Automatic export switched on while pro access came only from rewarded ads is turned off
		// again once pro features are no longer usable. The stored flag and the checkbox are both
		// cleared, and the user is told with a toast.
		if (ApplicationPreferences.getBoolean("automatic-export-calls-and-messages-to-excel-enabled-during-pro-time-because-rewarded-ads", false)
				&& (!Main.getInstance().canUseProFeatures())) {
			// Writes the stored value directly, because setChecked alone does not pass through
			// onPreferenceChange and its pro checks.
			ApplicationPreferences.putBoolean("automatic-export-calls-and-messages-to-excel", false);
			((CheckBoxPreference) findPreference("automatic-export-calls-and-messages-to-excel")).setChecked(false);
			Toast.makeText(getLifecycleActivity(), R.string.automatic_export_calls_and_messages_to_excel_disabled_due_to_pro_time_because_rewarded_ads_expired, Toast.LENGTH_LONG).show();
		}
		findPreference("automatic-export-calls-and-messages-to-excel-period").setOnPreferenceClickListener(this);
		findPreference("automatic-export-calls-and-messages-to-excel-data-types").setOnPreferenceClickListener(this);
		findPreference("automatic-export-calls-and-messages-to-excel-range").setOnPreferenceClickListener(this);
		findPreference("automatic-export-calls-and-messages-to-excel-same-file").setOnPreferenceChangeListener(this);
		findPreference(MORE_BY_RYO_SOFTWARE_KEY).setOnPreferenceClickListener(this);
		findPreference(USER_DATA_POLICY_KEY).setOnPreferenceClickListener(this);
		findPreference(CHANGELOG_KEY).setOnPreferenceClickListener(this);
		findPreference(FREE_SOFTWARE_LICENSES_KEY).setOnPreferenceClickListener(this);
		findPreference(DISPLAY_REWARDED_AD_KEY).setOnPreferenceClickListener(this);
		findPreference(BUY_PRO_VERSION_KEY).setOnPreferenceClickListener(this);
		// After payment, the rewarded-ad and buy entries are removed from their category. Their
		// click listeners were set first, which is harmless since the entries are then gone.
		if (Main.getInstance().hasPayedFor()) {
			((PreferenceCategory) findPreference(OTHERS_KEY)).removePreference(findPreference(DISPLAY_REWARDED_AD_KEY));
			((PreferenceCategory) findPreference(OTHERS_KEY)).removePreference(findPreference(BUY_PRO_VERSION_KEY));
		}
		findPreference(APP_VERSION_KEY).setOnPreferenceClickListener(this);
		// These calls only read stored values and set summaries or enabled states. They can run in
		// any order, except that showLastAppBackupTime (run later through the receiver) reads the
		// backup entry's enabled state, which setBackupPreferencesAvailability sets here.
		setAppVersionPreference();
		setAutomaticallyRemoveOldCallsFromCallsLogSummary();
		setFirstActiveTabSummary();
		setWhatCallsAddToTheListSummary();
		setMessagesListPreferredViewSummary();
		setWhatMessagesAddToTheListSummary();
		showLocalBackupsFolderSummary();
		setBackupPreferencesAvailability();
		setAutomaticExportCallsAndMessagesToExcelSummary();
		setAutomaticExportCallsAndMessagesToExcelPeriodSummary();
		setAutomaticExportCallsAndMessagesToExcelDataTypesSummary();
		setAutomaticExportCallsAndMessagesToExcelRangeSummary();
		setAutomaticExportCallsAndMessagesToExcelSameFileAvailability();
	}

	private void setBackupPreferencesAvailability() {
		// Backups need both external storage permissions, unless the folder lies inside the app's
		// own external files dir, as handled just below.
		boolean enabled = PermissionUtilities.permissionGranted(getLifecycleActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) && PermissionUtilities.permissionGranted(getLifecycleActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
		String path = ApplicationPreferences.getString("local-backups-folder", ApplicationPreferences.LOCAL_BACKUPS_FOLDER_DEFAULT);
		// The "/" appended to the folder keeps a sibling path that only shares a prefix from
		// matching. For example, if the files dir is ".../files", then ".../files/backups" matches
		// but ".../files2/backups" does not.
		String folder = getContext().getExternalFilesDir(null).getPath();
		// A folder inside the app's own external files dir needs no storage permissions
		enabled = enabled | ((path != null) && (path.startsWith(folder + "/")));
		// The folder, manual backup, automatic backup and restore entries share one enabled state.
		// showLastAppBackupTime may disable restore further if no backup exists.
		findPreference("local-backups-folder").setEnabled(enabled);
		findPreference(BACKUP_APP_DATA_KEY).setEnabled(enabled);
		findPreference("automatic-app-data-backup").setEnabled(enabled);
		findPreference(RESTORE_APP_DATA_FROM_LOCAL_BACKUP_KEY).setEnabled(enabled);
	}

	private void setAutomaticallyRemoveOldCallsFromCallsLogSummary() {
		// The sign of the stored value is the on/off switch and its magnitude is the number of
		// days. For example, 60 gives the "on" text with 60 and -60 gives the "off" text with 60.
		int automatically_remove_old_calls_from_callslog = ApplicationPreferences.getInteger(
				"automatically-remove-old-calls-from-callslog",
				ApplicationPreferences.AUTOMATICALLY_REMOVE_OLD_CALLS_FROM_CALLSLOG_DEFAULT);
		findPreference("automatically-remove-old-calls-from-callslog").setSummary(getString(
						(automatically_remove_old_calls_from_callslog > 0) ? R.string.automatically_remove_old_calls_from_callslog_on : R.string.automatically_remove_old_calls_from_callslog_off,
						Integer.valueOf(Math.abs(automatically_remove_old_calls_from_callslog))));
	}
	
	private void setFirstActiveTabSummary() {
		String first_active_tab = ApplicationPreferences.getString("first-active-tab",
			ApplicationPreferences.FIRST_ACTIVE_TAB_DEFAULT);
		// An empty value means the screen opens on the last active tab. A value matching none of
		// the three cases leaves the summary as it was.
		if ("".equals(first_active_tab)) findPreference("first-active-tab").setSummary(R.string.last_active_tab);
		else if ("calls-log".equals(first_active_tab)) findPreference("first-active-tab").setSummary(R.string.calls_log_tab);
		else if ("messages".equals(first_active_tab)) findPreference("first-active-tab").setSummary(R.string.messages_tab);
	}
	
	private void setWhatCallsAddToTheListSummary() {
		String what_calls_add_to_the_list = ApplicationPreferences.getString("what-calls-add-to-the-list",
			ApplicationPreferences.WHAT_CALLS_ADD_TO_THE_LIST_DEFAULT);
		if ("add-all-phone-calls".equals(what_calls_add_to_the_list)) findPreference("what-calls-add-to-the-list").setSummary(R.string.what_calls_add_to_the_list_add_all);
		else if ("white-list".equals(what_calls_add_to_the_list)) findPreference("what-calls-add-to-the-list").setSummary(R.string.what_calls_add_to_the_list_add_listed_numbers);
		else if ("black-list".equals(what_calls_add_to_the_list)) findPreference("what-calls-add-to-the-list").setSummary(R.string.what_calls_add_to_the_list_add_all_except_listed_numbers);
		// The numbers list only matters for the white-list and black-list modes, so it is disabled
		// when every call is added.
		findPreference(PHONE_NUMBERS_LIST_KEY).setEnabled(!("add-all-phone-calls".equals(what_calls_add_to_the_list)));
	}
	
	private void setMessagesListPreferredViewSummary() {
		// Any value other than "conversations-list", including an unknown one, is treated as the
		// messages list.
		boolean conversations = "conversations-list".equals(ApplicationPreferences.getString("messages-list-preferred-view", ApplicationPreferences.MESSAGES_LIST_PREFERRED_VIEW_DEFAULT));
		findPreference("messages-list-preferred-view").setSummary(conversations ? R.string.messages_list_preferred_view_conversations_list : R.string.messages_list_preferred_view_messages_list);
		// Grouping of similar messages only applies to the messages list view, so it is disabled
		// in the conversations view.
		findPreference("group-similar-messages").setEnabled(!conversations);
	}

	private void setWhatMessagesAddToTheListSummary() {
		String what_messages_add_to_the_list = ApplicationPreferences.getString("what-messages-add-to-the-list",
			ApplicationPreferences.WHAT_MESSAGES_ADD_TO_THE_LIST_DEFAULT);
		if ("add-all-messages".equals(what_messages_add_to_the_list)) findPreference("what-messages-add-to-the-list").setSummary(R.string.what_messages_add_to_the_list_add_all);
		else if ("white-list".equals(what_messages_add_to_the_list)) findPreference("what-messages-add-to-the-list").setSummary(R.string.what_messages_add_to_the_list_add_listed_numbers);
		else if ("black-list".equals(what_messages_add_to_the_list)) findPreference("what-messages-add-to-the-list").setSummary(R.string.what_messages_add_to_the_list_add_all_except_listed_numbers);
		findPreference(MESSAGE_NUMBERS_LIST_KEY).setEnabled(!("add-all-messages".equals(what_messages_add_to_the_list)));
	}
	
	private void setExceptionNumbersSummary() {
		// The outer catch also covers failures thrown while closing the database in the finally
		// block.
		try {
			ApplicationDatabaseDriver driver = null;
			ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase database = null;
			
			try {
				driver = new ApplicationDatabaseDriver(getLifecycleActivity());
				// If open returns null, nothing is counted and the summaries keep their previous
				// text.
				if ((database = driver.open(false)) != null) {
					try {
						// Data types mask of the phone numbers list
						int count = driver.ExceptionNumbers.count(database, ApplicationDatabaseDriver.FLAG_AFFECTS_ANY_CALL);
						// Zero gets its own string; other counts use the plural resource, which
						// picks the grammatical form from count and fills it in.
						if (count == 0) findPreference(PHONE_NUMBERS_LIST_KEY).setSummary(R.string.numbers_list_count_zero);
						else findPreference(PHONE_NUMBERS_LIST_KEY).setSummary(getResources().getQuantityString(R.plurals.numbers_list_count, count, Integer.valueOf(count)));
						// Data types mask of the message numbers list
						int messages_count = driver.ExceptionNumbers.count(database, ApplicationDatabaseDriver.FLAG_AFFECTS_ANY_MESSAGE);
						if (messages_count == 0) findPreference(MESSAGE_NUMBERS_LIST_KEY).setSummary(R.string.numbers_list_count_zero);
						else findPreference(MESSAGE_NUMBERS_LIST_KEY).setSummary(getResources().getQuantityString(R.plurals.numbers_list_count, messages_count, Integer.valueOf(messages_count)));
					} catch (Exception e) {
						LogUtilities.show(this, e);
					}
				}
			} catch (Exception error) {
				LogUtilities.show(this, error);
			} finally {
				// The database is closed only if it was opened, so a failed open is not closed.
				if (database != null) driver.close(database);
			}
		} catch (Exception exception) { LogUtilities.show(this, exception); }
	}

	private void setAutomaticExportCallsAndMessagesToExcelSummary() {
		// The off text is the default, and it is replaced only when export is enabled.
		String value = getString(R.string.automatic_export_calls_and_messages_to_excel_off);
		if (ApplicationPreferences.getBoolean("automatic-export-calls-and-messages-to-excel", ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_DEFAULT)) {
			value = getString(R.string.automatic_export_calls_and_messages_to_excel_on);
			long last_export = ApplicationPreferences.getLong("last-automatic-export-calls-and-messages-to-excel", 0);
			// A last export time of 0 means no export has run yet, so the summary then shows only
			// the "on" text. Otherwise a blank line and the formatted time are appended.
			if (last_export != 0) value = String.format("%s\n\n%s", value, getString(R.string.automatic_export_calls_and_messages_to_excel_last, DateTimeUtilities.getStringDateTime(getLifecycleActivity(), 0, last_export, false)));
		}
		findPreference("automatic-export-calls-and-messages-to-excel").setSummary(value);
	}

	private void setAutomaticExportCallsAndMessagesToExcelPeriodSummary() {
		String value = ApplicationPreferences.getString("automatic-export-calls-and-messages-to-excel-period", ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_PERIOD_DEFAULT);
		// The values and descriptions arrays are parallel: the index of the stored code selects
		// its description. A stored code with no match leaves the summary unchanged.
		for (int i = 0; i < ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_PERIOD_VALUES.length; i++) {
			String code = ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_PERIOD_VALUES[i];
			if (code.equals(value)) {
				findPreference("automatic-export-calls-and-messages-to-excel-period").setSummary(ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_PERIOD_DESCRIPTIONS[i]);
				break;
			}
		}
	}

	private void setAutomaticExportCallsAndMessagesToExcelDataTypesSummary() {
		Set<String> values = ApplicationPreferences.getStrings("automatic-export-calls-and-messages-to-excel-data-types", ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_DATA_TYPES_DEFAULT);
		// Selecting as many codes as there are available codes is reported as "all". For example,
		// with three available types and three stored, the summary is the "all" text and no names
		// are listed.
		if (values.size() == ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_DATA_TYPES_VALUES.length) findPreference("automatic-export-calls-and-messages-to-excel-data-types").setSummary(R.string.automatic_export_calls_and_messages_to_excel_data_types_all);
		else {
			List<String> descriptions = new ArrayList<String>();
			// For each stored code, the first matching available code supplies its description.
			// Stored codes that match nothing are skipped, so the list can end up empty even when
			// values is not.
			for (String value : values) for (int i = 0; i < ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_DATA_TYPES_VALUES.length; i++) {
				String code = ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_DATA_TYPES_VALUES[i];
				if (code.equals(value)) { descriptions.add(ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_DATA_TYPES_DESCRIPTIONS[i]); break; }
			}
			// An empty list gets the "none" text. Otherwise the names are joined with the middle
			// separator, and the last separator goes before the final name. For example, three
			// names become "A, B and C" if those are the separator strings.
			findPreference("automatic-export-calls-and-messages-to-excel-data-types").setSummary(
					descriptions.isEmpty() ? getString(R.string.automatic_export_calls_and_messages_to_excel_data_types_none) :
							StringUtilities.join(descriptions, getString(R.string.strings_middle_separator), getString(R.string.strings_last_separator)));
		}
	}

	private void setAutomaticExportCallsAndMessagesToExcelRangeSummary() {
		String value = ApplicationPreferences.getString("automatic-export-calls-and-messages-to-excel-range", ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_RANGE_DEFAULT);
		// Uses the same parallel-array lookup as the period summary, and an unmatched value also
		// leaves the summary unchanged.
		for (int i = 0; i < ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_RANGE_VALUES.length; i++) {
			String code = ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_RANGE_VALUES[i];
			if (code.equals(value)) {
				findPreference("automatic-export-calls-and-messages-to-excel-range").setSummary(ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_RANGE_DESCRIPTIONS[i]);
				break;
			}
		}
	}

	private void setAutomaticExportCallsAndMessagesToExcelSameFileAvailability() {
		// Writing to one file only makes sense when export is on and there is more than one data
		// type to combine. With a single type, or none, the option is disabled.
		boolean enabled = true;
		enabled = enabled & ApplicationPreferences.getBoolean("automatic-export-calls-and-messages-to-excel", ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_DEFAULT);
		Set<String> values = ApplicationPreferences.getStrings("automatic-export-calls-and-messages-to-excel-data-types", ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_DATA_TYPES_DEFAULT);
		enabled = enabled & ((values != null) && (values.size() > 1));
		findPreference("automatic-export-calls-and-messages-to-excel-same-file").setEnabled(enabled);
	}

	private void showLocalBackupsFolderSummary() {
		String folder = ApplicationPreferences.getString("local-backups-folder",
				ApplicationPreferences.LOCAL_BACKUPS_FOLDER_DEFAULT);
		// Shows the stored path as is, or the default folder if none has been stored.
		findPreference("local-backups-folder").setSummary(folder);
	}
	
	private void showLastAppBackupTime() {
		File file = ApplicationPreferences.LocalBackup.getLastBackup();
		// A lastModified of 0 is treated as "no backup", the same as a null file. The summary is
		// then cleared.
		long time = (file != null) ? file.lastModified() : 0;
		// This also runs from onResume through the receiver's onEnabled, after
		// setBackupPreferencesAvailability, so the restore entry needs both the backup and the
		// availability that the backup entry shows.
		findPreference(RESTORE_APP_DATA_FROM_LOCAL_BACKUP_KEY).setEnabled((time != 0) && findPreference(BACKUP_APP_DATA_KEY).isEnabled());
		findPreference(RESTORE_APP_DATA_FROM_LOCAL_BACKUP_KEY).setSummary((time == 0) ? null :
				getString(R.string.backup_date_time, DateTimeUtilities.getStringDateTime(getLifecycleActivity(), R.string.date_time, time, false)));
	}
	
	/**
	 * Launches the folder picker at the current folder, limited to the available mount points. New
	 * folder names must match the regex, so "my-backups_2" is accepted and "my backups" is
	 * rejected.
	 */
	private void onSetLocalBackupsFolderSelected() {
		if (Main.getInstance().canUseProFeatures()) {
			try {
				Intent intent = new Intent(getLifecycleActivity(), FolderSelectionActivity.class);
				intent.putExtra("start-folder", ApplicationPreferences.getString("local-backups-folder", ApplicationPreferences.LOCAL_BACKUPS_FOLDER_DEFAULT));
				intent.putStringArrayListExtra("root-folders", StorageUtilities.getAvailableMountPoints(getLifecycleActivity(), true, false));
				intent.putExtra("folder-name-regexp", "^[a-zA-Z0-9_\\-]+$");
				intent.putExtra("folder-name-error-message", getString(R.string.only_letters_and_numbers_are_supported_for_the_folder_name));
				// Started from the activity, with the code matched later by onActivityResult.
				getLifecycleActivity().startActivityForResult(intent, FOLDER_SELECTION_ACTIVITY);
			} catch (Exception e) {
				LogUtilities.show(this, e);
			}
		} else {
			Main.getInstance().showPremiumFeatureDialog(getLifecycleActivity());
		}
	}
	
	/**
	 * Inner class, so it can call the fragment's isAdded and showLastAppBackupTime directly.
	 */
	private class MainPreferencesFragmentBroadcastReceiver extends EnhancedBroadcastReceiver {

		public MainPreferencesFragmentBroadcastReceiver(Context context) {
			super(context);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtilities.show(this, String.format("Received event '%s'", action));
			if (BackupAppDataAsyncTask.ACTION_OPERATION_ENDED.equals(action)) {
				// 1 is a backup operation, 2 a restore
				int operation = intent.getIntExtra("operation", BackupAppDataAsyncTask.RESTORE_DATA);
				// Only a finished backup changes the latest backup file. An intent without the
				// "operation" extra defaults to the restore value, so it causes no refresh.
				if (operation == BackupAppDataAsyncTask.BACKUP_DATA) showLastAppBackupTime();
			}
		}

		@Override
		protected void onEnabled() {
			// Guarded by isAdded because the refresh uses findPreference and getString.
			if (isAdded()) showLastAppBackupTime();
		}

		public void enable() {
			// Subscribes only to the end-of-operation action from BackupAppDataAsyncTask.
			this.enable(new String[] { BackupAppDataAsyncTask.ACTION_OPERATION_ENDED });
		}
	}
	
	private class BackupAppDataTask extends BackupAppDataAsyncTask {
		/**
		 * When true, the task's file is removed after the task ends, whether it succeeded or
		 * failed.
		 */
		private final boolean iDeleteFileWhenEnds;

		BackupAppDataTask(File file, int operation, boolean delete_file_when_ends) {
			super(getLifecycleActivity(), file, operation);
			iDeleteFileWhenEnds = delete_file_when_ends;
		}

		BackupAppDataTask(File file, int operation) {
			this(file, operation, false);
		}

		@Override
		protected void onPostExecute(Boolean result){
			// The parent's post-execute runs first, before the toasts and the recreate.
			super.onPostExecute(result);
			// The toasts use the task's own activity, because the fragment may have been detached
			// meanwhile (the screen left or rotated), and then it has none.
			if (result) {
				Toast.makeText(getContext(), (iOperation == BackupAppDataAsyncTask.BACKUP_DATA) ? R.string.backup_done : R.string.restore_done, Toast.LENGTH_SHORT).show();
				// After a successful restore, the activity is recreated so its screens are rebuilt
				// and read the restored data again. This is skipped when the fragment is no longer
				// attached, because there is then no activity to recreate.
				if ((iOperation == BackupAppDataAsyncTask.RESTORE_DATA) && isAdded()) getLifecycleActivity().recreate();
			} else {
				Toast.makeText(getContext(), (iOperation == BackupAppDataAsyncTask.BACKUP_DATA) ? R.string.cant_complete_backup : R.string.cant_complete_restore, Toast.LENGTH_LONG).show();
			}
			// Runs after both success and failure, so a file marked for deletion is removed either
			// way.
			if (iDeleteFileWhenEnds) iFile.delete();
		}
	}

	private void onBackupAppDataSelected() {
		if (Main.getInstance().canUseProFeatures()) {
			// The confirmation appears until the user ticks "do not show again". After that, the
			// backup starts at once with the same task as the accept button.
			if (!ApplicationPreferences.getBoolean(HIDE_APPLICATION_DATA_BACKUP_CONFIRMATION_MESSAGE_KEY, false)) {
				ShowMessageDialog dialog = new ShowMessageDialog(getLifecycleActivity(), getString(R.string.backup_app_data_confirmation), false);
				dialog.setTitle(R.string.warning);
				dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The box is read only when the user accepts, so cancelling never stores
						// the opt-out.
						if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked())
							ApplicationPreferences.putBoolean(HIDE_APPLICATION_DATA_BACKUP_CONFIRMATION_MESSAGE_KEY, true);
						// Writes the backup to the file that LocalBackup.getEligible() returns.
						// The task runs through AsyncTaskUtilities.
						AsyncTaskUtilities.execute(new BackupAppDataTask(ApplicationPreferences.LocalBackup.getEligible(), BackupAppDataAsyncTask.BACKUP_DATA));
					}
				});
				dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				dialog.show();
			} else AsyncTaskUtilities.execute(new BackupAppDataTask(ApplicationPreferences.LocalBackup.getEligible(), BackupAppDataAsyncTask.BACKUP_DATA));
		} else {
			Main.getInstance().showPremiumFeatureDialog(getLifecycleActivity());
		}
	}

	@Override
	public void onBackupSelected(final File file) {
		// Called back by LocalBackup.select with the chosen file. The restore task starts only
		// after the user confirms, and cancelling does nothing.
		ShowMessageDialog dialog = new ShowMessageDialog(getLifecycleActivity(), getString(R.string.restore_app_data_from_local_backup_confirmation));
		dialog.setTitle(R.string.warning);
		dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AsyncTaskUtilities.execute(new BackupAppDataTask(file, BackupAppDataAsyncTask.RESTORE_DATA));
			}
		});
		dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		dialog.show();
	}

	private void onRestoreAppDataFromLocalBackupSelected() {
		if (Main.getInstance().canUseProFeatures()) {
			// Passes this fragment as the listener, so the chosen file comes back through
			// onBackupSelected.
			ApplicationPreferences.LocalBackup.select(getLifecycleActivity(), this);
		} else {
			Main.getInstance().showPremiumFeatureDialog(getLifecycleActivity());
		}
	}

	private void showAutomaticExportCallsAndMessagesToExcelAdvertisemenentDialog() {
		// Two gates: the static flag limits the dialog to once per process, and the stored key
		// turns it off for good.
		if (!iAutomaticExportCallsAndMessagesToExcelAdvertisemenentDialogDisplayed) {
			if (!ApplicationPreferences.getBoolean(DO_NOT_SHOW_AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_ADVERTISEMENT_DIALOG_KEY, false)) {
				ShowMessageDialog dialog = new ShowMessageDialog(getLifecycleActivity(), getString(R.string.automatic_export_calls_and_messages_to_excel_advertisemenet), false);
				dialog.setTitle(R.string.information);
				dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked())
							ApplicationPreferences.putBoolean(DO_NOT_SHOW_AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_ADVERTISEMENT_DIALOG_KEY, true);
					}
				});
				dialog.show();
				// Set only when the dialog is actually shown, so an opt-out already stored never
				// marks it as displayed.
				iAutomaticExportCallsAndMessagesToExcelAdvertisemenentDialogDisplayed = true;
			}
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if ("automatically-remove-old-calls-from-callslog".equals(preference.getKey())) {
			// The dialog starts at the absolute value of the stored number, is limited to 30–730
			// days, and has its off box ticked when the stored value is negative.
			SelectTimeIntervalDialog dialog = new SelectTimeIntervalDialog(getLifecycleActivity(),
					getString(R.string.automatically_remove_old_calls_from_callslog_description),
					Math.abs(ApplicationPreferences.getInteger("automatically-remove-old-calls-from-callslog",
					ApplicationPreferences.AUTOMATICALLY_REMOVE_OLD_CALLS_FROM_CALLSLOG_DEFAULT)),
					AUTOMATICALLY_REMOVE_OLD_CALLS_FROM_CALLSLOG_MIN_VALUE, AUTOMATICALLY_REMOVE_OLD_CALLS_FROM_CALLSLOG_MAX_VALUE,
					new String[] { getString(R.string.days) },
					0, true, getString(R.string.automatically_remove_old_calls_from_callslog_off), 
				ApplicationPreferences.getInteger("automatically-remove-old-calls-from-callslog",
					ApplicationPreferences.AUTOMATICALLY_REMOVE_OLD_CALLS_FROM_CALLSLOG_DEFAULT) < 0);
			dialog.setTitle(preference.getTitle());
			dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SelectTimeIntervalDialog dialog2 = (SelectTimeIntervalDialog) dialog;
					// The ticked box here is the off option, so the chosen number is stored
					// negated, and the summary is redrawn from the stored value.
					int value = dialog2.getValue();
					// A negative value keeps the interval but marks the option as off
					ApplicationPreferences.putInteger("automatically-remove-old-calls-from-callslog",
						dialog2.isChecked() ? (value * -1) : value);
					setAutomaticallyRemoveOldCallsFromCallsLogSummary();
				}
			});
			dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if ("first-active-tab".equals(preference.getKey())) {
			// The dialog pre-selects the stored tab value, and the accepted choice is saved before
			// the summary is redrawn.
			ListSelectionDialog dialog = new ListSelectionDialog(getLifecycleActivity(), preference.getTitle().toString(),
					ApplicationPreferences.AVAILABLE_TAB_DESCRIPTIONS, ApplicationPreferences.AVAILABLE_TAB_VALUES,
					ApplicationPreferences.getString("first-active-tab", ApplicationPreferences.FIRST_ACTIVE_TAB_DEFAULT));
			dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ApplicationPreferences.putString("first-active-tab", ((ListSelectionDialog) dialog).getSelected());
					setFirstActiveTabSummary();
				}
			});
			dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if ("what-calls-add-to-the-list".equals(preference.getKey())) {
			ListSelectionDialog dialog = new ListSelectionDialog(getLifecycleActivity(), preference.getTitle().toString(),
					ApplicationPreferences.WHAT_CALLS_ADD_TO_THE_LIST_DESCRIPTIONS, ApplicationPreferences.WHAT_CALLS_ADD_TO_THE_LIST_VALUES,
					ApplicationPreferences.getString("what-calls-add-to-the-list", ApplicationPreferences.WHAT_CALLS_ADD_TO_THE_LIST_DEFAULT));
			dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ApplicationPreferences.putString("what-calls-add-to-the-list", ((ListSelectionDialog) dialog).getSelected());
					setWhatCallsAddToTheListSummary();
				}
			});
			dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if ("messages-list-preferred-view".equals(preference.getKey())) {
			// The two values here match the string checked by setMessagesListPreferredViewSummary.
			// Any other value would be shown as the messages list.
			ListSelectionDialog dialog = new ListSelectionDialog(getLifecycleActivity(), preference.getTitle().toString(),
					new String[] { getString(R.string.messages_list_preferred_view_conversations_list), getString(R.string.messages_list_preferred_view_messages_list) },
					new String[] { "conversations-list", "messages-list"},
					ApplicationPreferences.getString("messages-list-preferred-view", ApplicationPreferences.MESSAGES_LIST_PREFERRED_VIEW_DEFAULT));
			dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ApplicationPreferences.putString("messages-list-preferred-view", ((ListSelectionDialog) dialog).getSelected());
					setMessagesListPreferredViewSummary();
				}
			});
			dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if ("what-messages-add-to-the-list".equals(preference.getKey())) {
			ListSelectionDialog dialog = new ListSelectionDialog(getLifecycleActivity(), preference.getTitle().toString(),
					ApplicationPreferences.WHAT_MESSAGES_ADD_TO_THE_LIST_DESCRIPTIONS, ApplicationPreferences.WHAT_MESSAGES_ADD_TO_THE_LIST_VALUES,
					ApplicationPreferences.getString("what-messages-add-to-the-list", ApplicationPreferences.WHAT_MESSAGES_ADD_TO_THE_LIST_DEFAULT));
			dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ApplicationPreferences.putString("what-messages-add-to-the-list", ((ListSelectionDialog) dialog).getSelected());
					setWhatMessagesAddToTheListSummary();
				}
			});
			dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if (PHONE_NUMBERS_LIST_KEY.equals(preference.getKey())) {
			((PreferencesActivity) getLifecycleActivity()).setCurrentFragment(new PhoneNumberExceptionsManagementFragment());
		} else if (MESSAGE_NUMBERS_LIST_KEY.equals(preference.getKey())) {
			((PreferencesActivity) getLifecycleActivity()).setCurrentFragment(new MessageNumberExceptionsManagementFragment());
		} else if ("local-backups-folder".equals(preference.getKey())) {
			// Clicking the folder entry only explains that the folder cannot be changed; it does
			// not open the picker.
			ShowMessageDialog.show(getLifecycleActivity(), getString(R.string.information),
					getString(R.string.folder_cant_be_changed_due_to_new_android_policies), getString(R.string.accept_button));
		} else if (BACKUP_APP_DATA_KEY.equals(preference.getKey())) {
			onBackupAppDataSelected();
		} else if (RESTORE_APP_DATA_FROM_LOCAL_BACKUP_KEY.equals(preference.getKey())) {
			onRestoreAppDataFromLocalBackupSelected();
		} else if ("automatic-export-calls-and-messages-to-excel-period".equals(preference.getKey())) {
			// The three export settings below share one pattern: check pro access, save the
			// choice, notify the hosting activity, possibly show the advertisement, and then
			// redraw the summary. The casts require the host to be a PreferencesActivity.
			if (Main.getInstance().canUseProFeatures()) {
				ListSelectionDialog dialog = new ListSelectionDialog(
						getLifecycleActivity(), preference.getTitle().toString(),
						ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_PERIOD_DESCRIPTIONS,
						ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_PERIOD_VALUES,
						ApplicationPreferences.getString("automatic-export-calls-and-messages-to-excel-period", ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_PERIOD_DEFAULT));
				dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ApplicationPreferences.putString("automatic-export-calls-and-messages-to-excel-period", ((ListSelectionDialog) dialog).getSelected());
						((PreferencesActivity) getLifecycleActivity()).onAutomaticExportCallsAndMessagesToExcelSettingsChanged();
				// Runs after the activity has been told about the new settings, and shows at most
				// once per process.
				showAutomaticExportCallsAndMessagesToExcelAdvertisemenentDialog();
						setAutomaticExportCallsAndMessagesToExcelPeriodSummary();
					}
				});
				dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				dialog.show();
			} else {
				Main.getInstance().showPremiumFeatureDialog(getLifecycleActivity());
			}
		} else if ("automatic-export-calls-and-messages-to-excel-data-types".equals(preference.getKey())) {
			if (Main.getInstance().canUseProFeatures()) {
				// Multi-selection: the stored set is passed as a list so its items start out
				// ticked, and getSelection returns the new set.
				Set<String> values = ApplicationPreferences.getStrings("automatic-export-calls-and-messages-to-excel-data-types", ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_DATA_TYPES_DEFAULT);
				ListSelectionDialog dialog = new ListSelectionDialog(
						getLifecycleActivity(), preference.getTitle().toString(),
						ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_DATA_TYPES_DESCRIPTIONS,
						ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_DATA_TYPES_VALUES,
						new ArrayList<String>(values));
				dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ApplicationPreferences.putStrings("automatic-export-calls-and-messages-to-excel-data-types", ((ListSelectionDialog) dialog).getSelection());
						((PreferencesActivity) getLifecycleActivity()).onAutomaticExportCallsAndMessagesToExcelSettingsChanged();
				showAutomaticExportCallsAndMessagesToExcelAdvertisemenentDialog();
						setAutomaticExportCallsAndMessagesToExcelDataTypesSummary();
						// The number of selected types decides whether the same-file option is
						// available, so it is rechecked after every change of data types.
						setAutomaticExportCallsAndMessagesToExcelSameFileAvailability();
					}
				});
				dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				dialog.show();
			} else {
				Main.getInstance().showPremiumFeatureDialog(getLifecycleActivity());
			}
		} else if ("automatic-export-calls-and-messages-to-excel-range".equals(preference.getKey())) {
			if (Main.getInstance().canUseProFeatures()) {
				ListSelectionDialog dialog = new ListSelectionDialog(
						getLifecycleActivity(), preference.getTitle().toString(),
						ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_RANGE_DESCRIPTIONS,
						ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_RANGE_VALUES,
						ApplicationPreferences.getString("automatic-export-calls-and-messages-to-excel-range", ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_RANGE_DEFAULT));
										dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ApplicationPreferences.putString("automatic-export-calls-and-messages-to-excel-range", ((ListSelectionDialog) dialog).getSelected());
						((PreferencesActivity) getLifecycleActivity()).onAutomaticExportCallsAndMessagesToExcelSettingsChanged();
				showAutomaticExportCallsAndMessagesToExcelAdvertisemenentDialog();
						setAutomaticExportCallsAndMessagesToExcelRangeSummary();
					}
				});
				dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				dialog.show();
			} else {
				Main.getInstance().showPremiumFeatureDialog(getLifecycleActivity());
			}
		} else if (MORE_BY_RYO_SOFTWARE_KEY.equals(preference.getKey())) {
			// Opens the developer's store page through the system viewer. The new-task flag starts
			// it as a separate task.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getLifecycleActivity().startActivity(intent);
		} else if (USER_DATA_POLICY_KEY.equals(preference.getKey())) {
			HtmlViewerDialog dialog = new HtmlViewerDialog(getLifecycleActivity(), "https://apps.example/android-apps-privacy.html#user-data-policy");
			dialog.setTitle(preference.getTitle());
			dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if (CHANGELOG_KEY.equals(preference.getKey())) {
			// Opens the changelog asset named by Main.getLocalizedAsset, read from the packaged
			// assets.
			HtmlViewerDialog dialog = new HtmlViewerDialog(getLifecycleActivity(), "file:///android_asset/" + Main.getInstance().getLocalizedAsset("changelog", "html"));
			dialog.setTitle(preference.getTitle());
			dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if (FREE_SOFTWARE_LICENSES_KEY.equals(preference.getKey())) {
			HtmlViewerDialog dialog = new HtmlViewerDialog(getLifecycleActivity(), "file:///android_asset/licenses/licenses.html");
			dialog.setTitle(preference.getTitle());
			dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if (DISPLAY_REWARDED_AD_KEY.equals(preference.getKey())) {
			Main.getInstance().displayRewardedAd(getLifecycleActivity());
		} else if (BUY_PRO_VERSION_KEY.equals(preference.getKey())) {
			Main.getInstance().buyProVersion(getLifecycleActivity());
		} else if (APP_VERSION_KEY.equals(preference.getKey())) {
			iAppVersionKeyClicks++;
			// The counter keeps growing, and the prompt opens on each multiple of seven. For
			// example, clicks 7 and 14 open it and click 8 does not. Paid users never see it.
			if ((iAppVersionKeyClicks % REQUIRED_APP_VERSION_KEY_CLICKS == 0) && (!Main.getInstance().hasPayedFor())) {
				((PreferencesActivity)getLifecycleActivity()).onPromoCodeEnterRequired(getLifecycleActivity(), false);
			}
		}
		// Every click is reported as unhandled, so the preference's own default handling, if any,
		// still runs after the branch above.
		return false;
	}

	@Override
	public boolean onPreferenceChange(final Preference preference, Object new_value) {
		if ("automatic-app-data-backup".equals(preference.getKey())) {
			Boolean value = (Boolean) new_value;
			// Turning the option on requires pro access, and returning false leaves the checkbox
			// unchanged. Turning it off is always allowed.
			if (value && (!Main.getInstance().canUseProFeatures())) {
				Main.getInstance().showPremiumFeatureDialog(getLifecycleActivity());
				return false;
			}
			// Stored explicitly and then reported to BackupAppDataService, so the service is
			// notified after the new value has been saved.
			ApplicationPreferences.putBoolean("automatic-app-data-backup", value);
			BackupAppDataService.onSettingsChanged(getLifecycleActivity());
			return true;
		} else if ("backup-sent-messages-on-the-fly".equals(preference.getKey())) {
			boolean backup_sended_messages_on_the_fly = (Boolean) new_value;
			if (backup_sended_messages_on_the_fly) {
				// Turning this on needs confirmation. The change is rejected here, and only the
				// accept button stores true, updates the service and ticks the box. Cancelling
				// leaves it off.
				ShowMessageDialog dialog = new ShowMessageDialog(getLifecycleActivity(), getString(R.string.backup_sent_messages_on_the_fly_advertisement));
				dialog.setTitle(R.string.information);
				dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ApplicationPreferences.putBoolean("backup-sent-messages-on-the-fly", true);
						// The service reads the stored value, so the value is written before
						// setServiceState is called.
						SendedMessagesDatabaseObserverService.setServiceState(getLifecycleActivity());
						((CheckBoxPreference) preference).setChecked(true);
					}
				});
				dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				dialog.show();
				return false;
			} else {
				// Turning it off needs no confirmation, and the service state is updated right
				// away.
				ApplicationPreferences.putBoolean("backup-sent-messages-on-the-fly", false);
				SendedMessagesDatabaseObserverService.setServiceState(getLifecycleActivity());
				return true;
			}
		} else if ("automatic-export-calls-and-messages-to-excel".equals(preference.getKey())) {
			// The same pro check as automatic backup: only enabling is blocked for non-pro users.
			Boolean value = (Boolean) new_value;
			if (value && (!Main.getInstance().canUseProFeatures())) {
				Main.getInstance().showPremiumFeatureDialog(getLifecycleActivity());
				return false;
			}
			ApplicationPreferences.putBoolean("automatic-export-calls-and-messages-to-excel", value);
			// The rewarded-ad marker is cleared and then set again only when enabling, to record
			// whether pro access came from rewarded ads. initializePreferences uses it to turn
			// export off once that access ends. Disabling also forgets the last export time.
			ApplicationPreferences.removeKey("automatic-export-calls-and-messages-to-excel-enabled-during-pro-time-because-rewarded-ads");
			if (value) {
				ApplicationPreferences.putBoolean("automatic-export-calls-and-messages-to-excel-enabled-during-pro-time-because-rewarded-ads", Main.getInstance().areProFeaturesAllowedBecauseRewardedAds());
				((PreferencesActivity) getLifecycleActivity()).onAutomaticExportCallsAndMessagesToExcelSettingsChanged();
			} else ApplicationPreferences.removeKey("last-automatic-export-calls-and-messages-to-excel");
			showAutomaticExportCallsAndMessagesToExcelAdvertisemenentDialog();
			// The summary and the same-file availability both depend on the on/off state just
			// stored.
			setAutomaticExportCallsAndMessagesToExcelSummary();
			setAutomaticExportCallsAndMessagesToExcelSameFileAvailability();
			return true;
		} else if ("automatic-export-calls-and-messages-to-excel-same-file".equals(preference.getKey())) {
			// Only enabling is gated by pro access. When accepted, the value is saved by the
			// preference itself rather than through ApplicationPreferences.
			Boolean value = (Boolean) new_value;
			if (value && (!Main.getInstance().canUseProFeatures())) {
				Main.getInstance().showPremiumFeatureDialog(getLifecycleActivity());
				return false;
			}
			return true;
		}
		// Changes to any other key are rejected.
		return false;
	}
	
	@Override
	public void onActivityResult(int request_code, int result_code, Intent intent) {
		// Only a successful result from the folder picker is handled. Other request codes and
		// cancelled pickers are ignored.
		if ((result_code == Activity.RESULT_OK) && (request_code == FOLDER_SELECTION_ACTIVITY)) {
			String selected = intent.getStringExtra("selected-folder");
			// The screen is updated only when the folder actually changed. The restore entry is
			// refreshed because the latest backup is looked up again after the change.
			if (!ApplicationPreferences.getString("local-backups-folder",
				ApplicationPreferences.LOCAL_BACKUPS_FOLDER_DEFAULT).equals(selected)) {
				ApplicationPreferences.putString("local-backups-folder", selected);
				showLocalBackupsFolderSummary();
				showLastAppBackupTime();
			}
		}
	}
}
