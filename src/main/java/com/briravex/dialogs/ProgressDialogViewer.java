/*
 * Keeps one indeterminate progress dialog for the whole app in static fields, together with the
 * activity that last showed it. Every method is synchronized on the class, so show and hide calls
 * from different threads do not interleave. The show overloads fill in defaults: a non-cancelable
 * dialog and the loading text. hide dismisses the dialog only for the recorded owner.
 */
package com.briravex.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;

import com.briravex.telephonydatabackup.R;
import com.briravex.utilities.LogUtilities;

public class ProgressDialogViewer {
	private static ProgressDialog	iDialog;
	private static Activity			iOwner;
	
	public synchronized static void show(Activity owner, String message, boolean cancelable) {
		try {
			// Nothing is shown for a null owner or for one that is finishing.
			if (owner != null) {
				if (! owner.isFinishing()) {
					try {
						// A later show while the dialog is up only replaces the message, and the
						// first call's cancelable flag stays in effect. A dialog cancelled with the
						// back key is no longer showing, so a new one takes its place.
						if ((iDialog == null) || (! iDialog.isShowing())) {
							iDialog = new ProgressDialog(owner);
							iDialog.setIndeterminate(true);
							iDialog.setMessage(message);
							iDialog.setCancelable(cancelable);
							iDialog.show();
						} else {
							iDialog.setMessage(message);
						}
					} catch (Exception e) {
						LogUtilities.show(ProgressDialogViewer.class, e);
					} finally {
						// The owner is recorded even when creating or updating the dialog throws,
						// so that caller can still hide it.
						iOwner = owner;
					}
				}
			}
		} catch (Exception e) {
			LogUtilities.show(ProgressDialogViewer.class, e);
		}
	}
	
	public synchronized static void show(Activity owner, String message) { show(owner, message, false); }
	public synchronized static void show(Activity owner, int message, boolean cancelable) { show(owner, owner.getString(message), cancelable); }
	public synchronized static void show(Activity owner, int message) { show(owner, message, false); } 
	public synchronized static void show(Activity owner, boolean cancelable) { show(owner, R.string.loading, cancelable); } 
	public synchronized static void show(Activity owner) { show(owner, false); } 
	
	public synchronized static void hide(Activity owner) {
		try {
			if ((iDialog != null) && iDialog.isShowing()) {
				// An activity other than the recorded owner cannot close the dialog. Both fields
				// are cleared in finally, even if dismiss throws.
				if ((iOwner == owner) || (iOwner == null)) {
					try {
						iDialog.dismiss();
					} catch (Exception e) {
						LogUtilities.show(ProgressDialogViewer.class, e);
					} finally {
						iDialog = null;
						iOwner = null;
					}
				}
			}
		} catch (Exception e) {
			LogUtilities.show(ProgressDialogViewer.class, e);
		}
	}
}
