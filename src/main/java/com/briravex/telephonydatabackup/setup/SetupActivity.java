/*
 * Drives first-run setup as a chain of pages: a start page that asks for SMS and call-log read
 * permission, a call-log question, a messages question, a copying page while background tasks run,
 * and a finishing page before the main screen opens. The current step lives in iSetupState and the
 * user's choices in the activity's own intent extras, both saved to and restored from the instance
 * bundle. A static handler outlives recreated instances; while no instance is attached the
 * activity counts as paused, page changes are skipped, and restartSetup replays the step on
 * reattach. Preference flags mark which backups have run, so finished steps are skipped.
 */
package com.briravex.telephonydatabackup.setup;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.telephonydatabackup.ApplicationPreferences;
import com.briravex.telephonydatabackup.MainActivity;
import com.briravex.telephonydatabackup.R;
import com.briravex.telephonydatabackup.calls.tasks.BackupDevicePhoneCallsAsyncTask;
import com.briravex.telephonydatabackup.messages.tasks.BackupDeviceMessagesAsyncTask;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.DefaultSmsAppSetter;
import com.briravex.utilities.EnhancedHandler;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PermissionUtilities;
import com.briravex.utilities.StatusBarUtilities;

public class SetupActivity extends Activity {
	/**
	 * Preference flags saying each backup step is done; once both are set, setup goes straight to
	 * the main screen.
	 */
	public static final String BACKUP_PHONE_CALLS_EXECUTED_KEY = "backup-phone-calls-executed", BACKUP_TEXT_MESSAGES_EXECUTED_KEY = "backup-text-messages-executed";
	public static final String EXTRA_BACKUP_PHONE_CALLS = "backup-phone-calls", EXTRA_BACKUP_MESSAGES = "backup-messages";
	public static final String EXTRA_COPYING_DATA_FRAGMENT_DISPLAYED = "copying-data-fragment-displayed";
	
    private static final int SETUP_CREATED = 0, STARTING_SETUP = 1, SETUP_STARTED = 2;
    private static final int ASK_FOR_CURRENT_CALLS_LOG_BACKUP_ENDED = 3, ASK_FOR_CURRENT_TEXT_MESSAGES_BACKUP_ENDED = 4, BACKUPS_ENDED = 5;
    
    private static final String EXTRA_SETUP_STATE = "setup-state";
    
    private static final int REQUEST_PERMISSIONS = 104;
    private static final String[] REQUESTED_PERMISSIONS = { Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG };
    
    private boolean iPermissionsRequested = false;
    private int iSetupState = SETUP_CREATED;
    
    /**
     * Static so one handler survives activity recreation within the process and can hand the
     * results of running tasks to the new instance.
     */
    private static SetupActivityHandler iHandler = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (iHandler == null) iHandler = new SetupActivityHandler();
        StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
        // A recreated instance rebuilds its page from the bundle; a fresh one attaches itself and
        // begins from the start.
        if (savedInstanceState != null) restartSetup(savedInstanceState); else {
            iHandler.setOwner(this);
            startSetup();
    	}
    }
    
    @Override
    protected void onDestroy() {
    	iHandler.unsetOwner(this);
    	super.onDestroy();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Only true when the state was saved without recreating the activity, e.g. returning from
    	// the background; the in-memory step is then replayed with no bundle.
    	if (isPaused()) restartSetup(null);
    }
    
    private boolean isPaused() { return iHandler.isOrphan(); }
    
    @Override
    public void onRequestPermissionsResult(int request_code, String[] requested_permissions, int[] grant_results) {
		// Results outside the start step or for another request are ignored. A refusal skips the
		// import; on a grant nothing happens here and the start page waits for a button.
		if ((iSetupState == STARTING_SETUP) && (request_code == REQUEST_PERMISSIONS)) {
			if (! PermissionUtilities.permissionsGranted(requested_permissions, grant_results)) onSetupStarted(false);
		}
	}
    
    public void onSaveInstanceState(Bundle saved_instance_state) {
    	super.onSaveInstanceState(saved_instance_state);
    	saved_instance_state.putInt(EXTRA_SETUP_STATE, iSetupState);
    	// The extras are copied with a true fallback, so a choice never made is saved as true.
    	saved_instance_state.putBoolean(EXTRA_BACKUP_PHONE_CALLS, getIntent().getBooleanExtra(EXTRA_BACKUP_PHONE_CALLS, true));
    	saved_instance_state.putBoolean(EXTRA_BACKUP_MESSAGES, getIntent().getBooleanExtra(EXTRA_BACKUP_MESSAGES, true));
    	// Detaching after saving makes every page-changing method see a paused activity, so no
    	// fragment transaction is committed after the state is saved.
    	iHandler.unsetOwner(this);
    	LogUtilities.show(this, "Activity state saved");
    }
    
    public void onRestoreInstanceState(Bundle saved_instance_state) {
    	LogUtilities.show(this, "Restore instance state called");
    	// After onCreate has already restored from this bundle the handler has an owner, so this
    	// acts only when none is attached.
    	if (isPaused()) restartSetup(saved_instance_state);
    }
    
    public void restartSetup(Bundle saved_instance_state) {
		LogUtilities.show(this, "Restoring activity state");
		if (saved_instance_state != null) {
			getIntent().putExtra(EXTRA_BACKUP_PHONE_CALLS, saved_instance_state.getBoolean(EXTRA_BACKUP_PHONE_CALLS));
			getIntent().putExtra(EXTRA_BACKUP_MESSAGES, saved_instance_state.getBoolean(EXTRA_BACKUP_MESSAGES));
			iSetupState = saved_instance_state.getInt(EXTRA_SETUP_STATE);
		}
		iHandler.setOwner(this);
    	// Each saved step rebuilds its page; for a saved call-log answer, the messages page is
    	// shown again with that answer kept in the extra.
    	if (iSetupState == STARTING_SETUP) onSetupStarting();
    	else if (iSetupState == SETUP_STARTED) onSetupReallyStarted(true);
    	else if (iSetupState == ASK_FOR_CURRENT_CALLS_LOG_BACKUP_ENDED) onAskForCurrentCallsLogBackupFragmentEnded(getIntent().getBooleanExtra(EXTRA_BACKUP_PHONE_CALLS, true));
    	// Copying that began in this process goes on by itself, and its page stays (the intent
    	// keeps the marker); only after a process restart does it start again.
    	else if (iSetupState == ASK_FOR_CURRENT_TEXT_MESSAGES_BACKUP_ENDED) { if (! getIntent().hasExtra(EXTRA_COPYING_DATA_FRAGMENT_DISPLAYED)) onAskForCurrentTextMessagesBackupFragmentEnded(getIntent().getBooleanExtra(EXTRA_BACKUP_MESSAGES, true), true); }
    	else if (iSetupState == BACKUPS_ENDED) onSetupFinishing();
    	else startSetup();
    }
        
    /**
     * The start page is shown if either backup flag is missing; with both set, setup is skipped
     * entirely. Nothing happens while detached.
     */
    private void startSetup() {
    	if (! isPaused()) {
	    	if (! ApplicationPreferences.getBoolean(BACKUP_PHONE_CALLS_EXECUTED_KEY, false)) { // Prompts the user to get the necessary permissions
	    		onSetupStarting();
	    	} else if (! ApplicationPreferences.getBoolean(BACKUP_TEXT_MESSAGES_EXECUTED_KEY, false)) {
	    		onSetupStarting();
	    	} else onSetupFinished();
    	}
    }
    
    private void onSetupStarting () {
    	if (! isPaused()) {
	    	iSetupState = STARTING_SETUP;
	    	getFragmentManager().beginTransaction().replace(android.R.id.content, new StartingFragment(), null).commit();
	    	// Keeps the request's result so a true return stops this instance asking again when
	    	// the start page is rebuilt; a new instance starts with false and asks again.
	    	if (! iPermissionsRequested) iPermissionsRequested = PermissionUtilities.requestPermissions(this, REQUESTED_PERMISSIONS, REQUEST_PERMISSIONS);
    	}
    }
    
    public void onSetupStarted(boolean import_data) {
        if (import_data) onSetupReallyStarted(true); else {
        	getIntent().putExtra(EXTRA_BACKUP_MESSAGES, false);
        	// Skipping still ends both steps as done: with the messages extra false,
        	// onPhoneCallsBackupEnded(true) goes straight to onTextMessagesBackupEnded(true),
        	// setting both flags, so setup is not offered again.
        	onPhoneCallsBackupEnded(true);
        }
    }
    
    private void onSetupReallyStarted(boolean right_to_left_animation) {
    	if (! isPaused()) {
	        iSetupState = SETUP_STARTED;
	        // When the call log was already backed up the question is skipped and false is passed,
	        // so only messages can be copied.
	        if (! ApplicationPreferences.getBoolean(BACKUP_PHONE_CALLS_EXECUTED_KEY, false)) {
	        	getFragmentManager().
	            	beginTransaction().
	            	setCustomAnimations(0, right_to_left_animation ? R.animator.slide_from_right : R.animator.slide_from_left).
	            	replace(android.R.id.content, new AskForCurrentCallsLogBackupFragment(), null).
	            	commit();
	        } else onAskForCurrentCallsLogBackupFragmentEnded(false);
    	}
    }
    
    public void onAskForCurrentCallsLogBackupFragmentEnded(boolean backup_phone_calls) {
    	if (! isPaused()) {
	    	iSetupState = ASK_FOR_CURRENT_CALLS_LOG_BACKUP_ENDED;
	    	getIntent().putExtra(EXTRA_BACKUP_PHONE_CALLS, backup_phone_calls);
	    	// Likewise, with messages already done the question is skipped and setup goes forward
	    	// with messages off.
	    	if (! ApplicationPreferences.getBoolean(BACKUP_TEXT_MESSAGES_EXECUTED_KEY, false)) {
		    	getFragmentManager().
		    		beginTransaction().
		    		setCustomAnimations(0, R.animator.slide_from_right).
		    		replace(android.R.id.content, new AskForCurrentTextMessagesBackupFragment(), null).
		    		commit();
	    	} else onAskForCurrentTextMessagesBackupFragmentEnded(false, true);
    	}
    }
    
    public void onAskForCurrentTextMessagesBackupFragmentEnded(boolean backup_text_messages, boolean continue_with_next_page) {
    	if (! isPaused()) {
    		iSetupState = ASK_FOR_CURRENT_TEXT_MESSAGES_BACKUP_ENDED;
    		getIntent().putExtra(EXTRA_BACKUP_MESSAGES, backup_text_messages);
	    	// false comes from the previous button or a left-to-right fling: the call-log page is
	    	// shown again, sliding in from the left.
	    	if (continue_with_next_page) {
	    		// Here a missing call-log extra counts as no, unlike the true fallback used when
	    		// restoring.
	    		if (getIntent().getBooleanExtra(EXTRA_BACKUP_PHONE_CALLS, false)) backupPhoneCalls(); else onPhoneCallsBackupEnded(true);
	    	} else onSetupReallyStarted(false);
    	}
    }
    
    private void backupPhoneCalls() {
    	if (! isPaused()) {
	    	getFragmentManager().
	    		beginTransaction().
	    		setCustomAnimations(0, R.animator.slide_from_right).
	    		replace(android.R.id.content, new CopyingDataFragment(), null).
	    		commit();
	    	// Marks that the copying page is up, so backupTextMessages does not show a second one
	    	// and restartSetup does not restart copying in this process.
	    	getIntent().putExtra(EXTRA_COPYING_DATA_FRAGMENT_DISPLAYED, true);
    	}
    	// The task runs even while detached; its result goes to whichever instance is attached
    	// when it finishes.
    	AsyncTaskUtilities.execute(new SetupActivityBackupAllPhoneCallsTask(this));
    }
    
    public void onPhoneCallsBackupEnded(boolean completed) {
    	ApplicationPreferences.putBoolean(BACKUP_PHONE_CALLS_EXECUTED_KEY, completed);
    	// A failed call-log copy is only recorded as false in its flag; the messages copy still
    	// follows if chosen.
    	if (getIntent().getBooleanExtra(EXTRA_BACKUP_MESSAGES, false)) backupTextMessages(); else onTextMessagesBackupEnded(true);
    }
    
    private void backupTextMessages() {
    	if (! isPaused()) {
	    	if (! getIntent().hasExtra(EXTRA_COPYING_DATA_FRAGMENT_DISPLAYED)) {
		    	getFragmentManager().
		    		beginTransaction().
		    		setCustomAnimations(0, R.animator.slide_from_right).
		    		replace(android.R.id.content, new CopyingDataFragment(), null).
		    		commit();
		    	getIntent().putExtra(EXTRA_COPYING_DATA_FRAGMENT_DISPLAYED, true);
	    	}
    	}
    	AsyncTaskUtilities.execute(new SetupActivityBackupTextMessagesTask(this));
    }
    
    public void onTextMessagesBackupEnded(boolean completed) {
    	iSetupState = BACKUPS_ENDED;
    	ApplicationPreferences.putBoolean(BACKUP_TEXT_MESSAGES_EXECUTED_KEY, completed);
    	// The timestamp is stored only on completion, which includes the skip path where nothing
    	// was copied.
    	if (completed) ApplicationPreferences.putLong("last-backup-text-messages-time", System.currentTimeMillis());
    	onSetupFinishing();
    }
    
    private void onSetupFinishing() {
    	// If the activity is finishing or detached, the finishing page and its delay are skipped
    	// and the main screen opens at once.
    	if ((! isFinishing()) && (! isPaused())) {
	    	getFragmentManager().
	    		beginTransaction().
	    		setCustomAnimations(0, R.animator.slide_from_right).
	    		replace(android.R.id.content, new FinishingFragment(), null).
	    		commit();
	    	// The handler calls onSetupFinished on the attached instance after 1000 ms; if
	    	// detached first, the message is dropped and restartSetup posts it again from the
	    	// BACKUPS_ENDED step.
	    	iHandler.onSetupFinishing();
    	} else onSetupFinished();
    }
    
    private void startMainActivity() {
    	// No transition animation, and finish so the back key does not return to setup.
    	startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
    	overridePendingTransition(0, 0);
    	finish();
    }
    
    private void onSetupFinished() {
    	// When this app is the default SMS app a warning is shown first, and the main screen opens
    	// only once it is dismissed.
    	if (getPackageName().equals(DefaultSmsAppSetter.getCurrent(this))) {
    		ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.this_app_dont_includes_real_messenger_functions_advertisement));
    		dialog.setTitle(R.string.error);
    		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
    		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) { startMainActivity(); }
			});
    		dialog.show();
    	} else startMainActivity();
    }
    
    private static class SetupActivityHandler extends EnhancedHandler {
    	private static final long SETUP_FINISHING_INTERVAL = 1000; // In millis
    	
    	public static final int SETUP_FINISHING = 1;
    	
    	@Override
		public void onHandleMessage(Message msg) {
			switch (msg.what) {
				case SETUP_FINISHING:
					((SetupActivity) getOwner()).onSetupFinished();
					break;
			}
		}
    	
    	@Override
    	public synchronized void onOwnerUnassigned() { removeMessages(new int[] { SETUP_STARTED, SETUP_FINISHING }); }
    	
    	public void onSetupFinishing() { sendEmptyMessageDelayed(SETUP_FINISHING, SETUP_FINISHING_INTERVAL); }

    	/**
    	 * The instance a finished backup task reports to: the attached one, which after a rotation
    	 * is not the task's own, destroyed instance. While none is attached, the task's own.
    	 */
    	public SetupActivity getActivity(Activity activity) { return (SetupActivity) (hasOwner() ? getOwner() : activity); }
    }
    
    private class SetupActivityBackupAllPhoneCallsTask extends BackupDevicePhoneCallsAsyncTask {
        public SetupActivityBackupAllPhoneCallsTask(Activity activity) { super(activity); }
        
        @Override
        protected void onPostExecute(String text) {
        	super.onPostExecute(text);
    		if (text != null){
    			Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
    		}
    		// After a rotation during the copy this reaches the new instance rather than the
    		// destroyed one in getContext(). A null text means success, so any text shown in the
    		// toast marks the step as not completed.
    		iHandler.getActivity((Activity) getContext()).onPhoneCallsBackupEnded((text == null));
        }
    }
    
    private class SetupActivityBackupTextMessagesTask extends BackupDeviceMessagesAsyncTask {
        public SetupActivityBackupTextMessagesTask(Activity activity) { super(activity); }
        
        @Override
        protected void onPostExecute(String text) {
            super.onPostExecute(text);
    		if (text != null) {
    			Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
    		}
    		iHandler.getActivity((Activity) getContext()).onTextMessagesBackupEnded((text == null));
        }
    }
}
