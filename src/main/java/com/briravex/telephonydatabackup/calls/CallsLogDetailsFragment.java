/*
 * Shows one group of call-log entries for a single phone number: a header with the contact photo,
 * name and number, and a list with one row per call giving its start time, duration and call type.
 * The constructor hands in the group and the contact id, name, phone type and photo, and the
 * callbacks read them from there. An instance built with the no-argument constructor holds none of
 * them and restarts the app when resumed. Delete and export menu choices go through CallLogCommon
 * prompts, which call back into the confirmation methods here. Each of those runs a background
 * task on the whole group, and when it finishes the task either returns to the previous fragment
 * or clears the list selection.
 */
package com.briravex.telephonydatabackup.calls;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briravex.telephonydatabackup.AddToBlackListDialog;
import com.briravex.telephonydatabackup.Main;
import com.briravex.telephonydatabackup.MainActivity;
import com.briravex.telephonydatabackup.MainActivityFragment;
import com.briravex.telephonydatabackup.R;
import com.briravex.telephonydatabackup.calls.tasks.DeleteCallsFromDatabaseAsyncTask;
import com.briravex.telephonydatabackup.calls.tasks.ExportCallsToDeviceDatabaseAsyncTask;
import com.briravex.telephonydatabackup.calls.tasks.ExportCallsToExcelAsyncTask;
import com.briravex.telephonydatabackup.devicedrivers.DeviceContactsDatabaseDriver;
import com.briravex.telephonydatabackup.messages.MessageCommon;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedListItem;

public class CallsLogDetailsFragment extends MainActivityFragment
	implements View.OnClickListener, CallLogCommon.OnCallsLogOperationConfirmed {
	private final static String EXCEL_FILE_EXTENSION = ".xls";
	
	private final long iContactId;
	private final String iContactName, iPhoneType;
	private final Object iContactPhoto;
	private final CallLogGroup iCallsLogGroup;
	/**
	 * True only for the full constructor; onResume reads it to restart the app when the fragment
	 * holds no group.
	 */
	private final boolean iCorrectInitialization;
	
	/**
	 * contact_photo may be a Bitmap or an Integer drawable resource id, and onCreateView handles
	 * both. A negative contact_id stops a tap on the photo from opening contact details.
	 */
	public CallsLogDetailsFragment(long contact_id, String contact_name, String phone_type, Object contact_photo, CallLogGroup calls_log_group) {
		iContactId = contact_id;
		iContactName = contact_name;
		iPhoneType = phone_type;
		iContactPhoto = contact_photo;
		iCallsLogGroup = calls_log_group;
		iCorrectInitialization = true;
	}
	
	/**
	 * No-argument form, as used when Android re-instantiates a fragment; every field gets an empty
	 * value and iCorrectInitialization is false.
	 */
	public CallsLogDetailsFragment() {
		iContactId = -1;
		iContactName = null;
		iPhoneType = null;
		iContactPhoto = null;
		iCallsLogGroup = null;
		iCorrectInitialization = false;
	}
	
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		// The group size both selects the plural form and fills it, so 3 calls gives the form for
		// 3 with 3 inserted.
		if (iCallsLogGroup != null) setTitle(getResources().getQuantityString(R.plurals.calls_details, iCallsLogGroup.size(), iCallsLogGroup.size()));
		// The adapter is given both row layouts it may inflate; every row added below reports
		// calls_log_details_listitem.
		setAdapter(new EnhancedArrayAdapter(getBaseContext(),
							new int[] { R.layout.simple_text_listitem, R.layout.calls_log_details_listitem }));
		// Each row stores only its index and reads the call from the group when its view is built,
		// so rows keep the group's order.
		if (iCallsLogGroup != null)
			for (int i=0, size=iCallsLogGroup.size() ; i<size ; i++)
				getAdapter().add(new CallLogListItem(getAdapter(), i));
	}
	
    @Override
    public void onResume() {
        super.onResume();
        if (! iCorrectInitialization) restartApp();
    }
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.calls_log_details_menu, menu);
		// Calling is offered only when the group has a number; an empty number hides it.
		menu.findItem(R.id.make_phone_call).setVisible(! iCallsLogGroup.phoneNumber.isEmpty()); 
		menu.findItem(R.id.add_to_blacklist).setVisible(AddToBlackListDialog.isAvailable()); 
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Delete and both exports only open a prompt sized to the group; the work starts in the
		// confirmation callbacks. Every branch returns true, including items passed to super.
		if (item.getItemId() == R.id.delete) CallLogCommon.onCallsLogDeleteSelected(getLifecycleActivity(), iCallsLogGroup.size(), this);
		else if (item.getItemId() == R.id.export_to_device) CallLogCommon.onCallsLogExportToDeviceSelected(getLifecycleActivity(), iCallsLogGroup.size(), this);
		else if (item.getItemId() == R.id.export_to_excel) CallLogCommon.onCallsLogExportToExcelSelected(getLifecycleActivity(), iCallsLogGroup.size(), this);
		else if (item.getItemId() == R.id.add_to_blacklist) AddToBlackListDialog.show(getLifecycleActivity(), iCallsLogGroup.phoneNumber, true, false);
		else super.onOptionsItemSelected(item);
        return true;
	}

	@Override
	protected void onMakeCallSelected() {
		CallLogCommon.makeCall(getLifecycleActivity(), iCallsLogGroup.phoneNumber);
	}
	
	@Override
	protected void onSendMessageSelected() {
        // The cast requires the hosting activity to be a MainActivity.
        MessageCommon.sendMessage((MainActivity) getLifecycleActivity(), iCallsLogGroup.phoneNumber, iContactId, iContactName, iContactPhoto);
	}

	@SuppressWarnings("ConstantConditions")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		View view = inflater.inflate(R.layout.calls_log_details_fragment, container, false);
		// Rebuilt without its group, the bare layout stands until onResume restarts the app
		if (iCallsLogGroup == null) return view;
		// Types other than Bitmap or Integer, and null, leave the layout's own image in place.
		if (iContactPhoto instanceof Bitmap) ((ImageView) view.findViewById(R.id.contact_photo)).setImageBitmap((Bitmap) iContactPhoto);
		else if (iContactPhoto instanceof Integer) ((ImageView) view.findViewById(R.id.contact_photo)).setImageResource((Integer) iContactPhoto);
		view.findViewById(R.id.contact_photo).setOnClickListener(this);
		((TextView) view.findViewById(R.id.contact_name)).setText(iContactName == null ? iCallsLogGroup.phoneNumber : iContactName);
    	((TextView) view.findViewById(R.id.phone_number)).setText(
    			iPhoneType == null ? iCallsLogGroup.phoneNumber : 
    				getString(R.string.phone_type_and_phone_number, iPhoneType, iCallsLogGroup.phoneNumber));
    	// The separate number line is hidden when the number already stands in as the name, or
    	// when it is empty.
    	view.findViewById(R.id.phone_number).setVisibility((iContactName == null || iCallsLogGroup.phoneNumber.isEmpty()) ? View.GONE : View.VISIBLE);
    	// onCreate runs before onCreateView, so the adapter set here is already filled.
    	setListView((ListView) view.findViewById(R.id.list));
    	getListView().setAdapter(getAdapter());
		return view;
    }
    
    @Override
    public void onClick(View view) {
    	if (view.getId() == R.id.contact_photo) {
    		// A negative id means no device contact, so the tap does nothing.
    		if (iContactId >= 0) DeviceContactsDatabaseDriver.showContactDetails(getLifecycleActivity(), iContactId);
    	}
    }
    
    @Override
	public void onCallsLogExportToDeviceConfirmed() {
    	// Each task receives this group as a one-element array, so the shared tasks act only on
    	// these calls.
    	AsyncTaskUtilities.execute(new ExportCallsToDeviceDatabaseTask());
	}

    @Override
	public void onCallsLogDeleteConfirmed(boolean also_delete_from_device_calls_log) {
		AsyncTaskUtilities.execute(new DeleteCallsFromDatabaseTask(also_delete_from_device_calls_log));
	}

	@Override
	public void onCallsLogExportToExcelConfirmed(boolean also_delete_from_database, boolean also_delete_from_device_calls_log) {
		AsyncTaskUtilities.execute(new ExportCallsToExcelTask(also_delete_from_database, also_delete_from_device_calls_log));
	}
	
	/**
	 * Writes the group to a new file named from a resource with the .xls extension, optionally
	 * deleting the calls afterwards. The database flag is kept because, once those calls are
	 * deleted, this screen has nothing left to show.
	 */
	private class ExportCallsToExcelTask extends ExportCallsToExcelAsyncTask {
		private final boolean iAlsoDeleteFromDatabase;
		
		ExportCallsToExcelTask(boolean also_delete_from_database, boolean also_delete_from_device_calls_log) {
			super(getBaseContext(), Main.getInstance().createFile(null, getString(R.string.calls_log_workbook_filename), EXCEL_FILE_EXTENSION, true),
						new CallLogGroup[] { iCallsLogGroup }, also_delete_from_database, also_delete_from_device_calls_log);
			iAlsoDeleteFromDatabase = also_delete_from_database;
		}
		
		@Override
		protected void onPostExecute() {
			super.onPostExecute();
			// Going back needs the base context to be a MainActivity. Otherwise the selection is
			// cleared only while the fragment is still attached, since the adapter belongs to it.
			if (iAlsoDeleteFromDatabase) ((MainActivity) getBaseContext()).goPreviousFragment(); 
			else if (isAdded()) getAdapter().cancelSelection();
		}
	}

    /**
     * Always returns to the previous fragment after deleting, since the group it showed is gone.
     */
    private class DeleteCallsFromDatabaseTask extends DeleteCallsFromDatabaseAsyncTask {
    	DeleteCallsFromDatabaseTask(boolean also_delete_from_device_calls_log) {
			super(getBaseContext(), new CallLogGroup[] { iCallsLogGroup }, also_delete_from_device_calls_log);
		}
    	
    	@Override
    	protected void onPostExecute() {
    		super.onPostExecute();
    		((MainActivity) getBaseContext()).goPreviousFragment();
    	}
	}
    
    private class ExportCallsToDeviceDatabaseTask extends ExportCallsToDeviceDatabaseAsyncTask {
    	ExportCallsToDeviceDatabaseTask() {
			super(getBaseContext(), new CallLogGroup[] { iCallsLogGroup });
		}
    	
    	@Override
    	protected void onPostExecute() {
    		super.onPostExecute();
    		// The fragment may have been detached while the task ran; then nothing is cleared.
    		if (isAdded()) getAdapter().cancelSelection();
    	}
	}
    
	private class CallLogListItem extends EnhancedListItem {
		private final int iIndex;
		
		CallLogListItem(EnhancedArrayAdapter adapter, int i) {
			super(adapter);
			iIndex = i;
		}

		@Override
		public int getLayout() { return R.layout.calls_log_details_listitem; }
		
		@Override
		public void initializeView(Context context, View view, int in_list_position) {
			CallLogGroup.CallLog call_log = iCallsLogGroup.get(iIndex);
			((TextView) view.findViewById(R.id.start_time)).setText(CallLogCommon.getCallStartDateTimeString(getBaseContext(), call_log.startTime));
			((TextView) view.findViewById(R.id.duration)).setText(CallLogCommon.getCallDurationString(getBaseContext(), call_log.duration, call_log.type));
			((TextView) view.findViewById(R.id.duration)).setVisibility((call_log.type == Calls.MISSED_TYPE) && (call_log.duration == 0) ? View.GONE : View.VISIBLE);
			((ImageView) view.findViewById(R.id.call_type_icon)).setImageResource(CallLogCommon.getCallTypeIcon(getBaseContext(), call_log.type));
			((TextView) view.findViewById(R.id.call_type_description)).setText(CallLogCommon.getCallTypeString(getBaseContext(), call_log.type));
		}
	}
}
