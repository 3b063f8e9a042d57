/*
 * Hosts either the bulk operations fragment or the main preferences fragment, chosen by
 * EXTRA_INITIAL_FRAGMENT, and ties ads to resume, pause and destroy. On destroy it always runs
 * BackupAppDataService, and it reruns the Excel export service only after
 * onAutomaticExportCallsAndMessagesToExcelSettingsChanged was called. The static
 * onPromoCodeEnterRequired drives registration: it may first request the accounts permission or
 * open the account chooser, and the matching callbacks re-enter it until the registration dialog
 * can show.
 */
package com.briravex.telephonydatabackup;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import com.briravex.telephonydatabackup.utilities.RegistrationDialog;
import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.PermissionUtilities;
import com.briravex.utilities.StatusBarUtilities;

public class PreferencesActivity extends
		FragmentActionBarActivity {
	public static final int BULK_OPERATIONS_FRAGMENT = 1;
	public static final int GLOBAL_PREFERENCES_FRAGMENT = 2;
	public static final String EXTRA_INITIAL_FRAGMENT = "initial-fragment";
	private static final int REQUEST_ACCOUNT_PERMISSION = 101;
	private static final int GET_ACCOUNTS = 102;
	/**
	 * Static so the caller's choice survives the permission and account-chooser round trips that
	 * re-enter onPromoCodeEnterRequired.
	 */
	private static boolean iTerminateAppIfPromoCodeVerificationDialogDismissed = false;
	/**
	 * Set by onAutomaticExportCallsAndMessagesToExcelSettingsChanged and read once in onDestroy.
	 */
	private boolean iAutomaticExportCallsAndMessagesToExcelSettingsChanged = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences);
		// Any value other than BULK_OPERATIONS_FRAGMENT, including a missing extra, opens the main
		// preferences.
		int fragment = getIntent().getIntExtra(EXTRA_INITIAL_FRAGMENT, GLOBAL_PREFERENCES_FRAGMENT);
		setCurrentFragment((fragment == BULK_OPERATIONS_FRAGMENT)?new BulkOperationsFragment():new MainPreferencesFragment());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
		AdsUtilities.setAdsVisibility(this,  new AdsUtilities.AdLoadedListener(this));
	}
	
	@Override
	protected void onDestroy() {
		BackupAppDataService.run(this, true);
		if (iAutomaticExportCallsAndMessagesToExcelSettingsChanged) {
            // The service receives the stored setting, or the shared default when none is stored.
            AutomaticExportCallsAndMessagesToExcelService.run(this, ApplicationPreferences.getBoolean("automatic-export-calls-and-messages-to-excel", ApplicationPreferences.AUTOMATIC_EXPORT_CALLS_AND_MESSAGES_TO_EXCEL_DEFAULT));
		}
		AdsUtilities.destroyAds(this);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AdsUtilities.resumeAds(this);
	}
	
	@Override
	protected void onPause() {
		AdsUtilities.pauseAds(this);
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		// With one back-stack entry left, the activity finishes instead of popping that entry.
		if (getSupportFragmentManager().getBackStackEntryCount() == 1) finish();
		else getSupportFragmentManager().popBackStack();
	}
	
	@Override
    public boolean onOptionsItemSelected (MenuItem item) {
    	switch (item.getItemId()) {
			case android.R.id.home:
				getActivity().onBackPressed();
				break;
			default:
		        super.onOptionsItemSelected(item);
				break;
    	}
    	// Returns true for every item, including ones the superclass did not handle.
    	return(true);
    }
	
	public void buyProVersion () {
		Main.getInstance().buyProVersion(this);
	}
	
	private void getAccounts () {
		// On API 26 and up the user picks a Google-type account in the system chooser; older
		// versions go straight back to onPromoCodeEnterRequired.
		if (Build.VERSION.SDK_INT >= 26) {
			Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, null, null, null, null);
			startActivityForResult(intent, GET_ACCOUNTS);
		} else onPromoCodeEnterRequired(this, iTerminateAppIfPromoCodeVerificationDialogDismissed);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A granted accounts permission continues the registration flow; other results go to Main,
		// and the superclass sees them only when Main returns true.
		if ((requestCode == REQUEST_ACCOUNT_PERMISSION) && (PermissionUtilities.permissionGranted(this, Manifest.permission.GET_ACCOUNTS))) getAccounts();
		else if (Main.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults)) super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A chosen account re-enters the flow with the stored termination flag; a cancelled
		// chooser ends it.
		if ((requestCode == GET_ACCOUNTS) && (resultCode == RESULT_OK)) onPromoCodeEnterRequired(this, iTerminateAppIfPromoCodeVerificationDialogDismissed);
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	public void onAutomaticExportCallsAndMessagesToExcelSettingsChanged () {
		iAutomaticExportCallsAndMessagesToExcelSettingsChanged = true;
	}

	public static void onPromoCodeEnterRequired (final Activity activity, final boolean terminate_on_dismiss) {
		iTerminateAppIfPromoCodeVerificationDialogDismissed = terminate_on_dismiss;
    	boolean show_dialog = true;
		// Without the permission, a request is made and the dialog waits until
		// onRequestPermissionsResult continues the flow.
		if (! PermissionUtilities.permissionGranted(activity, Manifest.permission.GET_ACCOUNTS)) {
			PermissionUtilities.requestPermission(activity, Manifest.permission.GET_ACCOUNTS, REQUEST_ACCOUNT_PERMISSION);
			show_dialog = false;
		}
		else if ((Build.VERSION.SDK_INT >= 26) && (activity instanceof PreferencesActivity)) {
			Main.getInstance().clearRegistrationData();
			String[] available_accounts = Main.getInstance().getRegistrationAvailableAccounts();
			if ((available_accounts == null) || (available_accounts.length == 0)) {
				((PreferencesActivity) activity).getAccounts();
				show_dialog = false;
			}
		}
		if (show_dialog) {
			RegistrationDialog alert = new RegistrationDialog(activity);
		    alert.setTitle(R.string.registration);
	        // A dialog that ends the app on dismissal can't be cancelled, so the user leaves it
	        // through the cancel button.
	        if (terminate_on_dismiss) alert.setCancelable(false);
		    alert.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					RegistrationDialog d = (RegistrationDialog) dialog;
					ApplicationPreferences.putString("pro-account", d.getAccount());
					ApplicationPreferences.putString("pro-key", d.getKey());
					// The account and key are stored before isRegistrationKeyValid runs; only a
					// valid result dismisses the dialog and recreates a PreferencesActivity.
					boolean isValid = Main.getInstance().isRegistrationKeyValid();
					Toast.makeText(activity, ((isValid)?R.string.registration_key_is_valid:R.string.registration_key_isnt_valid), Toast.LENGTH_LONG).show();
					if (isValid) {
						dialog.dismiss();
						if (activity instanceof PreferencesActivity) activity.recreate();
					}
				}
			});
		    alert.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
		 		@Override
		 		public void onClick(DialogInterface dialog, int which) {
		    		// Reads the static flag at click time, so the latest onPromoCodeEnterRequired
		    		// call decides whether the activity finishes.
		    		if (iTerminateAppIfPromoCodeVerificationDialogDismissed) activity.finish();
		 		}
			});
			alert.show();
		}
	}

	public com.briravex.telephonydatabackup.PreferencesActivity getActivity () {
		return(this);
	}
}
