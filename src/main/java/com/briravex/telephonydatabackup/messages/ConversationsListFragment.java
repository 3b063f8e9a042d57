/*
 * Shows the conversations stored in the app's own database as a list, one row per known contact or
 * per unknown address, with collapsible letter headers, search, multi-selection and bulk delete or
 * export. A background loader reads the conversation rows, merges addresses that belong to the
 * same contact, sorts the rows by display name and inserts a header wherever the first letter
 * changes. Reloads come from the broadcast receiver and from the end of bulk tasks, but only when
 * the messages database changed after the last load started. Operations that touch the device
 * messages database first ask DefaultSmsAppSetter for the default SMS role, resuming either at
 * once or from onActivityResult, and each bulk task gives the role back when it ends. A switch in
 * the view turns automatic message backup on or off.
 */
package com.briravex.telephonydatabackup.messages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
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
import com.briravex.telephonydatabackup.calls.CallLogCommon;
import com.briravex.telephonydatabackup.devicedrivers.DeviceContactsDatabaseDriver;
import com.briravex.telephonydatabackup.messages.tasks.DeleteMessagesFromDatabaseAsyncTask;
import com.briravex.telephonydatabackup.messages.tasks.ExportConversationsToDeviceDatabaseAsyncTask;
import com.briravex.telephonydatabackup.messages.tasks.ExportMessagesToExcelAsyncTask;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.DefaultSmsAppSetter;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.SelecteableEnhancedListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The fragment is its own listener for every interface, so one onClick serves both the search view
 * and the shortcut button, told apart by view id.
 */
public class ConversationsListFragment extends MainActivityFragment implements CompoundButton.OnCheckedChangeListener, MainActivity.OnBackPressed, View.OnClickListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener, MessageCommon.OnMessagesOperationConfirmed, AbsListView.OnScrollListener {
	/**
	 * Fast scroll and sections turn on only for strictly more than this many adapter items,
	 * headers included; exactly 50 items leave them off.
	 */
	private static final int MIN_LISTVIEW_ELEMENTS_NEEDED_TO_USE_FASTSCROLL = 50;
	
	private static final String EXCEL_FILE_EXTENSION = ".xls";
	
	/**
	 * Tags handed to iDefaultSmsAppSetter.setMe and read back with getTag in onActivityResult, so
	 * the right operation resumes after the default SMS app request.
	 */
	private static final int DELETE_CONVERSATIONS_OPERATION = 1;
	private static final int EXPORT_CONVERSATIONS_TO_DEVICE_OPERATION = 2;
	private static final int EXPORT_CONVERSATIONS_TO_EXCEL_OPERATION = 3;

	/**
	 * Listens only between onResume and onPause; changes missed while paused are caught by the
	 * timestamp check in onEnabled.
	 */
	private ConversationsListFragmentBroadcastReceiver iReceiver;
	private View iListViewEmptyView;
	private DefaultSmsAppSetter iDefaultSmsAppSetter;
	/**
	 * Time at which the last load started; 0 means nothing has been loaded yet.
	 */
	private long iLastMessagesLoadedTime = 0;
	/**
	 * True while the search view is open; headers and conversation items read it to decide
	 * visibility, enabling and the filter they expose.
	 */
	private boolean iFiltering = false;
	/**
	 * Lowercased search text, or null outside a search.
	 */
	private String iFilterText;
	
	@Override
	public void onCreate(Bundle saved_instance_state) {
        super.onCreate(saved_instance_state);
		iReceiver = new ConversationsListFragmentBroadcastReceiver(getBaseContext());
		iDefaultSmsAppSetter = new DefaultSmsAppSetter(getLifecycleActivity());
    	setTitle(R.string.messages);
    	// The adapter is given both row layouts that the header and conversation items return from
    	// getLayout.
    	setAdapter(new EnhancedArrayAdapter(getBaseContext(), new int[] { R.layout.simple_text_with_chevron_listitem, R.layout.conversations_list_listitem }, R.layout.simple_text_with_chevron_listitem));
	}

	public synchronized void onResume() {
		super.onResume();
		// Enabled after super.onResume and disabled before super.onPause, so the receiver is only
		// active while the fragment is resumed.
		iReceiver.enable();
	}

	public synchronized void onPause() {
		iReceiver.disable();
		super.onPause();
	}
	
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle saved_instance_state) {
        View view = inflater.inflate(R.layout.conversations_list_fragment, container, false);
        setListView((ListView) view.findViewById(R.id.list));
        getListView().setAdapter(getAdapter());
        ((ListView) view.findViewById(R.id.list)).setOnScrollListener(this);
		iListViewEmptyView = view.findViewById(R.id.no_messages);
		// Fast scroll follows the items already in the adapter, so a view recreated over loaded
		// data keeps its setting; the loader sets it again after each load.
		getListView().setFastScrollEnabled(getAdapter().getItems().size() > MIN_LISTVIEW_ELEMENTS_NEEDED_TO_USE_FASTSCROLL);
		getListView().setFastScrollAlwaysVisible(getAdapter().getItems().size() > MIN_LISTVIEW_ELEMENTS_NEEDED_TO_USE_FASTSCROLL);
        // The listener is attached after setChecked, so showing the stored state runs no backup.
        boolean enabled = ApplicationPreferences.getBoolean("backup-text-messages", ApplicationPreferences.BACKUP_TEXT_MESSAGES_DEFAULT);
        ((Switch) view.findViewById(R.id.checkbox)).setChecked(enabled);
        ((Switch) view.findViewById(R.id.checkbox)).setOnCheckedChangeListener(this);
        ((Switch) view.findViewById(R.id.checkbox)).setText(enabled ? R.string.backup_messages_enabled : R.string.backup_messages_disabled);
        ((Switch) view.findViewById(R.id.checkbox)).setBackgroundColor(ColorUtilities.getColorFromResource(getLifecycleActivity(), enabled ? R.color.primary : R.color.red));
        // The shortcut button opens the messages app through onClick and is registered with the
        // activity until onDestroyView.
        view.findViewById(R.id.shortcut).setOnClickListener(this);
        ((MainActivity) getLifecycleActivity()).registerShortcutButton(this, R.id.shortcut);
        return view;
    }
    
    public void onDestroyView() {
    	((MainActivity) getLifecycleActivity()).unregisterShortcutButton(this);
    	super.onDestroyView();
    }

	/**
	 * Scroll state is only forwarded to the activity; onScroll does nothing.
	 */
	public void onScrollStateChanged(AbsListView view, int scroll_state) {
		((MainActivity) getLifecycleActivity()).onScrollStateChanged(this, view, scroll_state);
	}

	public void onScroll(AbsListView view, int first_visible_item, int visible_items_count, int total_items_count) {}

    @Override
    public void onCheckedChanged(CompoundButton button_view, boolean checked) {
    	// The preference is written before anything else, so the service calls below see the new
    	// value.
    	ApplicationPreferences.putBoolean("backup-text-messages", checked);
        button_view.setText(checked ? R.string.backup_messages_enabled : R.string.backup_messages_disabled);
        button_view.setBackgroundColor(ColorUtilities.getColorFromResource(getLifecycleActivity(), checked ? R.color.primary : R.color.red));
        // Turning backup on only schedules the next backup run.
        if (checked) MessagesBackupService.setNextMessagesBackupExecutionTime(getBaseContext());
        else {
        	// Turning backup off starts the backup service once, flagged to skip its enabled check
        	// and given the previous backup time as its start.
        	Intent intent = new Intent(getBaseContext(), MessagesBackupService.class);
			intent.putExtra(MessagesBackupService.EXTRA_DISABLE_SERVICE_ENABLED_CHECK, true);
			intent.putExtra(MessagesBackupService.EXTRA_START_TIME, ApplicationPreferences.getLong("last-backup-text-messages-time", 0));
			// From Android O a service started this way has to use startForegroundService.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) getBaseContext().startService(intent);
			else getBaseContext().startForegroundService(intent);
        }
    	// This runs after the intent has read the old value, so the service gets the previous
    	// backup time while the preference moves on to now.
    	ApplicationPreferences.putLong("last-backup-text-messages-time", System.currentTimeMillis());
		// Called on both branches, once the new preference is stored.
		SendedMessagesDatabaseObserverService.setServiceState(getBaseContext());
    }

	public synchronized void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	EnhancedListItem item = null;
		boolean selecting = getAdapter().isSelecting();
    	// item stays null outside selection mode, which also fails the instanceof test for the
    	// call option.
    	if (selecting) item = getAdapter().getSelection().get(0);

    	inflater.inflate(R.menu.conversations_list_menu, menu);
    	// Search is offered only outside selection and only when the adapter holds items, hidden
    	// ones included.
    	menu.findItem(R.id.search).setVisible(! selecting && ! getAdapter().getAllItems().isEmpty());
    	// Calling needs exactly one selected conversation whose first address is not empty; two
    	// selected rows or a row with an empty address hide the option.
    	menu.findItem(R.id.make_phone_call).setVisible(selecting && (getAdapter().getSelection().size() == 1) && (item instanceof ConversationListItem) && ! ((ConversationListItem) item).getPhoneNumber().isEmpty());
		menu.findItem(R.id.export_to_device).setVisible(selecting);
		menu.findItem(R.id.export_to_excel).setVisible(selecting);
		menu.findItem(R.id.delete).setVisible(selecting);
    	menu.findItem(R.id.select_all).setVisible(selecting);
    	menu.findItem(R.id.cancel_selection).setVisible(selecting);
        if (menu.findItem(R.id.search).isVisible()) {
            SearchView search_view = (SearchView) menu.findItem(R.id.search).getActionView();
            // The search view stays expanded while filtering, so the menu rebuilds done by
            // invalidateOptionsMenu do not close an ongoing search.
            search_view.setIconified(! iFiltering);
            search_view.setOnQueryTextListener(this);
            // A tap on the search icon reaches onClick, which recognizes it by the R.id.search id.
            search_view.setOnSearchClickListener(this);
            search_view.setOnCloseListener(this);
        }
    }

    @Override
    protected synchronized void onMakeCallSelected() {
		// Only a single selection is called, and only when it is a conversation row, not a header.
		final List<EnhancedListItem> items = getAdapter().getSelection();
		if (items.size() == 1) {
			EnhancedListItem item = items.get(0);
			if (item instanceof ConversationListItem) CallLogCommon.makeCall(getLifecycleActivity(), ((ConversationListItem) item).getPhoneNumber());
		}
    }

	public synchronized boolean onOptionsItemSelected(MenuItem item) {
		// Each dialog gets the number of selected items and reports back through the matching
		// Confirmed callback below; every item counts as handled.
		if (item.getItemId() == R.id.delete) MessageCommon.onMessageConversationsDeleteSelected(getLifecycleActivity(), getAdapter().getSelection().size(), this);
		else if (item.getItemId() == R.id.export_to_device) MessageCommon.onMessageConversationsExportToDeviceSelected(getLifecycleActivity(), getAdapter().getSelection().size(), this);
		else if (item.getItemId() == R.id.export_to_excel) MessageCommon.onMessageConversationsExportToExcelSelected(getLifecycleActivity(), getAdapter().getSelection().size(), this);
		else super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	public synchronized void onClick(View view) {
		// Opening search makes the children of every header visible, so collapsed groups are
		// searched too; notification is held back until the single notifyDataSetChanged.
		if (view.getId() == R.id.search) {
	    	iFiltering = true;
	    	getAdapter().setNotifyOnChange(false);
	    	for (EnhancedListItem item : getAdapter().getItems()) if (item instanceof IndexListItem) ((IndexListItem) item).onFilteringStarting();
	        getAdapter().notifyDataSetChanged();
	        // Rebuilding the menu applies the new iFiltering value to the search view and the
	        // other options.
	        getLifecycleActivity().invalidateOptionsMenu();
		}  else if (view.getId() == R.id.shortcut) MessageCommon.openMessagesApp(getLifecycleActivity());
	}

	public synchronized boolean onClose() {
		// The text goes with the filter, so a new search starts from the whole list
		iFiltering = false;
		iFilterText = null;
    	getAdapter().setNotifyOnChange(false);
    	// Each header puts its children back to its own expanded or collapsed state.
    	for (EnhancedListItem item : getAdapter().getItems()) if (item instanceof IndexListItem) ((IndexListItem) item).onFilteringEnding();
        getAdapter().notifyDataSetChanged();
        getLifecycleActivity().invalidateOptionsMenu();
		// Returning true tells the SearchView the close is handled here; the menu rebuild above
		// iconifies it because iFiltering is now false.
		return true;
	}

	@Override
	public boolean onQueryTextChange(String text) {
		if (iFiltering) {
			// Lowercased to match the lowercased values the conversation items compare against.
			iFilterText = iFiltering ? text.toLowerCase() : null;
	        getAdapter().notifyDataSetChanged();
		}
		return true;
	}

	/**
	 * Submitting does nothing extra, as the filter already follows each change of text.
	 */
	public boolean onQueryTextSubmit(String text) { return true; }

	@Override
	public boolean onBackPressed() {
		// An open search is closed before a selection is cancelled, so one Back press undoes one
		// mode; false lets the activity handle Back.
		if (iFiltering)  {
			onClose();
			return true;
		}
		if (getAdapter().isSelecting()) {
			cancelSelection();
			return true;
		}
		return false;
	}

	@Override
	public void onMessageConversationsDeleteConfirmed(boolean also_delete_from_device_messages_database) {
		// Deleting from the device database needs the default SMS role: when setMe returns true
		// the deletion runs now, otherwise onActivityResult resumes it by its tag.
		if (also_delete_from_device_messages_database) {
			if (iDefaultSmsAppSetter.setMe(DELETE_CONVERSATIONS_OPERATION)) {
				onMessageConversationsDeleteReallyConfirmed(true);
			}
		} else onMessageConversationsDeleteReallyConfirmed(false);
	}

	private synchronized void onMessageConversationsDeleteReallyConfirmed(boolean also_delete_from_device_messages_database) {
		// Each address of a merged contact becomes its own Conversation, so a contact with two
		// numbers yields two entries.
		List<Conversation> items = new ArrayList<Conversation>();
		for (EnhancedListItem item : getAdapter().getSelection()) {
			if (item instanceof ConversationListItem) {
				for (String each_value : ((ConversationListItem) item).getPhoneNumbers()) items.add(new Conversation(each_value));
			}
		}
		// Running as a bulk task keeps loadConversations from starting until onBulkTaskEnded.
		onBulkTaskStarted(new DeleteMessagesFromDatabaseTask(getLifecycleActivity(), items, also_delete_from_device_messages_database));
	}

	@Override
	public void onMessagesDeleteConfirmed(boolean also_delete_from_device_messages_database) {}

	@Override
	public void onMessageConversationsExportToDeviceConfirmed() {
		// Writing to the device database always goes through the default SMS app request.
		if (iDefaultSmsAppSetter.setMe(EXPORT_CONVERSATIONS_TO_DEVICE_OPERATION)) {
			onMessageConversationsExportToDeviceReallyConfirmed();
		}
	}

	@Override
	public void onMessagesExportToDeviceConfirmed() {}

	private synchronized void onMessageConversationsExportToDeviceReallyConfirmed() {
		List<Conversation> items = new ArrayList<Conversation>();
		for (EnhancedListItem item : getAdapter().getSelection()) {
			if (item instanceof ConversationListItem) {
				for (String each_value : ((ConversationListItem) item).getPhoneNumbers()) items.add(new Conversation(each_value));
			}
		}
		onBulkTaskStarted(new ExportConversationsToDeviceDatabaseTask(getLifecycleActivity(), items));
	}

	@Override
	public void onMessageConversationsExportToExcelConfirmed(boolean also_delete_from_database, boolean also_delete_from_device_messages_database) {
		// When the export also deletes from the device, it runs with database deletion on as well,
		// here and in onActivityResult.
		if (also_delete_from_device_messages_database) {
			if (iDefaultSmsAppSetter.setMe(EXPORT_CONVERSATIONS_TO_EXCEL_OPERATION)) {
				onMessageConversationsExportToExcelReallyConfirmed(true, true);
			}
		} else onMessageConversationsExportToExcelReallyConfirmed(also_delete_from_database, false);
	}

	@Override
	public void onMessagesExportToExcelConfirmed(boolean also_delete_from_database, boolean also_delete_from_device_messages_database) {}

	public void onMessageConversationsExportToExcelReallyConfirmed(boolean also_delete_from_database, boolean also_delete_from_device_messages_database) {
		List<Conversation> items = new ArrayList<Conversation>();
		for (EnhancedListItem item : getAdapter().getSelection()) {
			if (item instanceof ConversationListItem) {
				for (String each_value : ((ConversationListItem) item).getPhoneNumbers()) items.add(new Conversation(each_value));
			}
		}
		// The workbook file is created in the task constructor, before the task runs.
		onBulkTaskStarted(new ExportConversationsToExcelTask(getLifecycleActivity(), items, also_delete_from_database, also_delete_from_device_messages_database));
	}

	@Override
	public void onActivityResult(int request_code, int result_code, Intent data) {
		// Only when the setter accepts the result is the operation named by its tag resumed, with
		// the same arguments as its direct path.
		if (iDefaultSmsAppSetter.onActivityResult(request_code, result_code, data)) {
			if (iDefaultSmsAppSetter.getTag() == DELETE_CONVERSATIONS_OPERATION) onMessageConversationsDeleteReallyConfirmed(true);
			else if (iDefaultSmsAppSetter.getTag() == EXPORT_CONVERSATIONS_TO_DEVICE_OPERATION) onMessageConversationsExportToDeviceReallyConfirmed();
			else if (iDefaultSmsAppSetter.getTag() == EXPORT_CONVERSATIONS_TO_EXCEL_OPERATION) onMessageConversationsExportToExcelReallyConfirmed(true, true);
		}
	}

	@Override
	protected synchronized void onBulkTaskEnded(AsyncTask initial_task) {
		super.onBulkTaskEnded(initial_task);
		// The reload waits for the last running bulk task and happens only if the database changed
		// after the last load started.
		if (! areBulkTasksRunning() && MessageCommon.getLastMessagesDatabaseChangedTime() > iLastMessagesLoadedTime) loadConversations();
	}

	private synchronized void loadConversations() {
		// Skipped while detached, during bulk tasks or while a load is already running.
		if (isAdded() && ! areBulkTasksRunning() && ! isDataLoaderTaskRunning()) {
			// Stamped before the task starts, so a change written during the load is newer and
			// triggers the next check.
			iLastMessagesLoadedTime = System.currentTimeMillis();
			onDataLoaderTaskStarted(new MessagesLoaderTask());
		}
	}

	/**
	 * Letter header that owns the conversation rows filed under it and shows or hides them as a
	 * group.
	 */
	private class IndexListItem extends EnhancedListItem implements View.OnClickListener {
		private List<ConversationListItem> iItems = new ArrayList<ConversationListItem>();
		private final Character iLetter;
		/**
		 * Expanded state chosen by the user, restored when a search ends.
		 */
		private boolean iChildsVisible;

		protected IndexListItem(EnhancedArrayAdapter adapter, String title) {
			super(adapter);
			// An empty title or a first character that is not a letter files the item under '#'.
			// Letters are compared ignoring case, as the list is sorted.
			Character character = title.isEmpty() ? '#' : title.charAt(0);
			// "+1555" is filed under '#', while "bart" keeps its own lowercase 'b' as the header
			// letter.
			iLetter = Character.isLetter(character) ? character : '#';
			iChildsVisible = true;
		}

		public void initializeView(Context context, View view, int position) {
			super.initializeView(context, view, position);
			((TextView) view.findViewById(R.id.text)).setText(toString());
			((ImageView) view.findViewById(R.id.chevron)).setImageResource(iChildsVisible ? R.drawable.ic_chevron_down : R.drawable.ic_chevron_up);
        	((ImageView) view.findViewById(R.id.chevron)).setVisibility(! iFiltering && ! getAdapter().isSelecting()? View.VISIBLE : View.GONE);
        	view.setOnClickListener(this);
		}

		public void onFilteringStarting() {
			for (EnhancedListItem item : iItems) item.setVisible(true);
		}

		public void onFilteringEnding() {
			for (EnhancedListItem item : iItems) item.setVisible(iChildsVisible);
		}

		public boolean isVisible() {
			// During a search a header shows only if at least one of its rows is visible, so
			// groups with no match disappear.
			if (iFiltering) {
				for (EnhancedListItem item : iItems) if (item.isVisible()) return true;
				return false;
			}
			return true;
		}
		
		public boolean isEnabled() {
			return ! iFiltering && ! getAdapter().isSelecting();
		}

		public void onClick(View view) {
			if (! iFiltering && ! getAdapter().isSelecting()) {
				getAdapter().setNotifyOnChange(false);
				// XOR with true flips the expanded state.
				iChildsVisible = iChildsVisible ^ true;
				for (ConversationListItem item : iItems) item.setVisible(iChildsVisible);
				getAdapter().notifyDataSetChanged();
			}
		}
		
		public boolean similar(ConversationListItem item) {
			String title = item.toString();
			Character character = title.isEmpty() ? '#' : title.charAt(0);
			// A letter title matches when the letters agree ignoring case, "Bob" under a 'b'
			// header; any other title matches only the '#' header.
			if (Character.isLetter(character)) return Character.toUpperCase(character) == Character.toUpperCase(iLetter);
			else return iLetter.equals('#');
		}
		
		/**
		 * The row goes into the header's own list and into the flat list right after the header,
		 * so a header's rows follow it directly.
		 */
		private void addConversation(List<EnhancedListItem> list, ConversationListItem item) {
			iItems.add(item);
			list.add(item);
		}
		
		public String toString() {
			// The '#' group shows a resource string; a letter header shows the letter in the case
			// of its first row.
			return iLetter.equals('#') ? ConversationsListFragment.this.getString(R.string.string_for_index_non_alphabetic_letters) : Character.toString(iLetter);
		}
    	
		public int getLayout() { return R.layout.simple_text_with_chevron_listitem; }
		
	}

	private class ConversationListItem extends SelecteableEnhancedListItem implements View.OnClickListener, View.OnLongClickListener {
    	/**
    	 * The first address is the primary one, used for calling, the photo lookup and the name
    	 * when no contact name exists.
    	 */
    	private final List<String> iAddresses = new ArrayList<String>();
    	private int iCount = 0;
    	/**
    	 * Starting at Long.MIN_VALUE makes the first max take the row's own date.
    	 */
    	private long iLastDate = Long.MIN_VALUE;
    	/**
    	 * Rebuilt on every update from all addresses plus the contact name, all lowercased.
    	 */
    	private String iFilterValues[];
		private boolean iInitialized = false;
		private final long iContactId;
		private String iContactName;
		private Object iContactPhoto;
		
		protected ConversationListItem(MainActivity activity, EnhancedArrayAdapter adapter, long contact_id, String address, int count, long last_date) {
			super(activity, adapter);
			iContactId = contact_id;
			// The name is looked up once, from the first address; null means no name is known.
			iContactName = ContactsDataCache.getContactName(getBaseContext(), contact_id, address);
			update(address, count, last_date);
		}
		
		/**
		 * Merging a second address adds its count and keeps the later date: rows of 3 and 5
		 * messages give 8.
		 */
		public void update(String address, int count, long last_date) {
			iAddresses.add(address);
			iCount += count;
			iLastDate = Math.max(iLastDate, last_date);
			List<String> values = new ArrayList<String>();
			for (String each_address : iAddresses) values.add(each_address.toLowerCase());
			if (iContactName != null) values.add(iContactName.toLowerCase());
			iFilterValues = values.toArray(new String[values.size()]);
		}
		
		/**
		 * The photo is fetched on first display only, not while the loader builds the list.
		 */
		private void initialize() {
			if (! iInitialized) {
				iContactPhoto = ContactsDataCache.getContactPhoto(getBaseContext(), iContactId, iAddresses.get(0));
				iInitialized = true;
			}
		}
		
		public void initializeView(Context context, View view, int position) {
			initialize();
			super.initializeView(context, view, position);
			// The cached photo is either a bitmap or a drawable resource id; other values set no
			// image.
			if (iContactPhoto instanceof Bitmap) ((ImageView) view.findViewById(R.id.contact_photo)).setImageBitmap((Bitmap) iContactPhoto);
			else if (iContactPhoto instanceof Integer) ((ImageView) view.findViewById(R.id.contact_photo)).setImageResource((Integer) iContactPhoto);
			view.findViewById(R.id.contact_photo).setOnClickListener(this);
			((TextView) view.findViewById(R.id.name)).setText(iContactName == null ? iAddresses.get(0) : iContactName);
			((TextView) view.findViewById(R.id.messages_count)).setText(getResources().getQuantityString(R.plurals.messages_count, iCount, iCount));
			((TextView) view.findViewById(R.id.last_message_date)).setText(DateTimeUtilities.getStringDateTime(getBaseContext(), R.string.date_time, iLastDate, false));
		}
		
		@Override
    	protected String getFilter() { return ! iFiltering ? null : iFilterText; }
		
		@Override
		protected String[] getCompareableValues() { return iFilterValues; }

		public void onClick(View view) {
			// The base item's onClick() runs first; only when it returns false does the tap open
			// something.
			if (! onClick()) {
				// A photo tap opens the device contact when one is known and does nothing
				// otherwise; any other tap opens the details with all addresses.
				if ((view.getId() == R.id.contact_photo) && (iContactId >= 0)) DeviceContactsDatabaseDriver.showContactDetails(getActivity(), iContactId);
				else if (view.getId() != R.id.contact_photo) ((MainActivity) getActivity()).setCurrentFragment(new ConversationDetailsFragment(iAddresses, iContactId, iContactName, iContactPhoto));
			}
		}

		public boolean onLongClick(View view) { return onLongClick(); }
		
		public String getPhoneNumber() { return iAddresses.get(0); }
		
		public List<String> getPhoneNumbers() { return iAddresses; }
		
		public long getContactId() { return iContactId; }

    	public String toString() { return iContactName == null ? getPhoneNumber() : iContactName; }

		public int getLayout() { return R.layout.conversations_list_listitem; }
		
	}
	
	private class ConversationsListFragmentBroadcastReceiver extends EnhancedBroadcastReceiver {

		public ConversationsListFragmentBroadcastReceiver(Context context) {
			super(context);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtilities.show(this, String.format("Received event '%s'", action));
			// Only the database-changed action triggers a reload; other actions are just logged.
			if (MessageCommon.ACTION_MESSAGES_DATABASE_CHANGED.equals(action)) loadConversations();
		}

    	protected void onEnabled() {
			// Loads when nothing was loaded yet or the database changed after the last load
			// started.
			if (iLastMessagesLoadedTime == 0 || MessageCommon.getLastMessagesDatabaseChangedTime() > iLastMessagesLoadedTime) loadConversations();
    	}

		public void enable() {
			// The receiver is registered for the database-changed action alone.
			enable(new String[] { MessageCommon.ACTION_MESSAGES_DATABASE_CHANGED });
		}

    }

	private class MessagesLoaderTask extends AsyncTask<Void, Void, Void> {
		private List<EnhancedListItem> iItems = new ArrayList<EnhancedListItem>();

		@Override
		protected void onPreExecute() {
			// The progress dialog is shown on the UI thread before the background work starts.
			ProgressDialogViewer.show(getLifecycleActivity());
		}

		/**
		 * Builds the new item list off the UI thread; iItems is handed to the adapter only in
		 * onPostExecute.
		 */
		protected void doInBackground() {
			try {
				ApplicationDatabaseDriver driver = new ApplicationDatabaseDriver(getBaseContext());
				ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase database = driver.open(false);
				if (database != null) {
					try {
						Cursor cursor = driver.Messages.Conversations.get(database);
						if (cursor != null) {
							try {
								List<ConversationListItem> list = new ArrayList<ConversationListItem>();
								// On an empty cursor moveToFirst leaves it after the last row, so
								// the loop does not run.
								cursor.moveToFirst();
								while (! cursor.isAfterLast()) {
									// Rows whose total count is zero are left out of the list.
									if (cursor.getInt(ApplicationDatabaseDriver.MESSAGE_TOTAL_COUNT_ORDER) > 0) {
										// A negative id means no device contact matches the
										// address.
										long contact_id = ContactsDataCache.getContactIdentifierByPhoneNumber(getBaseContext(), cursor.getString(ApplicationDatabaseDriver.MESSAGE_CONVERSATION_ADDRESS_ORDER));
										// Addresses that belong to the same known contact are merged into one item
										boolean found = false;
										// Rows without a contact are never merged; each gets its
										// own item.
										if (contact_id >= 0) {
											for (ConversationListItem item : list) {
												if (contact_id == item.getContactId()) {
													// The row's date is the later of its received and
													// sent dates.
													item.update(cursor.getString(ApplicationDatabaseDriver.MESSAGE_CONVERSATION_ADDRESS_ORDER), cursor.getInt(ApplicationDatabaseDriver.MESSAGE_TOTAL_COUNT_ORDER), Math.max(cursor.getLong(ApplicationDatabaseDriver.MESSAGE_LAST_DATE_ORDER), cursor.getLong(ApplicationDatabaseDriver.MESSAGE_LAST_DATE_SENT_ORDER)));
													found = true;
													break;
												}
											}
										}
										if (! found) list.add(new ConversationListItem((MainActivity) getLifecycleActivity(), getAdapter(), contact_id, cursor.getString(ApplicationDatabaseDriver.MESSAGE_CONVERSATION_ADDRESS_ORDER), cursor.getInt(ApplicationDatabaseDriver.MESSAGE_TOTAL_COUNT_ORDER), Math.max(cursor.getLong(ApplicationDatabaseDriver.MESSAGE_LAST_DATE_ORDER), cursor.getLong(ApplicationDatabaseDriver.MESSAGE_LAST_DATE_SENT_ORDER))));
									}
									cursor.moveToNext();
								}
								IndexListItem current_index = null;
								// Sorting ignores case, with the same key that similar uses to
								// group rows.
								Collections.sort(list, new ConversationListItemsComparator());
								for (ConversationListItem item : list) {
									// Sorted "+1555", "alice", "bart", "Bob" give headers '#', 'a'
									// and 'b', with "Bob" joining the 'b' group.
									if ((current_index == null) || ! current_index.similar(item)) {
										current_index = new IndexListItem(getAdapter(), item.toString());
										iItems.add(current_index);
									}
									current_index.addConversation(iItems, item);
								}
							} catch (Exception e) {
								// Errors are logged rather than thrown; the list built so far
								// stays in iItems, and the cursor and database are closed in the
								// finally blocks.
								LogUtilities.show(this, e);
							} finally {
								cursor.close();
							}
						}
					} catch (Exception e) {
						LogUtilities.show(this, e);
					} finally {
						driver.close(database);
					}
				}
			} catch (Exception e) {
				LogUtilities.show(this, e);
			}
		}

		protected Void doInBackground(Void... parameters) {
			long start_time = System.currentTimeMillis();
			// The varargs override only times and logs the body above.
			doInBackground();
			LogUtilities.show(this, String.format("Task ended in %d ms", System.currentTimeMillis() - start_time));
			return null;
		}

		/**
		 * Shared by both ends of the task, so the dialog is hidden and the base class learns the
		 * load ended even when cancelled.
		 */
		private void onEnded() {
			ProgressDialogViewer.hide(getLifecycleActivity());
			onDataLoaderTaskEnded(this);
		}

		protected void onPostExecute(Void result) {
			// The adapter is touched only while the fragment is attached; onEnded runs either way.
			if (isAdded()) {
				getAdapter().setNotifyOnChange(false);
				getAdapter().reload(iItems);
				// The count includes header items, so 40 rows in 12 groups make 52 items and turn
				// sections on.
				getAdapter().setShowSections(iItems.size() > MIN_LISTVIEW_ELEMENTS_NEEDED_TO_USE_FASTSCROLL);
				getAdapter().notifyDataSetChanged();
				getListView().setFastScrollEnabled(iItems.size() > MIN_LISTVIEW_ELEMENTS_NEEDED_TO_USE_FASTSCROLL);
				getListView().setFastScrollAlwaysVisible(iItems.size() > MIN_LISTVIEW_ELEMENTS_NEEDED_TO_USE_FASTSCROLL);
				// The empty view is attached here, once a load's results are in the adapter.
				getListView().setEmptyView(iListViewEmptyView);
			}
			onEnded();
		}

		protected void onCancelled(Void result) {
			onEnded();
		}
		
		private class ConversationListItemsComparator implements Comparator<ConversationListItem> {
			public int compare(ConversationListItem objectA, ConversationListItem objectB) {
				return objectA.toString().compareToIgnoreCase(objectB.toString());
			}
		}
	}
	
	private class DeleteMessagesFromDatabaseTask extends DeleteMessagesFromDatabaseAsyncTask {

		public DeleteMessagesFromDatabaseTask(Activity activity, List<Conversation> items, boolean also_delete_from_device_messages_database) {
			super(activity, items, also_delete_from_device_messages_database);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Each bulk task shows the progress dialog for its whole run.
			ProgressDialogViewer.show(getActivity());
		}
		
		@Override
		protected void onPostExecute() {
			super.onPostExecute();
			ProgressDialogViewer.hide(getActivity());
			// Hands the default SMS role back through the setter once the task is done.
			iDefaultSmsAppSetter.restorePrevious();
			// The selection is cleared only while attached, and before onBulkTaskEnded may start a
			// reload.
			if (isAdded()) getAdapter().cancelSelection();
			onBulkTaskEnded(this);
		}

	}

	private class ExportConversationsToDeviceDatabaseTask extends ExportConversationsToDeviceDatabaseAsyncTask {
		
		public ExportConversationsToDeviceDatabaseTask(Activity activity, List<Conversation> items) {
			super(activity, items);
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
			iDefaultSmsAppSetter.restorePrevious();
			if (isAdded()) getAdapter().cancelSelection();
			onBulkTaskEnded(this);
		}

	}
	
	private class ExportConversationsToExcelTask extends ExportMessagesToExcelAsyncTask {
		private final boolean iAlsoDeleteFromDatabase;

		public ExportConversationsToExcelTask(Activity activity, List<Conversation> items, boolean also_delete_from_database, boolean also_delete_from_device_messages_database) {
			// The file is created from the workbook name and the .xls extension when the task is
			// constructed.
			super(activity, Main.getInstance().createFile(null, getString(R.string.messages_workbook_filename), EXCEL_FILE_EXTENSION, true), items, also_delete_from_database, also_delete_from_device_messages_database);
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
			iDefaultSmsAppSetter.restorePrevious();
			if (isAdded()) {
				// When rows were deleted from the database the list is reloaded; otherwise only
				// the selection is cleared.
				if (iAlsoDeleteFromDatabase) loadConversations();
				else getAdapter().cancelSelection();
			}
			onBulkTaskEnded(this);
		}

	}
    
}
