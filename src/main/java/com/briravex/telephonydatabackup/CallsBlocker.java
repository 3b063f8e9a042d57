/*
 * Static helpers for a separate app identified by CALLS_BLOCKER_PACKAGE_NAME: openCallsBlocker
 * launches it when installed and otherwise falls back to installCallsBlocker, whose dialog leads
 * to the app's store page.
 */
package com.briravex.telephonydatabackup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PackageManagerUtilities;

public class CallsBlocker {

	public static final String CALLS_BLOCKER_PLAY_STORE_LINK = "https://play.google.com/store/apps/details?id=com.briravex.callsblocker";
	public static final String CALLS_BLOCKER_PACKAGE_NAME = "com.briravex.callsblocker";
	
	public static void installCallsBlocker(final Activity activity) {
		ShowMessageDialog dialog = new ShowMessageDialog(activity, activity.getString(R.string.calls_blocker_not_installed_advertisement));
		dialog.setTitle(R.string.information);
		// Accept opens the store page through ACTION_VIEW; FLAG_ACTIVITY_NEW_TASK starts it in a
		// task of its own.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick (DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(CALLS_BLOCKER_PLAY_STORE_LINK));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		dialog.show();
	}
	
	public static void openCallsBlocker(Activity activity) {
		if (PackageManagerUtilities.isPackageInstalled(activity, CALLS_BLOCKER_PACKAGE_NAME) == true) {
			// Launch failures are only logged, so the user sees neither an error nor the install
			// dialog.
			try {
				PackageManagerUtilities.execute(activity, CALLS_BLOCKER_PACKAGE_NAME);
			} catch (Exception e) {
				LogUtilities.show(CallsBlocker.class, e);
			}
		} else {
			installCallsBlocker(activity);
		}
	}
}
