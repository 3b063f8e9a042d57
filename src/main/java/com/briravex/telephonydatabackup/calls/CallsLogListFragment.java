/*
 * Shows the phone calls stored in the application database as a flat list of day headers, each
 * followed by that day's call rows, and offers search filtering, multi-selection and bulk export
 * or delete of the selected calls. A background loader reads the newest rows up to a growing
 * limit, groups them by day and, if enabled, merges similar calls, then swaps the finished list
 * into the adapter on the UI thread. Reloads happen on a database-changed broadcast, on resume
 * when the change time is newer than the last load, after bulk tasks end, and on "show more". The
 * inner item classes read the fragment's shared filter state (iFiltering, iFilterText) to decide
 * their own visibility and enabled state.
 */
package com.briravex.telephonydatabackup.calls;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;

import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.telephonydatabackup.ApplicationDatabaseDriver;
import com.briravex.telephonydatabackup.ApplicationPreferences;
import com.briravex.telephonydatabackup.ContactsDataCache;
import com.briravex.telephonydatabackup.Main;
import com.briravex.telephonydatabackup.MainActivity;
import com.briravex.telephonydatabackup.MainActivityFragment;
import com.briravex.telephonydatabackup.R;
import com.briravex.telephonydatabackup.calls.tasks.DeleteCallsFromDatabaseAsyncTask;
import com.briravex.telephonydatabackup.calls.tasks.ExportCallsToDeviceDatabaseAsyncTask;
import com.briravex.telephonydatabackup.calls.tasks.ExportCallsToExcelAsyncTask;
import com.briravex.telephonydatabackup.devicedrivers.DeviceContactsDatabaseDriver;
import com.briravex.telephonydatabackup.messages.MessageCommon;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.SelecteableEnhancedListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is itself the listener for its switch, back key, clicks, search view, confirmation
 * dialogs and list scrolling, so all of that state lives in this one object.
 */
public class CallsLogListFragment extends MainActivityFragment implements CompoundButton.OnCheckedChangeListener, MainActivity.OnBackPressed, View.OnClickListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener, CallLogCommon.OnCallsLogOperationConfirmed, AbsListView.OnScrollListener {
	/**
	 * Fast scroll and adapter sections turn on only when the count is strictly above 50, so a list
	 * of exactly 50 items has neither.
	 */
	private static final int MIN_LISTVIEW_ELEMENTS_NEEDED_TO_USE_FASTSCROLL = 50;
	/**
	 * Row limit for the first load and the step added by each "show more" click: 250, then 500,
	 * then 750.
	 */
	private static final int CALLS_BLOCK_SIZE = 250;
	
	private static final String EXCEL_FILE_EXTENSION = ".xls";

	/**
	 * Listens only between onResume and onPause.
	 */
	private CallsLogListFragmentBroadcastReceiver iReceiver;
	/**
	 * Zero means no load has started yet, which onEnabled treats as "must load". Otherwise this
	 * holds the time the last load started, compared with the database change time.
	 */
	private long iLastCallsLoadedTime = 0;
	/**
	 * Attached to the list only once a load has finished, so the "no calls" view is not shown
	 * while the first load is still running.
	 */
	private View iListViewEmptyView;
	/**
	 * Used as the SQL LIMIT. The shown code only ever increases it, so a reload after "show more"
	 * keeps the larger window.
	 */
	private int iMaxDisplayedCalls = CALLS_BLOCK_SIZE;
	/**
	 * True while the search view is open. Day headers, call rows and the show-more row all read
	 * it.
	 */
	private boolean iFiltering = false;
	/**
	 * Lowercased search text, or null after the search closes. It is compared against each call
	 * row's lowercased filter values.
	 */
	private String iFilterText;
	
    @Override
    public void onCreate(Bundle saved_instance_state) {
        super.onCreate(saved_instance_state);
		// Created here but not enabled until onResume, so no broadcast arrives before the fragment
		// is visible.
		iReceiver = new CallsLogListFragmentBroadcastReceiver(getBaseContext());
		setTitle(R.string.phone_calls);
		// The three layouts match those returned by getLayout in DayListItem, CallLogListItem and
		// ShowMoreEntriesListItem. The adapter is kept across view recreation, so loaded items
		// survive onCreateView being called again.
		setAdapter(new EnhancedArrayAdapter(getBaseContext(), new int[] { R.layout.simple_text_with_chevron_listitem, R.layout.calls_log_list_listitem, R.layout.show_more_entries }, R.layout.simple_text_with_chevron_listitem));
    }

  	@Override
  	public void onResume() {
  		super.onResume();
  		// Paired with disable in onPause. Changes missed while paused are caught by the time
  		// comparison in onEnabled.
  		iReceiver.enable();
  	}

  	@Override
  	public void onPause() {
  		iReceiver.disable();
  		super.onPause();
  	}

  	@Override
  	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved_instance_state) {
    	View view = inflater.inflate(R.layout.calls_log_list_fragment, container, false);
    	// The same adapter is bound to each new list view, so the items stay in place after a view
    	// rebuild.
    	setListView((ListView) view.findViewById(R.id.list));
    	getListView().setAdapter(getAdapter());
    	((ListView) view.findViewById(R.id.list)).setOnScrollListener(this);
    	iListViewEmptyView = view.findViewById(R.id.no_calls);
    	// On a rebuilt view the items may already be loaded, so fast scroll is set from the
    	// current count and not only after a load.
    	getListView().setFastScrollEnabled(getAdapter().getItems().size() > MIN_LISTVIEW_ELEMENTS_NEEDED_TO_USE_FASTSCROLL);
    	getListView().setFastScrollAlwaysVisible(getAdapter().getItems().size() > MIN_LISTVIEW_ELEMENTS_NEEDED_TO_USE_FASTSCROLL);
    	// Same preference key that onCheckedChanged writes. The listener is set before setChecked,
    	// so a true value fires onCheckedChanged and writes the same value back.
    	boolean enabled = ApplicationPreferences.getBoolean("backup-phone-calls", ApplicationPreferences.BACKUP_PHONE_CALLS_DEFAULT);
		((Switch) view.findViewById(R.id.checkbox)).setOnCheckedChangeListener(this);
		((Switch) view.findViewById(R.id.checkbox)).setChecked(enabled);
    	((Switch) view.findViewById(R.id.checkbox)).setText(enabled ? R.string.backup_phone_calls_enabled : R.string.backup_phone_calls_disabled);
    	((Switch) view.findViewById(R.id.checkbox)).setBackgroundColor(ColorUtilities.getColorFromResource(getLifecycleActivity(), enabled ? R.color.primary : R.color.red));
    	// Registered with the activity here and unregistered in onDestroyView, which keeps the two
    	// in step with the view's lifetime.
    	view.findViewById(R.id.shortcut).setOnClickListener(this);
    	((MainActivity) getLifecycleActivity()).registerShortcutButton(this, R.id.shortcut);
		return (view);
  	}

	@Override
	public void onDestroyView() {
  		((MainActivity) getLifecycleActivity()).unregisterShortcutButton(this);
  		super.onDestroyView();
	}
	
	/**
	 * Scroll state changes are passed straight to the activity along with this fragment.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scroll_state) {
		((MainActivity) getLifecycleActivity()).onScrollStateChanged(this, view, scroll_state);
	}

	/**
	 * Required by AbsListView.OnScrollListener. Per-item scroll positions are not used.
	 */
	@Override
	public void onScroll(AbsListView view, int first_visible_item, int visible_item_count, int total_item_count) {
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		// Persists the toggle, then updates the label and colour: primary when backup is on, red
		// when it is off.
		ApplicationPreferences.putBoolean("backup-phone-calls", checked);
    	button.setText(checked ? R.string.backup_phone_calls_enabled : R.string.backup_phone_calls_disabled);
    	button.setBackgroundColor(ColorUtilities.getColorFromResource(getLifecycleActivity(), checked ? R.color.primary : R.color.red));
	}
    	
    @Override
    public synchronized void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	EnhancedListItem selected_item = getAdapter().isSelecting() ? getAdapter().getSelection().get(0) : null;
    	inflater.inflate(R.menu.calls_log_list_menu, menu);
    	// Search is offered only outside selection mode and only when the adapter holds items.
    	menu.findItem(R.id.search).setVisible(!getAdapter().isSelecting() && !getAdapter().getAllItems().isEmpty());
    	menu.findItem(R.id.send_message).setVisible(getAdapter().isSelecting() && (getAdapter().getSelection().size() == 1));
    	// Calling needs exactly one selected item that is a call row with a non-empty number. A
    	// selected day header fails the instanceof test.
    	menu.findItem(R.id.make_phone_call).setVisible(getAdapter().isSelecting() && (getAdapter().getSelection().size() == 1) && (selected_item instanceof CallLogListItem) && (!((CallLogListItem) selected_item).iCallsLogGroup.phoneNumber.isEmpty()));
    	menu.findItem(R.id.export_to_device).setVisible(getAdapter().isSelecting());
    	menu.findItem(R.id.export_to_excel).setVisible(getAdapter().isSelecting());
    	menu.findItem(R.id.delete).setVisible(getAdapter().isSelecting());
    	menu.findItem(R.id.select_all).setVisible(getAdapter().isSelecting());
    	menu.findItem(R.id.cancel_selection).setVisible(getAdapter().isSelecting());
    	// The menu is rebuilt on every invalidateOptionsMenu. Setting iconified from iFiltering
    	// keeps an open search expanded across those rebuilds.
    	if (menu.findItem(R.id.search).isVisible()) {
    		SearchView view = (SearchView) menu.findItem(R.id.search).getActionView();
    		view.setIconified(!iFiltering);
    		view.setOnQueryTextListener(this);
    		// The search view's expand click reaches onClick below, which is where filtering
    		// actually starts.
    		view.setOnSearchClickListener(this);
    		view.setOnCloseListener(this);
    	}
    }

    @Override
    protected synchronized void onMakeCallSelected() {
		List<EnhancedListItem> selection = getAdapter().getSelection();
    	if (selection.size() == 1) {
    		EnhancedListItem item = selection.get(0);
    		if (item instanceof CallLogListItem) CallLogCommon.makeCall(getLifecycleActivity(), ((CallLogListItem) item).iCallsLogGroup.phoneNumber);
    	}
	}

    @Override
    protected synchronized void onSendMessageSelected() {
		List<EnhancedListItem> selection = getAdapter().getSelection();
    	if (selection.size() == 1) {
    		EnhancedListItem item = selection.get(0);
    		if (item instanceof CallLogListItem) MessageCommon.sendMessage((MainActivity) getLifecycleActivity(), ((CallLogListItem) item).iCallsLogGroup.phoneNumber, ((CallLogListItem) item).iContactId, ((CallLogListItem) item).iContactName, ((CallLogListItem) item).iContactPhoto);
    	}
	}
    
    @Override
    public synchronized boolean onOptionsItemSelected(MenuItem item) {
    	// Each bulk action first goes through a CallLogCommon confirmation with the selection
    	// count. Confirmation comes back through the on...Confirmed methods below.
    	if (item.getItemId() == R.id.delete) {
    		CallLogCommon.onCallsLogDeleteSelected(getLifecycleActivity(), getAdapter().getSelection().size(), this);
    	} else if (item.getItemId() == R.id.export_to_device) {
    		CallLogCommon.onCallsLogExportToDeviceSelected(getLifecycleActivity(), getAdapter().getSelection().size(), this);
    	} else if (item.getItemId() == R.id.export_to_excel) {
    		CallLogCommon.onCallsLogExportToExcelSelected(getLifecycleActivity(), getAdapter().getSelection().size(), this);
    	} else {
        	super.onOptionsItemSelected(item);
    	}
    	// Returns true even for items passed on to super.
    	return (true);
    }    
    
    @Override
	public synchronized void onClick(View view) {
		// When search opens, every day is expanded first, so collapsed days cannot hide matching
		// calls. Change notifications are suspended during the loop and sent once at the end.
		if (view.getId() == R.id.search) {
			iFiltering = true;
			getAdapter().setNotifyOnChange(false);
			for (EnhancedListItem item : getAdapter().getItems())
				if (item instanceof DayListItem)
					((DayListItem) item).onFilteringStarting();
			getAdapter().notifyDataSetChanged();
  			// Rebuilds the menu so the search view stays expanded and the other actions are
  			// recomputed for the filtering state.
  			getLifecycleActivity().invalidateOptionsMenu();
		} else if (view.getId() == R.id.shortcut) {
			CallLogCommon.openPhoneApp(getLifecycleActivity());
		}
	}

	@Override
	public boolean onQueryTextSubmit(String text) {
        return (true);
	}

	@Override
	public synchronized boolean onClose() {
		// The text goes with the filter, so a new search starts from the whole list
		iFiltering = false;
		iFilterText = null;
		// onFilteringEnding does nothing, so every day stays expanded as it was set when filtering
		// started.
		getAdapter().setNotifyOnChange(false);
		for (EnhancedListItem item : getAdapter().getItems())
			if (item instanceof DayListItem)
				((DayListItem) item).onFilteringEnding();
		getAdapter().notifyDataSetChanged();
		getLifecycleActivity().invalidateOptionsMenu();
		return (true);	
	}
	
    @Override
    public boolean onQueryTextChange(String text) {
        // Text changes that arrive while the search is closed are ignored. The text is lowercased
        // to match the lowercased values in iFilterValues.
        if (iFiltering) {
            iFilterText = iFiltering ? text.toLowerCase() : null;
            // A redraw makes each row re-evaluate its visibility against the new filter text.
            getAdapter().notifyDataSetChanged();
        }
        return (true);
    }
    
	@Override
	public boolean onBackPressed() {
		if (iFiltering) {
			onClose();
			return (true);
		} else if (getAdapter().isSelecting()) {
	        cancelSelection();
	        return (true);
		}
		return (false);
	}

	@Override
	public void onCallsLogExportToDeviceConfirmed() {
		// Day headers in the selection are skipped; only the call groups of call rows are passed
		// to the task.
		List<CallLogGroup> calls_log = new ArrayList<CallLogGroup>();
		for (EnhancedListItem item : getAdapter().getSelection())
			if (item instanceof CallLogListItem)
				calls_log.add(((CallLogListItem) item).iCallsLogGroup);
		// The task is handed to the base fragment's bulk-task handling. Its end is reported back
		// through onBulkTaskEnded.
		onBulkTaskStarted(new ExportCallsToDeviceDatabaseTask(calls_log));
	}
	
	@Override
	public void onCallsLogDeleteConfirmed(boolean also_delete_from_device_calls_log) {
		// Same collection as the export path. The flag says whether the device's own call log is
		// deleted as well.
		List<CallLogGroup> calls_log = new ArrayList<CallLogGroup>();
		for (EnhancedListItem item : getAdapter().getSelection())
			if (item instanceof CallLogListItem)
				calls_log.add(((CallLogListItem) item).iCallsLogGroup);
		onBulkTaskStarted(new DeleteCallsFromDatabaseTask(calls_log, also_delete_from_device_calls_log));
	}
	
	@Override
	public void onCallsLogExportToExcelConfirmed(boolean also_delete_from_database, boolean also_delete_from_device_calls_log) {
		// Both flags pass through unchanged to the Excel task.
		List<CallLogGroup> calls_log = new ArrayList<CallLogGroup>();
		for (EnhancedListItem item : getAdapter().getSelection())
			if (item instanceof CallLogListItem)
				calls_log.add(((CallLogListItem) item).iCallsLogGroup);
		onBulkTaskStarted(new ExportCallsToExcelTask(calls_log, also_delete_from_database, also_delete_from_device_calls_log));
	}
	
    @Override
	protected synchronized void onBulkTaskEnded(AsyncTask task) {
		super.onBulkTaskEnded(task);
		if (!areBulkTasksRunning() && (CallLogCommon.getLastPhoneCallsDatabaseChangedTime() > iLastCallsLoadedTime)) loadCalls();
	}

	private synchronized void loadCalls() {
    	// Does nothing while detached, while a bulk task runs, or while a loader is already
    	// running. A change skipped here is picked up later by the time comparisons in
    	// onBulkTaskEnded and onEnabled.
    	if (isAdded() && !areBulkTasksRunning() && !isDataLoaderTaskRunning()) {
    		// Taken before the load starts, so a database change made during the load has a later
    		// time and still counts as newer.
    		iLastCallsLoadedTime = System.currentTimeMillis();
        	onDataLoaderTaskStarted(new CallsLoaderTask());
    	}
	}

    private class CallsLogListFragmentBroadcastReceiver extends EnhancedBroadcastReceiver {
        public CallsLogListFragmentBroadcastReceiver(Context context) { super(context); }
        /**
         * Registers for this single action only.
         */
        public void enable() { enable(new String[] { CallLogCommon.ACTION_CALLS_LOG_DATABASE_CHANGED }); }
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtilities.show(this, String.format("Received event '%s'", action));
			if (CallLogCommon.ACTION_CALLS_LOG_DATABASE_CHANGED.equals(action)) loadCalls();
		}
	
		@Override
		protected void onEnabled() {
			// Loads on the first enable (time still zero) or when the database changed after the
			// last load started.
			if ((iLastCallsLoadedTime == 0) || (CallLogCommon.getLastPhoneCallsDatabaseChangedTime() > iLastCallsLoadedTime)) loadCalls();
		}
    }
	
	/**
	 * The three bulk tasks follow the same pattern. Each shows a progress dialog, hides it when
	 * done, clears the selection if the fragment is still attached, and always reports its end.
	 */
	private class ExportCallsToDeviceDatabaseTask extends ExportCallsToDeviceDatabaseAsyncTask {
		ExportCallsToDeviceDatabaseTask(List<CallLogGroup> calls_log) {
			super(CallsLogListFragment.this.getLifecycleActivity(), calls_log);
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
			// The task can outlive the fragment, so the adapter is touched only while the fragment
			// is attached.
			if (isAdded()) getAdapter().cancelSelection();
			onBulkTaskEnded(this);
		}
	}
	
	private class DeleteCallsFromDatabaseTask extends DeleteCallsFromDatabaseAsyncTask {
		DeleteCallsFromDatabaseTask(List<CallLogGroup> calls_log, boolean also_delete_from_device_calls_log) {
			super(CallsLogListFragment.this.getLifecycleActivity(), calls_log, also_delete_from_device_calls_log);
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
			if (isAdded()) getAdapter().cancelSelection();
			onBulkTaskEnded(this);
		}
	}
	
	private class ExportCallsToExcelTask extends ExportCallsToExcelAsyncTask {
		private final boolean iAlsoDeleteFromDatabase;

		ExportCallsToExcelTask(List<CallLogGroup> calls_log, boolean also_delete_from_database, boolean also_delete_from_device_calls_log) {
			// The output .xls file is created when the task is constructed, before it runs, using
			// the workbook file name resource.
			super(CallsLogListFragment.this.getLifecycleActivity(), Main.getInstance().createFile(null, CallsLogListFragment.this.getString(R.string.calls_log_workbook_filename), EXCEL_FILE_EXTENSION, true), calls_log, also_delete_from_database,  also_delete_from_device_calls_log);
			iAlsoDeleteFromDatabase = also_delete_from_database;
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
			// When the export also deleted rows from the database, the list is reloaded. Otherwise
			// only the selection is cleared.
			if (isAdded()) if (iAlsoDeleteFromDatabase) loadCalls(); else getAdapter().cancelSelection();
			onBulkTaskEnded(this);
		}
	}

	/**
	 * Builds the complete item list on a background thread and hands it to the adapter in one step
	 * on the UI thread.
	 */
	private class CallsLoaderTask extends AsyncTask<Void, Void, Void> {
    	/**
    	 * Filled only in the background. The adapter receives it in onPostExecute.
    	 */
    	private List<EnhancedListItem> iItems;

    	CallsLoaderTask() {
    		iItems = new ArrayList<EnhancedListItem>();
    	}

    	@Override
    	protected void onPreExecute() {
    	    ProgressDialogViewer.show(getLifecycleActivity());
    	}

    	/**
    	 * Nested try blocks release the cursor, then the database, whatever fails. On an error the
    	 * items added so far are still shown.
    	 */
    	protected void doInBackground() {
    		try {
    			ApplicationDatabaseDriver driver = new ApplicationDatabaseDriver(getBaseContext());
    			// A null database leaves the item list empty, which shows the empty view.
    			ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase database = driver.open(false);
    			if (database != null) {
    				try {
    					// The total row count, compared after the loop with the number of rows
    					// actually read, decides whether a show-more row is needed.
    					int count = driver.CallsLog.count(database);
    					// Produces an order clause such as "<start time column> DESC LIMIT 250":
    					// newest calls first, capped at the current limit.
    					Cursor cursor = driver.CallsLog.get(database, String.format("%s DESC LIMIT %d", ApplicationDatabaseDriver.CALL_START_TIME, iMaxDisplayedCalls));
    					if (cursor != null) {
    						try {
    							boolean group_similar_calls = ApplicationPreferences.getBoolean("group-similar-calls", ApplicationPreferences.GROUP_SIMILAR_CALLS_DEFAULT);
    							DayListItem day_aux_item = null;
    							cursor.moveToFirst();
    							while (!cursor.isAfterLast()) {
    								// Rows arrive newest first, so each day's rows are
    								// consecutive. A new header starts when a row's day differs
    								// from the current header's day. This calls the Cursor
    								// overload of equals, not Object.equals.
    								if ((day_aux_item == null) || !day_aux_item.equals(cursor)) {
    									// The header is added to the flat list before its calls,
    									// giving the order header, calls, header, calls.
    									iItems.add(day_aux_item = new DayListItem(getAdapter(), cursor));
    								}
    								day_aux_item.addCallLog(iItems, cursor, group_similar_calls);
    								cursor.moveToNext();
    							}
    							// With 600 rows and a limit of 250, the cursor holds 250, so the
    							// show-more row is added. With a limit of 750 all 600 rows load
    							// and it is not added.
    							if ((count > cursor.getCount()) && !iItems.isEmpty()) iItems.add(new ShowMoreEntriesListItem(getAdapter()));
    						} catch(Exception e) {
    							LogUtilities.show(this, e);
    						} finally {
    							cursor.close();
    						}
    					}
    				} catch(Exception e) {
    					LogUtilities.show(this, e);
    				} finally {
    					driver.close(database);
    				}
    			}
    		} catch(Exception e) {
    			LogUtilities.show(this, e);
    		}
    	}
    	
    	@Override
        protected Void doInBackground(Void... nothing) {
        	// Measures the whole load for logging.
        	long start_time = System.currentTimeMillis();
    		doInBackground();
        	LogUtilities.show(this, String.format("Task ended in %d ms", System.currentTimeMillis() - start_time));
        	return (null);
        }

    	/**
    	 * Shared by normal completion and cancellation, so the progress dialog is hidden and the
    	 * loader slot is freed in both cases.
    	 */
    	private void onEnded() {
    		ProgressDialogViewer.hide(getLifecycleActivity());
    		onDataLoaderTaskEnded(this);
    	}
    	
    	@Override
    	protected void onPostExecute(Void nothing) {
    		// While detached, the views are left alone but the task still ends through onEnded.
    		if (isAdded()) {
    			// Notifications are suspended during the reload and sections are set, then a
    			// single notification redraws the list.
    			getAdapter().setNotifyOnChange(false);
    			getAdapter().reload(iItems);
    			getAdapter().setShowSections(iItems.size() > MIN_LISTVIEW_ELEMENTS_NEEDED_TO_USE_FASTSCROLL);
    			getAdapter().notifyDataSetChanged();
    			getListView().setFastScrollEnabled(iItems.size() > MIN_LISTVIEW_ELEMENTS_NEEDED_TO_USE_FASTSCROLL);
    			getListView().setFastScrollAlwaysVisible(iItems.size() > MIN_LISTVIEW_ELEMENTS_NEEDED_TO_USE_FASTSCROLL);
        		// Attached only now, so an empty result shows the "no calls" view.
        		getListView().setEmptyView(iListViewEmptyView);
    		}
    		onEnded();
    	}
    	
    	@Override
    	protected void onCancelled(Void nothing) {
    		onEnded();
    	}
	}

	/**
	 * Header row for one calendar day. It owns that day's call rows and can collapse or expand
	 * them.
	 */
	private class DayListItem extends EnhancedListItem implements View.OnClickListener {
		/**
		 * Start time of the first row read for the day, which is the day's newest call.
		 */
		private final long iTime;
		/**
		 * The same call rows also sit in the adapter's flat list. This list is only used to toggle
		 * and inspect their visibility.
		 */
		private List<CallLogListItem> iItems;
		private boolean iChildsVisible;

		protected DayListItem(EnhancedArrayAdapter adapter, Cursor cursor) {
			super(adapter);
			iItems = new ArrayList<CallLogListItem>();
			iTime = cursor.getLong(ApplicationDatabaseDriver.CALL_START_TIME_ORDER);
			// Every day starts expanded.
			iChildsVisible = true;
		}
		
		private String getDate() {
			// A day difference of 0 labels the date "today", 1 "yesterday", and 5 "5 days ago".
			int days = DateTimeUtilities.getDays(iTime, System.currentTimeMillis());
			if (days == 0) return (getString(R.string.date_and_distance, DateTimeUtilities.getStringDate(getBaseContext(), iTime), getString(R.string.today)));
			else if (days == 1) return (getString(R.string.date_and_distance, DateTimeUtilities.getStringDate(getBaseContext(), iTime), getString(R.string.yesterday)));
			else return (getString(R.string.date_and_distance, DateTimeUtilities.getStringDate(getBaseContext(), iTime), getString(R.string.days_ago, days)));
		} 

		@Override
		public void initializeView(Context context, View view, int position) {
			super.initializeView(context, view, position);
			((TextView) view.findViewById(R.id.text)).setText(getDate());
	    	((ImageView) view.findViewById(R.id.chevron)).setImageResource(iChildsVisible ? R.drawable.ic_chevron_down : R.drawable.ic_chevron_up);
	    	((ImageView) view.findViewById(R.id.chevron)).setVisibility((!iFiltering && !getAdapter().isSelecting()) ? View.VISIBLE : View.GONE);
			view.setOnClickListener(this);
		}
		
   		/**
   		 * Expands the day so that only the filter decides which of its calls are shown.
   		 */
   		public void onFilteringStarting() {
   			iChildsVisible = true;
			for (EnhancedListItem item : iItems) item.setVisible(true);
		}

   		public void onFilteringEnding() {
		}

   		@Override
		public boolean isVisible() {
			if (iFiltering) {
				for (EnhancedListItem item : iItems)
					if (item.isVisible()) return (true);
				return (false);
			} else {
				return (true);
			}
		}
   		
		@Override
		public boolean isEnabled() {
			// Headers are disabled during filtering and selection, matching the checks in onClick.
			return (!iFiltering && !getAdapter().isSelecting());
		}
		
		@Override
		public void onClick(View view) {
			// Flips the day and applies the new state to every child. Ignored during filtering or
			// selection.
			if (!iFiltering && !getAdapter().isSelecting()) {
				getAdapter().setNotifyOnChange(false);
				iChildsVisible = !iChildsVisible;
				for (CallLogListItem item : iItems) item.setVisible(iChildsVisible);
				getAdapter().notifyDataSetChanged();
			}
		}
		
		public boolean equals(Cursor cursor) {
			// True when the cursor row falls on the same day as this header.
			return (DateTimeUtilities.getDays(iTime, cursor.getLong(ApplicationDatabaseDriver.CALL_START_TIME_ORDER)) == 0);
		}
		
		/**
		 * Creates a new call row and adds it to both this day's list and the flat adapter list.
		 */
		private void addCallLog(List<EnhancedListItem> whole_items, Cursor cursor) {
			CallLogListItem item = new CallLogListItem((MainActivity) getLifecycleActivity(), getAdapter(), cursor);
			iItems.add(item);
	   		whole_items.add(item);
		}
		
		public void addCallLog(List<EnhancedListItem> whole_items, Cursor cursor, boolean group_similar_calls) {
			// Only the day's last row is checked for a merge. For calls A, A, B, A this gives
			// three rows: [A, A], [B], [A].
			CallLogListItem last_item = iItems.isEmpty() ? null : iItems.get(iItems.size() - 1);
			if ((last_item != null) && group_similar_calls && last_item.similar(cursor)) {
				last_item.addCallLog(cursor);
			} else {
				addCallLog(whole_items, cursor);
			}
		}
		
		@Override
		public String toString() {
			int days = DateTimeUtilities.getDays(iTime, System.currentTimeMillis());
			if (days == 0) return (getString(R.string.today));
			else if (days == 1) return (getString(R.string.yesterday));
			else return (DateTimeUtilities.getStringDate(getBaseContext(), iTime));
		}
		
		@Override
		public int getLayout() {
			return (R.layout.simple_text_with_chevron_listitem);
		}
	}
	
	/**
	 * One list row for one or more calls merged into a CallLogGroup.
	 */
	private class CallLogListItem extends SelecteableEnhancedListItem {
		private CallLogGroup iCallsLogGroup;
		/**
		 * The photo and number label are looked up only when the row is first drawn, not for every
		 * loaded row.
		 */
		private boolean iInitialized = false;
		private final long iContactId;
		private final String iContactName;
		private Object iContactPhoto;
		private String iPhoneNumberType;
		/**
		 * Holds the lowercased number and, when a contact name is known, the lowercased name as
		 * well.
		 */
		private final String[] iFilterValues;

		protected CallLogListItem(MainActivity activity, EnhancedArrayAdapter adapter, Cursor cursor) {
			super(activity, adapter);
			iCallsLogGroup = new CallLogGroup(cursor.getString(ApplicationDatabaseDriver.CALL_PHONE_NUMBER_ORDER));
			// onClick opens contact details only when this id is zero or greater.
			iContactId = ContactsDataCache.getContactIdentifierByPhoneNumber(getBaseContext(), iCallsLogGroup.phoneNumber);
			iContactName = ContactsDataCache.getContactName(getBaseContext(), iContactId, iCallsLogGroup.phoneNumber);
			iFilterValues = iContactName == null ?
					new String[] { iCallsLogGroup.phoneNumber.toLowerCase() } :
					new String[] { iCallsLogGroup.phoneNumber.toLowerCase(), iContactName.toLowerCase() };
			addCallLog(cursor);
		}
		
		private void initialize() {
			if (!iInitialized) {
				iContactPhoto = ContactsDataCache.getContactPhoto(getBaseContext(), iContactId, iCallsLogGroup.phoneNumber);
				iPhoneNumberType = ContactsDataCache.getPhoneNumberLabel(getBaseContext(), iCallsLogGroup.phoneNumber);
				iInitialized = true;
			}
		}
		
		public void addCallLog(Cursor cursor) {
			// Appends one call (id, type, start time, duration) to the group.
			iCallsLogGroup.add(cursor.getLong(ApplicationDatabaseDriver.CALL_ID_ORDER), cursor.getInt(ApplicationDatabaseDriver.CALL_TYPE_ORDER), cursor.getLong(ApplicationDatabaseDriver.CALL_START_TIME_ORDER), cursor.getLong(ApplicationDatabaseDriver.CALL_DURATION_ORDER));
		}
		
		public boolean similar(Cursor cursor) {
			if (!iCallsLogGroup.phoneNumber.equals(cursor.getString(ApplicationDatabaseDriver.CALL_PHONE_NUMBER_ORDER))) return (false);
			// A call is similar when it has the same number and the same getDayMinute value as the
			// group's first, newest call. Since rows are grouped per day, merges stay within one
			// day.
			if (DateTimeUtilities.getDayMinute(iCallsLogGroup.get(0).startTime) != DateTimeUtilities.getDayMinute(cursor.getLong(ApplicationDatabaseDriver.CALL_START_TIME_ORDER))) return (false);
			return (true);
		}
		
		@Override
		public void initializeView(Context context, View view, int position) {
			initialize();
			super.initializeView(context, view, position);
			// The photo is either a Bitmap or a drawable resource id. For any other value the
			// image is not set here.
			if (iContactPhoto instanceof Bitmap) {
				((ImageView) view.findViewById(R.id.contact_photo)).setImageBitmap((Bitmap) iContactPhoto);
			} else if (iContactPhoto instanceof Integer) {
				((ImageView) view.findViewById(R.id.contact_photo)).setImageResource((Integer) iContactPhoto);
			}
			view.findViewById(R.id.contact_photo).setOnClickListener(this);
			((TextView) view.findViewById(R.id.name)).setText(iContactName == null ? iCallsLogGroup.phoneNumber : iContactName);
			((ImageView) view.findViewById(R.id.call_type_0)).setImageResource(CallLogCommon.getCallTypeIcon(getBaseContext(), iCallsLogGroup.get(0).type));
			if (iCallsLogGroup.size() > 1) {
				((ImageView) view.findViewById(R.id.call_type_1)).setImageResource(CallLogCommon.getCallTypeIcon(getBaseContext(), iCallsLogGroup.get(1).type));
			}
			view.findViewById(R.id.call_type_1).setVisibility(iCallsLogGroup.size() > 1 ? View.VISIBLE : View.GONE);
			if (iCallsLogGroup.size() > 2) {
				((ImageView) view.findViewById(R.id.call_type_2)).setImageResource(CallLogCommon.getCallTypeIcon(getBaseContext(), iCallsLogGroup.get(2).type));
			}
			view.findViewById(R.id.call_type_2).setVisibility(iCallsLogGroup.size() > 2 ? View.VISIBLE : View.GONE);
			((TextView) view.findViewById(R.id.calls_count)).setText(getString(R.string.calls_count, iCallsLogGroup.size()));
			view.findViewById(R.id.calls_count).setVisibility(iCallsLogGroup.size() > 3 ? View.VISIBLE : View.GONE);
			((TextView) view.findViewById(R.id.time)).setText((iPhoneNumberType == null) || iPhoneNumberType.isEmpty() ?
					CallLogCommon.getCallStartTimeString(getBaseContext(), iCallsLogGroup.get(0).startTime) :
					getString(R.string.phone_type_and_time_ago, iPhoneNumberType, CallLogCommon.getCallStartTimeString(getBaseContext(), iCallsLogGroup.get(0).startTime))
			);
		}

		@Override
		protected String getFilter() {
   			// Returns null while the search is closed.
   			if (!iFiltering) return (null);
			return (iFilterText);
		}
		
		@Override
		protected String[] getCompareableValues() {
			return (iFilterValues);
		}

		@Override
		public void onClick(View view) {
			// The base class handles the click first. If it returns true, nothing else runs here.
			if (onClick()) return;
			// The photo opens the device contact only for a known contact, and does nothing
			// otherwise. A click anywhere else opens the details fragment for this group.
			if ((view.getId() == R.id.contact_photo) && (iContactId >= 0)) DeviceContactsDatabaseDriver.showContactDetails(getActivity(), iContactId);
			else if (view.getId() != R.id.contact_photo) ((MainActivity) getActivity()).setCurrentFragment(new CallsLogDetailsFragment(iContactId, iContactName, iPhoneNumberType, iContactPhoto, iCallsLogGroup));
		}
		
		@Override
		public boolean onLongClick(View view) {
			return (onLongClick());
		}
		
		@Override
		public int getLayout() {
			return (R.layout.calls_log_list_listitem);
		}
	}
	
	private class ShowMoreEntriesListItem extends EnhancedListItem implements View.OnClickListener {
		protected ShowMoreEntriesListItem(EnhancedArrayAdapter adapter) {
			super(adapter);
		}
		
		@Override
		public void initializeView(Context context, View view, int position) {
			super.initializeView(context, view, position);
			view.setOnClickListener(this);
		}
		
   		@Override
		public boolean isVisible() {
   			// Hidden during selection and whenever filter text is present, because it only extends
   			// the unfiltered list.
   			if (getAdapter().isSelecting()) return (false);
   			if (!iFiltering || (iFilterText == null) || (iFilterText.length() == 0)) return (true);
			return (false);
		}

		@Override
		public void onClick(View view) {
			// The limit grows by 250 (250 to 500) even if loadCalls then returns early, so the
			// next load that does run uses the larger limit.
			iMaxDisplayedCalls += CALLS_BLOCK_SIZE;
			loadCalls();
		}
		
		@Override
		public int getLayout() {
			return (R.layout.show_more_entries);
		}
	}
}
