/*
 * Shows an error dialog saying the app has no real messaging functions, and shows it again on each
 * resume unless the last one is still open.
 */
package com.briravex.telephonydatabackup.unreal;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.telephonydatabackup.R;
import com.briravex.utilities.LogUtilities;

public class ComposeSmsActivity extends Activity {
	@Override
	protected void onCreate (Bundle saved_instance_state) {
		super.onCreate (saved_instance_state);
		LogUtilities.show(this, "Class created");
	}
	
	private ShowMessageDialog iDialog = null;

	@Override
	protected void onResume () {
		super.onResume();
		// A dialog still open from before stays the only one
		if ((iDialog == null) || (! iDialog.isShowing())) showErrorDialog ();
	}
	
    private void showErrorDialog () {
    	// The dialog is kept in iDialog so onResume can check whether it is still showing before
    	// making another; its accept button has no listener of its own.
    	ShowMessageDialog dialog = iDialog = new ShowMessageDialog(this, getString(R.string.this_app_dont_includes_real_messenger_functions_advertisement));
    	dialog.setTitle(R.string.error);
    	dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
    	dialog.show ();
    }
}
