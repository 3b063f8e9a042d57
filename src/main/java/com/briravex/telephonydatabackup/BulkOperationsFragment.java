/*
 * Shows a preferences screen of six bulk actions: backing up the device's calls and messages,
 * writing them back into the device databases, and exporting them to .xls workbooks. Each tap runs
 * through optional confirmation dialogs and then a background task. onPreferenceClick sends each
 * tap by key to a handler. The handler reads a hide flag from ApplicationPreferences, shows a
 * dialog whose "don't show anymore" box sets that flag on accept, and then runs a task through
 * AsyncTaskUtilities. Backups pass two dialogs in order: a confirmation, then an exception-rules
 * notice. Writing messages to the device first goes through DefaultSmsAppSetter and may resume in
 * onActivityResult.
 */
package com.briravex.telephonydatabackup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.telephonydatabackup.calls.tasks.BackupDevicePhoneCallsAsyncTask;
import com.briravex.telephonydatabackup.calls.tasks.ExportAllCallsToDeviceDatabaseAsyncTask;
import com.briravex.telephonydatabackup.calls.tasks.ExportAllCallsToExcelAsyncTask;
import com.briravex.telephonydatabackup.messages.tasks.BackupDeviceMessagesAsyncTask;
import com.briravex.telephonydatabackup.messages.tasks.ExportAllMessagesToDeviceDatabaseAsyncTask;
import com.briravex.telephonydatabackup.messages.tasks.ExportAllMessagesToExcelAsyncTask;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.DefaultSmsAppSetter;

public class BulkOperationsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {

	/**
	 * Keys of the clickable preferences in R.xml.bulk_operations; initializePreferences looks them
	 * up and onPreferenceClick compares against them, so a key absent from the XML makes
	 * findPreference return null and the listener call fail.
	 */
	private static final String BACKUP_CALLS_LOG_KEY = "backup-calls-log";
	private static final String BACKUP_MESSAGES_KEY = "backup-messages";
	private static final String EXPORT_CALLS_LOG_TO_DEVICE_KEY = "export-calls-log-to-device";
	private static final String EXPORT_MESSAGES_TO_DEVICE_KEY = "export-messages-to-device";
	private static final String EXPORT_CALLS_LOG_TO_EXCEL_KEY = "export-calls-log-to-excel";
	private static final String EXPORT_MESSAGES_TO_EXCEL_KEY = "export-messages-to-excel";
	
	/**
	 * Boolean flags in ApplicationPreferences, each read with default false, so every dialog
	 * appears until the user accepts it with its "don't show anymore" box checked; they are
	 * written only as true, never reset here.
	 */
	private static final String HIDE_BACKUP_PHONE_CALLS_CONFIRMATION_DIALOG_KEY  = "hide-backup-phone-calls-confirmation-dialog";
	private static final String HIDE_BACKUP_MESSAGES_CONFIRMATION_DIALOG_KEY  = "hide-backup-messages-confirmation-dialog";
	private static final String HIDE_BACKUP_WILL_BE_DONE_ATTENDING_TO_THE_EXCEPTION_NUMBERS_RULES_DIALOG_KEY = "hide-backup-will-be-done-attending-to-the-exception-numbers-rules-dialog";
	private static final String HIDE_EXPORT_PHONE_CALLS_TO_DEVICE_CONFIRMATION_DIALOG_KEY  = "hide-export-phone-calls-to-device-confirmation-dialog";
	private static final String HIDE_EXPORT_PHONE_CALLS_TO_EXCEL_CONFIRMATION_DIALOG_KEY  = "hide-export-phone-calls-to-excel-confirmation-dialog";
	private static final String HIDE_EXPORT_MESSAGES_TO_DEVICE_CONFIRMATION_DIALOG_KEY  = "hide-export-messages-to-device-confirmation-dialog";
	private static final String HIDE_EXPORT_MESSAGES_TO_EXCEL_CONFIRMATION_DIALOG_KEY  = "hide-export-messages-to-excel-confirmation-dialog";

	/**
	 * Extension appended by createFile to both workbook names.
	 */
	private static final String EXCEL_FILE_EXTENSION = ".xls";
	
	/**
	 * One instance shared by the message restore path: setMe starts the default-app change,
	 * onActivityResult hands the system's answer back to the same object, and the message tasks
	 * call restorePrevious on it when they finish.
	 */
	private DefaultSmsAppSetter iDefaultSmsAppSetter;
	
	/**
	 * Thin wrapper over getActivity(), which is null while the fragment is detached; every dialog,
	 * task and progress call in this class goes through it.
	 */
	public final androidx.fragment.app.FragmentActivity getLifecycleActivity() { return getActivity(); }
	@Override
	public void onCreate(Bundle saved_instance_state) {
		super.onCreate(saved_instance_state);
		// Built in onCreate because getActivity() only returns the host once the fragment is
		// attached, which is not yet the case at field initialisation.
		iDefaultSmsAppSetter = new DefaultSmsAppSetter(getLifecycleActivity());
	}
	
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String root_key) {
		// The XML must be inflated first, since findPreference in initializePreferences only finds
		// preferences already in the hierarchy.
		setPreferencesFromResource(R.xml.bulk_operations, root_key);
		initializePreferences();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Set on each resume so the screen title is reapplied whenever this screen comes back to
		// the foreground.
		getLifecycleActivity().setTitle(R.string.import_and_export);
	}
	
	private void initializePreferences() {
		findPreference(BACKUP_CALLS_LOG_KEY).setOnPreferenceClickListener(this);
		findPreference(BACKUP_MESSAGES_KEY).setOnPreferenceClickListener(this);
		findPreference(EXPORT_CALLS_LOG_TO_DEVICE_KEY).setOnPreferenceClickListener(this);
		findPreference(EXPORT_MESSAGES_TO_DEVICE_KEY).setOnPreferenceClickListener(this);
		findPreference(EXPORT_CALLS_LOG_TO_EXCEL_KEY).setOnPreferenceClickListener(this);
		findPreference(EXPORT_MESSAGES_TO_EXCEL_KEY).setOnPreferenceClickListener(this);
	}

	/**
	 * Second backup step; backup_type means calls when it equals BACKUP_CALLS_LOG_KEY and messages
	 * otherwise. The notice appears only while its hide flag is false and the matching list
	 * setting is not the add-all value. For example, calls with "add-all-phone-calls" start the
	 * backup at once, while any other value shows the notice, and Cancel then drops the backup.
	 */
	private void showBackupWillBeDoneAttendingExceptionNumbersRulesDialog(final String backup_type) {
		if (ApplicationPreferences.getBoolean(HIDE_BACKUP_WILL_BE_DONE_ATTENDING_TO_THE_EXCEPTION_NUMBERS_RULES_DIALOG_KEY, false) == false) {
			// When every call or message is added to the list there are no exception rules to warn about
			if (BACKUP_CALLS_LOG_KEY.equals(backup_type) ?
					"add-all-phone-calls".equals(ApplicationPreferences.getString(
							"what-calls-add-to-the-list", ApplicationPreferences.WHAT_CALLS_ADD_TO_THE_LIST_DEFAULT)) :
					"add-all-messages".equals(ApplicationPreferences.getString(
							"what-messages-add-to-the-list", ApplicationPreferences.WHAT_MESSAGES_ADD_TO_THE_LIST_DEFAULT))) {
				if (BACKUP_CALLS_LOG_KEY.equals(backup_type) == true) {
					AsyncTaskUtilities.execute(new BackupDevicePhoneCallsTask(getLifecycleActivity()));
				} else {
					AsyncTaskUtilities.execute(new BackupDeviceMessagesTask(getLifecycleActivity()));
				}
			} else {
				ShowMessageDialog dialog = new ShowMessageDialog(getLifecycleActivity(), getString(R.string.backup_will_be_done_attending_exception_numbers_rules_advertisement), false);
				dialog.setTitle(R.string.information);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick (DialogInterface dialog, int which) {
						// The hide flag is written only inside the accept handler, so checking the
						// box and then cancelling leaves the notice showing next time.
						if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked() == true) ApplicationPreferences.putBoolean(HIDE_BACKUP_WILL_BE_DONE_ATTENDING_TO_THE_EXCEPTION_NUMBERS_RULES_DIALOG_KEY, true);
						if (BACKUP_CALLS_LOG_KEY.equals(backup_type) == true) {
							AsyncTaskUtilities.execute(new BackupDevicePhoneCallsTask(getLifecycleActivity()));
						} else {
							AsyncTaskUtilities.execute(new BackupDeviceMessagesTask(getLifecycleActivity()));
						}
					}
				});
				// With no listener, Cancel only closes the dialog and no task is started.
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				dialog.show();
			}
		} else {
			// Notice hidden for good: the backup starts without looking at the list setting.
			if (BACKUP_CALLS_LOG_KEY.equals(backup_type) == true) {
				AsyncTaskUtilities.execute(new BackupDevicePhoneCallsTask(getLifecycleActivity()));
			} else {
				AsyncTaskUtilities.execute(new BackupDeviceMessagesTask(getLifecycleActivity()));
			}
		}
	}

	/**
	 * First backup step. Title and text follow backup_type, and calls and messages keep separate
	 * hide flags, so hiding one confirmation leaves the other shown.
	 */
	private void showBackupConfirmationDialog(final String backup_type) {
		if (ApplicationPreferences.getBoolean((BACKUP_CALLS_LOG_KEY.equals(backup_type)? HIDE_BACKUP_PHONE_CALLS_CONFIRMATION_DIALOG_KEY :
				HIDE_BACKUP_MESSAGES_CONFIRMATION_DIALOG_KEY), false) == false) {
			ShowMessageDialog dialog = new ShowMessageDialog(getLifecycleActivity(), getString((BACKUP_CALLS_LOG_KEY.equals(backup_type)? R.string.backup_phone_calls_confirmation : R.string.backup_messages_confirmation)), false);
			dialog.setTitle(R.string.backup_from_system);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick (DialogInterface dialog, int which) {
					if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked() == true) ApplicationPreferences.putBoolean((BACKUP_CALLS_LOG_KEY.equals(backup_type)? HIDE_BACKUP_PHONE_CALLS_CONFIRMATION_DIALOG_KEY :
							HIDE_BACKUP_MESSAGES_CONFIRMATION_DIALOG_KEY), true);
					// Accepting does not start the backup directly; the exception-rules step still
					// decides whether to show its notice.
					showBackupWillBeDoneAttendingExceptionNumbersRulesDialog(backup_type);
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else {
			showBackupWillBeDoneAttendingExceptionNumbersRulesDialog(backup_type);
		}
	}
	
	private void onBackupPhoneCallsSelected() {
		showBackupConfirmationDialog(BACKUP_CALLS_LOG_KEY);
	}
		
	private void onBackupMessagesSelected() {
		showBackupConfirmationDialog(BACKUP_MESSAGES_KEY);
	}

	/**
	 * Writes the saved calls log back into the device; unlike the message path it does not go
	 * through DefaultSmsAppSetter.
	 */
	private void onExportPhoneCallsToDeviceSelected(){
		if (ApplicationPreferences.getBoolean(HIDE_EXPORT_PHONE_CALLS_TO_DEVICE_CONFIRMATION_DIALOG_KEY, false) == false) {
			ShowMessageDialog dialog = new ShowMessageDialog(getLifecycleActivity(), getString(R.string.export_all_calls_log_to_device_confirmation) , false);
			dialog.setTitle(R.string.export_to_device);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick (DialogInterface dialog, int which) {
					if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked() == true) ApplicationPreferences.putBoolean(HIDE_EXPORT_PHONE_CALLS_TO_DEVICE_CONFIRMATION_DIALOG_KEY, true);
					// The task is created inside the click handler, so nothing runs until Accept
					// is pressed.
					AsyncTaskUtilities.execute(new ExportAllCallsToDeviceDatabaseTask(getLifecycleActivity()));
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else {
			AsyncTaskUtilities.execute(new ExportAllCallsToDeviceDatabaseTask(getLifecycleActivity()));
		}
	}
	
	private void onExportMessagesToDeviceSelected(){
		if (ApplicationPreferences.getBoolean(HIDE_EXPORT_MESSAGES_TO_DEVICE_CONFIRMATION_DIALOG_KEY, false) == false) {
			ShowMessageDialog dialog = new ShowMessageDialog(getLifecycleActivity(), getString(R.string.export_all_messages_to_device_confirmation), false);
			dialog.setTitle(R.string.export_to_device);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick (DialogInterface dialog, int which) {
					if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked() == true) ApplicationPreferences.putBoolean(HIDE_EXPORT_MESSAGES_TO_DEVICE_CONFIRMATION_DIALOG_KEY, true);
					onExportMessagesToDeviceConfirmed();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else {
			onExportMessagesToDeviceConfirmed();
		}
	}

	/**
	 * Reached both from the accepted dialog and from the hidden-dialog branch, so the default-app
	 * check runs whichever way the confirmation was passed.
	 */
	private void onExportMessagesToDeviceConfirmed() {
		// When the app must first become the default SMS app, the export continues from onActivityResult
		if (iDefaultSmsAppSetter.setMe() == true) {
			onExportMessagesToDeviceReallyConfirmed();
		}
	}
	
	/**
	 * Sole starter of the message restore task, called either directly after setMe returns true or
	 * from onActivityResult after the system prompt.
	 */
	private void onExportMessagesToDeviceReallyConfirmed() {
		AsyncTaskUtilities.execute(new ExportAllMessagesToDeviceDatabaseTask(getLifecycleActivity()));
	}
	
	private void onExportPhoneCallsToExcelSelected() {
		// The pro check comes before the hide flag, so users without pro features get the premium
		// dialog even if they hid this confirmation earlier.
		if (Main.getInstance().canUseProFeatures() == false) {
			Main.getInstance().showPremiumFeatureDialog(getLifecycleActivity());
		} else if (ApplicationPreferences.getBoolean(HIDE_EXPORT_PHONE_CALLS_TO_EXCEL_CONFIRMATION_DIALOG_KEY, false) == false) {
			ShowMessageDialog dialog = new ShowMessageDialog(getLifecycleActivity(), getString(R.string.export_all_calls_log_to_excel_confirmation) , false);
			dialog.setTitle(R.string.export_to_excel);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick (DialogInterface dialog, int which) {
					if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked() == true) ApplicationPreferences.putBoolean(HIDE_EXPORT_PHONE_CALLS_TO_EXCEL_CONFIRMATION_DIALOG_KEY, true);
					AsyncTaskUtilities.execute(new ExportAllCallsToExcelTask(getLifecycleActivity()));
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else {
			AsyncTaskUtilities.execute(new ExportAllCallsToExcelTask(getLifecycleActivity()));
		}
	}

	private void onExportMessagesToExcelSelected() {
		if (Main.getInstance().canUseProFeatures() == false) {
			Main.getInstance().showPremiumFeatureDialog(getLifecycleActivity());
		} else if (ApplicationPreferences.getBoolean(HIDE_EXPORT_MESSAGES_TO_EXCEL_CONFIRMATION_DIALOG_KEY, false) == false) {
			ShowMessageDialog dialog = new ShowMessageDialog(getLifecycleActivity(), getString(R.string.export_all_messages_to_excel_confirmation) , false);
			dialog.setTitle(R.string.export_to_excel);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick (DialogInterface dialog, int which) {
					if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked() == true) ApplicationPreferences.putBoolean(HIDE_EXPORT_MESSAGES_TO_EXCEL_CONFIRMATION_DIALOG_KEY, true);
					AsyncTaskUtilities.execute(new ExportAllMessagesToExcelTask(getLifecycleActivity()));
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else {
			AsyncTaskUtilities.execute(new ExportAllMessagesToExcelTask(getLifecycleActivity()));
		}
	}
	
	/**
	 * Keys are tested in turn and an unknown key does nothing. Returning false reports the click
	 * as not consumed.
	 */
	@Override
	public boolean onPreferenceClick (Preference preference) {
		if (BACKUP_CALLS_LOG_KEY.equals(preference.getKey()) == true) {
			onBackupPhoneCallsSelected();
		} else if (BACKUP_MESSAGES_KEY.equals(preference.getKey()) == true) {
			onBackupMessagesSelected();
		} else if (EXPORT_CALLS_LOG_TO_DEVICE_KEY.equals(preference.getKey()) == true) {
			onExportPhoneCallsToDeviceSelected();
		} else if (EXPORT_MESSAGES_TO_DEVICE_KEY.equals(preference.getKey()) == true) {
			onExportMessagesToDeviceSelected();
		} else if (EXPORT_CALLS_LOG_TO_EXCEL_KEY.equals(preference.getKey()) == true) {
			onExportPhoneCallsToExcelSelected();
		} else if (EXPORT_MESSAGES_TO_EXCEL_KEY.equals(preference.getKey()) == true) {
			onExportMessagesToExcelSelected();
		}
		return(false);
	}

	/**
	 * Only DefaultSmsAppSetter interprets the result; when it returns true the pending message
	 * restore proceeds, otherwise nothing is started.
	 */
	@Override
	public void onActivityResult(int request_code, int result_code, Intent intent) {
		if (iDefaultSmsAppSetter.onActivityResult(request_code, result_code, intent) == true) {
			onExportMessagesToDeviceReallyConfirmed();
		}
	}

	/**
	 * Inner, not static, so each task can reach getLifecycleActivity() and iDefaultSmsAppSetter of
	 * the enclosing fragment; all six task classes pair a progress show in onPreExecute with a
	 * hide in onPostExecute.
	 */
	private class BackupDevicePhoneCallsTask extends BackupDevicePhoneCallsAsyncTask {
		
		public BackupDevicePhoneCallsTask(Activity activity) {
			super(activity);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shown after the base class's own pre-execute work, and hidden again in
			// onPostExecute.
			ProgressDialogViewer.show(getLifecycleActivity());
		}

		
		@Override
		protected void onPostExecute() {
			super.onPostExecute();
			ProgressDialogViewer.hide(getLifecycleActivity());
		}
	}

	private class BackupDeviceMessagesTask extends BackupDeviceMessagesAsyncTask {
		
		public BackupDeviceMessagesTask(Activity activity) {
			super(activity);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressDialogViewer.show(getLifecycleActivity());
		}

		@Override
		protected void onPostExecute() {
			super.onPostExecute();
			ProgressDialogViewer.hide(getLifecycleActivity());
		}
	}

	private class ExportAllCallsToDeviceDatabaseTask extends ExportAllCallsToDeviceDatabaseAsyncTask {
		
		public ExportAllCallsToDeviceDatabaseTask(Activity activity) {
			super(activity);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressDialogViewer.show(getLifecycleActivity());
		}

		
		@Override
		protected void onPostExecute() {
			super.onPostExecute();
			ProgressDialogViewer.hide(getLifecycleActivity());
		}
	}
	
	private class ExportAllMessagesToDeviceDatabaseTask extends ExportAllMessagesToDeviceDatabaseAsyncTask {
		
		public ExportAllMessagesToDeviceDatabaseTask(Activity activity) {
			super(activity);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressDialogViewer.show(getLifecycleActivity());
		}

		@Override
		protected void onPostExecute() {
			super.onPostExecute();
			ProgressDialogViewer.hide(getLifecycleActivity());
			// After the restore, the previous default SMS app is put back through the same setter
			// whose setMe changed it.
			iDefaultSmsAppSetter.restorePrevious();
		}
	}

	private class ExportAllCallsToExcelTask extends ExportAllCallsToExcelAsyncTask {
		
		public ExportAllCallsToExcelTask(Activity activity) {
			// The output file is created while the task is being constructed, before onPreExecute
			// shows progress, named from calls_log_workbook_filename plus EXCEL_FILE_EXTENSION.
			super(activity, Main.getInstance().createFile(null, getString(R.string.calls_log_workbook_filename), EXCEL_FILE_EXTENSION, true));
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressDialogViewer.show(getLifecycleActivity());
		}

		@Override
		protected void onPostExecute() {
			super.onPostExecute();
			ProgressDialogViewer.hide(getLifecycleActivity());
		}
	}

	private class ExportAllMessagesToExcelTask extends ExportAllMessagesToExcelAsyncTask {
	
		public ExportAllMessagesToExcelTask(Activity activity) {
			// Same as the calls workbook: the file is created at construction, named from
			// messages_workbook_filename plus EXCEL_FILE_EXTENSION.
			super(activity, Main.getInstance().createFile(null, getString(R.string.messages_workbook_filename), EXCEL_FILE_EXTENSION, true));
		}
	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressDialogViewer.show(getLifecycleActivity());
		}
	
		@Override
		protected void onPostExecute() {
			super.onPostExecute();
			ProgressDialogViewer.hide(getLifecycleActivity());
			// On completion this task also calls restorePrevious, as the device message task does.
			iDefaultSmsAppSetter.restorePrevious();
		}
	}
}
