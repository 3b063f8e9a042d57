/*
 * Base for the main screen's list fragments: it holds the adapter, list view and title, and passes
 * the title to MainActivity only while resumed and attached. It runs one data loader task at a
 * time, ignoring new ones while one runs and cancelling it on destroy, and it tracks a list of
 * bulk tasks. When the loader ends it refreshes the options menu. Selection, call, message and
 * home menu items are dispatched here, and subclasses override the call and message hooks. Child
 * activities start through the activity, so MainActivity's flag and result handling apply.
 */
package com.briravex.telephonydatabackup;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.SelecteableEnhancedListItem;

import java.util.ArrayList;
import java.util.List;

public class MainActivityFragment extends Fragment {
	private String iTitle;
	private List<AsyncTask> iBulkTasks = new ArrayList<AsyncTask>();
	private AsyncTask iDataLoaderTask = null;
	private EnhancedArrayAdapter iAdapter = null;
	private ListView iListView = null;
	/**
	 * True between onResume and onPause.
	 */
	private boolean iVisible = false;
	
	@Override
	public synchronized void onDestroy() {
		super.onDestroy();
		// A task cancelled here may still call onDataLoaderTaskEnded afterwards.
		if (iDataLoaderTask != null) iDataLoaderTask.cancel(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		iVisible = true;
		setNormalTitle();
		getLifecycleActivity().invalidateOptionsMenu();
	}
	
	@Override
	public void onPause() {
		iVisible = false;
		super.onPause();
	}

	protected boolean isReallyVisible() { return iVisible && isAdded(); }
	
	@Override
	public synchronized void onDestroyView() {
		// Drops the list view reference so it isn't used after the view is destroyed.
		setListView(null);
		super.onDestroyView();
	}
	
	public final androidx.fragment.app.FragmentActivity getLifecycleActivity() { return getActivity(); }
	protected Context getBaseContext() { return getLifecycleActivity(); }

	/**
	 * overridePendingTransition(0, 0) removes the closing animation before a new MainActivity
	 * starts.
	 */
	protected void restartApp() {
		getLifecycleActivity().finish();
		getLifecycleActivity().overridePendingTransition(0, 0);
		startActivity(new Intent(getBaseContext(), MainActivity.class));
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) { getLifecycleActivity().startActivityForResult(intent, requestCode); }
	
	protected void onMakeCallSelected() {}
	protected void onSendMessageSelected() {}
	
	private void setNormalTitle() {
		if (isReallyVisible()) ((MainActivity) getLifecycleActivity()).setNormalTitle(iTitle);
	}
	
	/**
	 * The title is stored even while hidden; onResume applies it later.
	 */
	protected void setTitle(String title) {
		iTitle = title;
		setNormalTitle();
	}
	
	protected void setTitle(int id) { setTitle((id == 0) ? null : getString(id)); }
	
	protected void setAdapter(EnhancedArrayAdapter adapter) { iAdapter = adapter; }
	
	protected  EnhancedArrayAdapter getAdapter() { return iAdapter; }

	protected void setListView(ListView listview) { iListView = listview; }
	
	protected ListView getListView() { return iListView; }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.cancel_selection:
				cancelSelection();
				break;
			case R.id.make_phone_call:
				onMakeCallSelected();
				break;
			case R.id.select_all:
				selectAll();
				break;
			case R.id.send_message:
				onSendMessageSelected();
				break;
			case android.R.id.home:
				getLifecycleActivity().onBackPressed();
				break;
		}
		// Returns true for every item, including ids not handled above.
		return true;
	}
	
	public void selectAll() {
		EnhancedArrayAdapter adapter = getAdapter();
		if (adapter != null) {
			// Stops a notification for each item; a single notify follows the loop.
			adapter.setNotifyOnChange(false);
			for (EnhancedListItem item : adapter.getItems()) if (item instanceof SelecteableEnhancedListItem) ((SelecteableEnhancedListItem) item).setSelected(true);
			adapter.notifyDataSetChanged();
			getLifecycleActivity().invalidateOptionsMenu();
		}
	}
	
	public void cancelSelection() {
		EnhancedArrayAdapter adapter = getAdapter();
		if (adapter != null) {
			adapter.cancelSelection();
			getLifecycleActivity().invalidateOptionsMenu();
		}
	}
	
	/**
	 * The task is recorded before it runs, so areBulkTasksRunning is true from the start; it stays
	 * true until onBulkTaskEnded removes it.
	 */
	protected synchronized void onBulkTaskStarted(AsyncTask task) {
		iBulkTasks.add(task);
		AsyncTaskUtilities.execute(task);
	}
	
	protected synchronized void onBulkTaskEnded(AsyncTask task) { iBulkTasks.remove(task); }
	
	protected synchronized boolean areBulkTasksRunning() { return iBulkTasks.isEmpty() == false; }
	
	protected synchronized void onDataLoaderTaskStarted(AsyncTask task) {
		// A second loader started while one is running is dropped, not queued, and never executes.
		if (iDataLoaderTask == null) {
			iDataLoaderTask = task;
			AsyncTaskUtilities.execute(task);
		}
	}
	
	protected synchronized void onDataLoaderTaskEnded(AsyncTask task) {
		// Only the current loader clears the slot; an ended task that no longer holds it is
		// ignored.
		if (iDataLoaderTask == task) {
			iDataLoaderTask = null;
			if (isReallyVisible()) getLifecycleActivity().invalidateOptionsMenu();
		}
	}
	
	protected synchronized boolean isDataLoaderTaskRunning() { return iDataLoaderTask != null; }
}
