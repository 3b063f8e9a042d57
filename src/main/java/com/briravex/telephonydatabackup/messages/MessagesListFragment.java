/*
 * Shows the app's stored text messages as a list grouped under day headers. A background loader
 * reads up to a growing limit of rows from the application database, and same-address messages
 * within a day can be merged into one row. The user can filter rows through the search view, or
 * select rows to call, send a message, delete, or export to the device or to an Excel file.
 * Operations that touch the device message store first ask the DefaultSmsAppSetter to make this
 * app the default and resume from onActivityResult when that needs a round trip. A broadcast
 * receiver reloads the list when the messages database changes, but reloads are refused while bulk
 * tasks run and retried when the last one ends.
 */
package com.briravex.telephonydatabackup.messages;

import android.app.Activity;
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
import java.util.List;

public class MessagesListFragment extends MainActivityFragment implements CompoundButton.OnCheckedChangeListener, MainActivity.OnBackPressed, View.OnClickListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener, MessageCommon.OnMessagesOperationConfirmed, AbsListView.OnScrollListener {
	/**
	 * Rows fetched per load and the step added by each tap on the show-more row: the first load
	 * asks for 250 messages, and after two taps the limit is 750.
	 */
	private static final int MESSAGES_BLOCK_SIZE = 250;
	/**
	 * The threshold counts every adapter item, including day headers and the show-more row, so 40
	 * messages spread over 15 days (55 items) already turn sections and fast scroll on.
	 */
	private static final int MIN_LISTVIEW_ELEMENTS_NEEDED_TO_USE_FASTSCROLL = 50;

	private static final String EXCEL_FILE_EXTENSION = ".xls";
	
	/**
	 * These tags are stored in the DefaultSmsAppSetter so onActivityResult can tell which pending
	 * operation to resume; they must stay distinct.
	 */
	private static final int DELETE_MESSAGES_OPERATION = 1;
	private static final int EXPORT_MESSAGES_TO_DEVICE_OPERATION = 2;
	private static final int EXPORT_MESSAGES_TO_EXCEL_OPERATION = 3;

	private MessagesListFragmentBroadcastReceiver iReceiver;
	/**
	 * Start time of the most recent load; 0 means nothing has been loaded yet. It is compared with
	 * MessageCommon.getLastMessagesDatabaseChangedTime to decide whether the list is stale.
	 */
	private long iLastMessagesLoadedTime = 0;
	/**
	 * Only grows, by MESSAGES_BLOCK_SIZE per show-more tap, and is read by the loader as the row
	 * limit.
	 */
	private int iMaxDisplayedMessages = MESSAGES_BLOCK_SIZE;
	/**
	 * Set by the search icon click and cleared by onClose; the day headers, the message rows and
	 * the show-more row all read it to decide visibility and enabled state.
	 */
	private boolean iFiltering = false;
	/**
	 * Lowercased query while filtering, null after onClose.
	 */
	private String iFilterText;
	private View iListViewEmptyView;
	private DefaultSmsAppSetter iDefaultSmsAppSetter;
	
	@Override
	public void onCreate(Bundle saved_instance_state) {
		super.onCreate(saved_instance_state);
		// The receiver is created once here, but it is only enabled between onResume and onPause.
		iReceiver = new MessagesListFragmentBroadcastReceiver(getBaseContext());
		iDefaultSmsAppSetter = new DefaultSmsAppSetter(getLifecycleActivity());
		setTitle(R.string.messages);
		// One layout per row type (day header, message row, show-more row); the last argument is
		// the header layout again.
		setAdapter(new EnhancedArrayAdapter(getBaseContext(), new int[] { R.layout.simple_text_with_chevron_listitem, R.layout.messages_list_listitem, R.layout.show_more_entries }, R.layout.simple_text_with_chevron_listitem));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Change broadcasts are handled only while resumed; the receiver's onEnabled time check
		// covers changes made while the fragment was paused.
		iReceiver.enable();
	}
	
	@Override
	public void onPause() {
		// Disabled before super.onPause, mirroring the order in onResume.
		iReceiver.disable();
		super.onPause();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved_instance_state) {
		View view = inflater.inflate(R.layout.messages_list_fragment, container, false);
		// The adapter created in onCreate is attached to the new list view, so the items survive a
		// view re-creation.
		setListView((ListView) view.findViewById(R.id.list));
		getListView().setAdapter(getAdapter());
		iListViewEmptyView = view.findViewById(R.id.no_messages);
		((ListView) view.findViewById(R.id.list)).setOnScrollListener(this);
		// The same preference key is written by onCheckedChanged; the switch text and colour set
		// below must match what that method sets.
		boolean value = ApplicationPreferences.getBoolean("backup-text-messages", ApplicationPreferences.BACKUP_TEXT_MESSAGES_DEFAULT);
		((Switch) view.findViewById(R.id.checkbox)).setOnCheckedChangeListener(this);
		((Switch) view.findViewById(R.id.checkbox)).setChecked(value);
		((Switch) view.findViewById(R.id.checkbox)).setText(value ? R.string.backup_messages_enabled : R.string.backup_messages_disabled);
		((Switch) view.findViewById(R.id.checkbox)).setBackgroundColor(ColorUtilities.getColorFromResource(getLifecycleActivity(), value ? R.color.primary : R.color.red));
		// The shortcut button opens the messages app through onClick; the activity is told about
		// it so it can manage the button, and onDestroyView unregisters it.
		view.findViewById(R.id.shortcut).setOnClickListener(this);
		((MainActivity) getLifecycleActivity()).registerShortcutButton(this, R.id.shortcut);
		return view;
	}
	
	@Override
	public void onDestroyView() {
		((MainActivity) getLifecycleActivity()).unregisterShortcutButton(this);
		super.onDestroyView();
	}
	
	/**
	 * Scroll state is forwarded to the activity; onScroll below needs no work.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scroll_state) {
		((MainActivity) getLifecycleActivity()).onScrollStateChanged(this, view, scroll_state);
	}
	
	@Override
	public void onScroll(AbsListView view, int first_visible_item, int visible_item_count, int total_item_count) {
	}
	
	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		// The preference is written at once, so the next backup sees the new value without further
		// saving.
		ApplicationPreferences.putBoolean("backup-text-messages", checked);
		button.setText(checked ? R.string.backup_messages_enabled : R.string.backup_messages_disabled);
		button.setBackgroundColor(ColorUtilities.getColorFromResource(getLifecycleActivity(), checked ? R.color.primary : R.color.red));
	}
	
	@Override
	public synchronized void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// While selecting, the first selected row decides whether the call item can appear.
		boolean is_selecting = getAdapter().isSelecting();
		EnhancedListItem selected_item = is_selecting ? getAdapter().getSelection().get(0) : null;
		inflater.inflate(R.menu.messages_list_menu, menu);
		// Search is offered only outside selection mode and only when the list has items.
		menu.findItem(R.id.search).setVisible(! is_selecting && ! getAdapter().getAllItems().isEmpty());
		menu.findItem(R.id.send_message).setVisible(is_selecting && (getAdapter().getSelection().size() == 1));
		// A call needs exactly one selected message row with a non-empty address; a selected day
		// header hides the item.
		menu.findItem(R.id.make_phone_call).setVisible(is_selecting && (getAdapter().getSelection().size() == 1) && (selected_item instanceof MessageListItem) && (! ((MessageListItem) selected_item).getConversation().address.isEmpty()));
		menu.findItem(R.id.export_to_device).setVisible(is_selecting);
		menu.findItem(R.id.export_to_excel).setVisible(is_selecting);
		menu.findItem(R.id.delete).setVisible(is_selecting);
		menu.findItem(R.id.select_all).setVisible(is_selecting);
		menu.findItem(R.id.cancel_selection).setVisible(is_selecting);
		// Listeners are rewired each time the menu is rebuilt, and setIconified(! iFiltering)
		// keeps the search view expanded across the invalidateOptionsMenu calls made while
		// filtering.
		if (menu.findItem(R.id.search).isVisible()) {
			SearchView action_view = (SearchView) menu.findItem(R.id.search).getActionView();
			action_view.setIconified(! iFiltering);
			action_view.setOnQueryTextListener(this);
			action_view.setOnSearchClickListener(this);
			action_view.setOnCloseListener(this);
		}
	}

	@Override
    protected synchronized void onMakeCallSelected() {
        // Acts only on a single selected message row; anything else is ignored.
        List<EnhancedListItem> selected_items = getAdapter().getSelection();
        if (selected_items.size() == 1) {
            EnhancedListItem first_selected_item = selected_items.get(0);
            if (first_selected_item instanceof MessageListItem) {
                CallLogCommon.makeCall(getLifecycleActivity(), ((MessageListItem) first_selected_item).getConversation().address);
            }
        }
    }

	@Override
    protected synchronized void onSendMessageSelected() {
        List<EnhancedListItem> selected_items = getAdapter().getSelection();
        if (selected_items.size() == 1) {
            EnhancedListItem first_selected_item = selected_items.get(0);
            if (first_selected_item instanceof MessageListItem) {
                MessageCommon.sendMessage((MainActivity) getLifecycleActivity(), ((MessageListItem) first_selected_item).getConversation().address, ((MessageListItem) first_selected_item).iContactId, ((MessageListItem) first_selected_item).iContactName, ((MessageListItem) first_selected_item).iContactPhoto);
            }
        }
    }

	@Override
	public synchronized boolean onOptionsItemSelected(MenuItem item) {
		// The dialogs receive a count of messages, not rows: two selected rows holding 3 and 2
		// messages give 5. Each dialog calls back into one of the confirmed methods below.
		if ((item.getItemId() == R.id.delete) || (item.getItemId() == R.id.export_to_device) || (item.getItemId() == R.id.export_to_excel)) {
			int messages_count = 0;
        	for (EnhancedListItem selected_item : getAdapter().getSelection())
        			if (selected_item instanceof MessageListItem) messages_count += ((MessageListItem) selected_item).getConversation().size();
        	if (item.getItemId() == R.id.delete) MessageCommon.onMessagesDeleteSelected(getLifecycleActivity(), messages_count, this);
        	else if (item.getItemId() == R.id.export_to_device) MessageCommon.onMessagesExportToDeviceSelected(getLifecycleActivity(), messages_count, this);
        	else if (item.getItemId() == R.id.export_to_excel) MessageCommon.onMessagesExportToExcelSelected(getLifecycleActivity(), messages_count, this);
		}else super.onOptionsItemSelected(item);
		// Every item is reported as handled, including those passed on to the superclass.
		return true;
	}
	
	@Override
	public synchronized void onClick(View view) {
		// Starting a search expands every day so that collapsed rows can match. Change
		// notification is switched off so the loop causes a single refresh.
		if (view.getId() == R.id.search) {
			iFiltering = true;
			getAdapter().setNotifyOnChange(false);
			for (EnhancedListItem item : getAdapter().getItems())
				if (item instanceof DayListItem) ((DayListItem) item).onFilteringStarting();
			getAdapter().notifyDataSetChanged();
			// Rebuilding the menu keeps the search view expanded and hides selection items.
			getLifecycleActivity().invalidateOptionsMenu();
		}else if (view.getId() == R.id.shortcut) MessageCommon.openMessagesApp(getLifecycleActivity());
	}
	
	@Override
    public synchronized boolean onClose() {
		// The text goes with the filter, so a new search starts from the whole list
		iFiltering = false;
		iFilterText = null;
		// Batched the same way as in onClick. DayListItem.onFilteringEnding does nothing, so the
		// days expanded by the search stay expanded afterwards.
		getAdapter().setNotifyOnChange(false);
		for (EnhancedListItem item : getAdapter().getItems())
			if (item instanceof DayListItem) ((DayListItem) item).onFilteringEnding();
		getAdapter().notifyDataSetChanged();
		getLifecycleActivity().invalidateOptionsMenu();
	    return true;
    }

	@Override
    public boolean onQueryTextSubmit(String query) {
	    // Submitting adds nothing, because the filter is already applied on each keystroke in
	    // onQueryTextChange.
	    return true;
    }

	@Override
    public boolean onQueryTextChange(String query) {
		// Text changes count only after the search icon has started filtering. The lowercase text
		// is what MessageListItem.getFilter returns, and the refresh lets the adapter re-evaluate
		// visibility.
		if (iFiltering) {
			iFilterText = iFiltering ? query.toLowerCase() : null;
			getAdapter().notifyDataSetChanged();
		}
	    return true;
    }

	@Override
    public boolean onBackPressed() {
		// Back first closes the filter, then cancels a selection, and only otherwise returns false
		// so the activity handles it.
		if (iFiltering) {
			onClose();
    	    return true;
		}else if (getAdapter().isSelecting()) {
    	    cancelSelection();
    	    return true;
		}else return false;
    }

	/**
	 * The conversation-level callbacks of the confirmation interface have empty bodies here; only
	 * the message-level ones act.
	 */
	@Override
    public void onMessageConversationsDeleteConfirmed(boolean also_delete_from_device_messages_database) {
    }

	@Override
    public void onMessagesDeleteConfirmed(boolean also_delete_from_device_messages_database) {
		// Deleting only from the app database runs at once. Also deleting from the device store
		// needs the default SMS role first: it runs now if setMe returns true, otherwise
		// onActivityResult resumes it.
		if (! also_delete_from_device_messages_database) onMessagesDeleteReallyConfirmed(false);
		else if (iDefaultSmsAppSetter.setMe(DELETE_MESSAGES_OPERATION)) onMessagesDeleteReallyConfirmed(true);
    }

	/**
	 * Gathers the conversations of the selected message rows at the moment the task starts; the
	 * task's onPostExecute clears the selection.
	 */
	private synchronized void onMessagesDeleteReallyConfirmed(boolean also_delete_from_device_messages_database) {
		List<Conversation> conversations = new ArrayList<Conversation>();
		for (EnhancedListItem item : getAdapter().getSelection()) {
			if (item instanceof MessageListItem) conversations.add(((MessageListItem) item).getConversation());
		}
		onBulkTaskStarted(new DeleteMessagesFromDatabaseTask(getLifecycleActivity(), conversations, also_delete_from_device_messages_database));
    }

	@Override
    public void onMessageConversationsExportToDeviceConfirmed() {
    }

	@Override
    public void onMessagesExportToDeviceConfirmed() {
		// Export to the device always writes to the device store, so it always goes through the
		// default SMS app setter.
		if (iDefaultSmsAppSetter.setMe(EXPORT_MESSAGES_TO_DEVICE_OPERATION)) onMessagesExportToDeviceReallyConfirmed();
    }

	private synchronized void onMessagesExportToDeviceReallyConfirmed() {
		List<Conversation> conversations = new ArrayList<Conversation>();
		for (EnhancedListItem item : getAdapter().getSelection()) {
			if (item instanceof MessageListItem) conversations.add(((MessageListItem) item).getConversation());
		}
		onBulkTaskStarted(new ExportMessagesToDeviceDatabaseTask(getLifecycleActivity(), conversations));
    }

	@Override
    public void onMessageConversationsExportToExcelConfirmed(boolean also_delete_from_database, boolean also_delete_from_device_messages_database) {
    }

	@Override
    public void onMessagesExportToExcelConfirmed(boolean also_delete_from_database, boolean also_delete_from_device_messages_database) {
		// Deleting from the device store implies deleting from the app database too: a request of
		// (false, true) runs as (true, true).
		if (also_delete_from_device_messages_database) {
			if (iDefaultSmsAppSetter.setMe(EXPORT_MESSAGES_TO_EXCEL_OPERATION)) onMessagesExportToExcelReallyConfirmed(true, true);
		}else onMessagesExportToExcelReallyConfirmed(also_delete_from_database, false);
    }

	/**
	 * Builds the same conversation list as the other operations and starts the Excel task with the
	 * flags already resolved by the caller.
	 */
	public void onMessagesExportToExcelReallyConfirmed(boolean also_delete_from_database, boolean also_delete_from_device_messages_database) {
		List<Conversation> conversations = new ArrayList<Conversation>();
		for (EnhancedListItem item : getAdapter().getSelection()) {
			if (item instanceof MessageListItem) conversations.add(((MessageListItem) item).getConversation());
		}
		onBulkTaskStarted(new ExportMessagesToExcelTask(getLifecycleActivity(), conversations, also_delete_from_database, also_delete_from_device_messages_database));
    }
	
	@Override
    public void onActivityResult(int request_code, int result_code, Intent data) {
    	// Once the setter reports success, the tag saved by setMe chooses which operation to
    	// resume. The Excel case always resumes with both deletions on, because only that path
    	// needs the switch.
    	if (iDefaultSmsAppSetter.onActivityResult(request_code, result_code, data)) {
    		if (iDefaultSmsAppSetter.getTag() == DELETE_MESSAGES_OPERATION) onMessagesDeleteReallyConfirmed(true);
    		else if (iDefaultSmsAppSetter.getTag() == EXPORT_MESSAGES_TO_DEVICE_OPERATION) onMessagesExportToDeviceReallyConfirmed();
    		else if (iDefaultSmsAppSetter.getTag() == EXPORT_MESSAGES_TO_EXCEL_OPERATION) onMessagesExportToExcelReallyConfirmed(true, true);
    	}
    }
	
	@SuppressWarnings("rawtypes")
    @Override
	protected synchronized void onBulkTaskEnded(AsyncTask task) {
    	super.onBulkTaskEnded(task);
    	// loadMessages refuses to run while bulk tasks are active. This check reloads once the
    	// last task ends, but only if the database changed after the last load began.
    	if (! areBulkTasksRunning()) {
    		if (MessageCommon.getLastMessagesDatabaseChangedTime() > iLastMessagesLoadedTime) loadMessages();
    	}
    }
	
	/**
	 * Day header row. It owns the message rows created under it and toggles their visibility when
	 * tapped, outside filtering and selection.
	 */
	private class DayListItem extends EnhancedListItem implements View.OnClickListener {
		private final long iTime;
		/**
		 * True while the day's rows are expanded; the chevron icon follows it.
		 */
		private boolean iChildsVisible;
		private List<MessageListItem> iItems;

		protected DayListItem(EnhancedArrayAdapter adapter, Cursor message) {
			super(adapter);
			iItems = new ArrayList<MessageListItem>();
			// The header date is taken from the first cursor row that opened this day.
			iTime = message.getLong(ApplicationDatabaseDriver.MESSAGE_DATE_ORDER);
			iChildsVisible = true;
		}
		
		private String getDate() {
			// Whole days from the message to now: 0 gives "today", 1 gives "yesterday", 5 gives
			// the date followed by a days-ago text for 5.
			int distance = DateTimeUtilities.getDays(iTime, System.currentTimeMillis());
			if (distance == 0) return getString(R.string.date_and_distance, DateTimeUtilities.getStringDate(getBaseContext(), iTime), getString(R.string.today));
			else if (distance == 1) return getString(R.string.date_and_distance, DateTimeUtilities.getStringDate(getBaseContext(), iTime), getString(R.string.yesterday));
			else return getString(R.string.date_and_distance, DateTimeUtilities.getStringDate(getBaseContext(), iTime), getString(R.string.days_ago, distance));
        }
		
		@Override
		public void initializeView(Context context, View view, int position) {
	        super.initializeView(context, view, position);
			((TextView) view.findViewById(R.id.text)).setText(getDate());
			((ImageView) view.findViewById(R.id.chevron)).setImageResource(iChildsVisible ? R.drawable.ic_chevron_down : R.drawable.ic_chevron_up);
			((ImageView) view.findViewById(R.id.chevron)).setVisibility((! iFiltering && ! getAdapter().isSelecting()) ? View.VISIBLE : View.GONE);
			view.setOnClickListener(this);
		}
		
		public void onFilteringStarting() {
			// Forces every row of the day visible so the filter can reach rows that were
			// collapsed.
			iChildsVisible = true;
			for (EnhancedListItem item : iItems) item.setVisible(true);
		}
		
		public void onFilteringEnding() {
		}
		
		@Override
		public int getLayout() {
			return R.layout.simple_text_with_chevron_listitem;
		}
		
		@Override
		public boolean isVisible() {
			// While filtering, a header stays only if at least one of its rows is still visible,
			// so days without matches disappear.
			if (iFiltering) {
				for (EnhancedListItem item : iItems) {
					if (item.isVisible()) return true;
				}
				return false;
			}else return true;
		}
		
		@Override
		public boolean isEnabled() {
			return (! iFiltering && ! getAdapter().isSelecting());
		}
		
		@Override
        public void onClick(View view) {
			// Toggling is blocked during filtering and selection, because the filter and selection
			// use row visibility themselves.
			if (! iFiltering && ! getAdapter().isSelecting()) {
	            getAdapter().setNotifyOnChange(false);
	            iChildsVisible = ! iChildsVisible;
	            for (MessageListItem item : iItems) item.setVisible(iChildsVisible);
	            getAdapter().notifyDataSetChanged();
			}
        }
		
		/**
		 * Same-day test against a cursor row. The loader opens a new header whenever this fails
		 * for the next row.
		 */
		public boolean equals(Cursor message) {
			int distance = DateTimeUtilities.getDays(iTime, message.getLong(ApplicationDatabaseDriver.MESSAGE_DATE_ORDER));
			return (distance == 0);
		}
		
		/**
		 * Creates a new row, recorded both in this day and in the loader's flat item list so the
		 * adapter sees it right after its header.
		 */
		private void addMessage(List<EnhancedListItem> items, Cursor message) {
			MessageListItem item = new MessageListItem((MainActivity) MessagesListFragment.this.getLifecycleActivity(), getAdapter(), message);
			iItems.add(item);
			items.add(item);
		}
		
		/**
		 * With combining on, a message joins the day's last row only if that row has the same
		 * address: A, A, B, A gives rows A(2), B, A(1).
		 */
		public void addMessage(List<EnhancedListItem> items, Cursor message, boolean allow_combine) {
			MessageListItem last_item = iItems.isEmpty() ? null : iItems.get(iItems.size() - 1);
			if (last_item == null || (! allow_combine) || (! last_item.similar(message))) addMessage(items, message);
			else last_item.addMessage(message);
		}
		
        @Override
        public String toString() {
        	// Shorter label than getDate: today, yesterday, or just the date, without a days-ago
        	// part.
        	int distance = DateTimeUtilities.getDays(iTime, System.currentTimeMillis());
        	if (distance == 0) return getString(R.string.today);
        	else if (distance == 1) return getString(R.string.yesterday);
        	else return DateTimeUtilities.getStringDate(getBaseContext(), iTime);
        }
	}
	
	/**
	 * List row for one or more messages from one address. It supplies the values used for
	 * filtering and opens the conversation details on tap.
	 */
	private class MessageListItem extends SelecteableEnhancedListItem {
		private boolean iInitialized = false;
		/**
		 * Kept as Object because the contact cache result may be a Bitmap or a drawable resource
		 * id; initializeView handles both.
		 */
		private Object iContactPhoto;
		private Conversation iConversation;
		private final String iContactName;
		/**
		 * Negative when no contact matches; onClick opens contact details only for values of 0 or
		 * more.
		 */
		private final long iContactId;
		/**
		 * Lowercased address and, when a contact is found, the lowercased contact name; the row
		 * matches a filter on either.
		 */
		private final String[] iFilterValues;
		
		protected MessageListItem(MainActivity activity, EnhancedArrayAdapter adapter, Cursor message) {
			super(activity, adapter);
			iConversation = new Conversation(message.getString(ApplicationDatabaseDriver.MESSAGE_ADDRESS_ORDER));
			// Contact id and name are looked up when the row is built on the loader's background
			// thread; the photo is deferred to initialize.
			iContactId = ContactsDataCache.getContactIdentifierByPhoneNumber(getBaseContext(), iConversation.address);
			iContactName = ContactsDataCache.getContactName(getBaseContext(), iContactId, iConversation.address);
			iFilterValues = (iContactName == null) ? new String[] { iConversation.address.toLowerCase() } : new String[] { iConversation.address.toLowerCase(), iContactName.toLowerCase() };
			addMessage(message);
		}
		
		/**
		 * The photo is fetched on the first display only, then reused for later bindings and for
		 * the details screen.
		 */
		private void initialize() {
			if (! iInitialized) {
				iContactPhoto = ContactsDataCache.getContactPhoto(getBaseContext(), iContactId, iConversation.address);
				iInitialized = true;
			}
		}
		
		public void addMessage(Cursor message) {
			iConversation.add(
				message.getLong(ApplicationDatabaseDriver.MESSAGE_ID_ORDER),
				message.getInt(ApplicationDatabaseDriver.MESSAGE_TYPE_ORDER),
				message.getLong(ApplicationDatabaseDriver.MESSAGE_DATE_ORDER),
				message.getLong(ApplicationDatabaseDriver.MESSAGE_DATE_SENT_ORDER),
				message.getString(ApplicationDatabaseDriver.MESSAGE_SUBJECT_ORDER),
				message.getString(ApplicationDatabaseDriver.MESSAGE_BODY_ORDER));
		}
		
		public boolean similar(Cursor message) {
			return (iConversation.address.equals(message.getString(ApplicationDatabaseDriver.MESSAGE_ADDRESS_ORDER)));
		}
		
		@Override
		public void initializeView(Context context, View view, int position) {
			initialize();
	        super.initializeView(context, view, position);
			if (iContactPhoto instanceof Bitmap) ((ImageView) view.findViewById(R.id.contact_photo)).setImageBitmap((Bitmap) iContactPhoto);
	        else if (iContactPhoto instanceof Integer) ((ImageView) view.findViewById(R.id.contact_photo)).setImageResource((Integer) iContactPhoto);
			view.findViewById(R.id.contact_photo).setOnClickListener(this);
			((TextView) view.findViewById(R.id.address)).setText((iContactName == null) ? iConversation.address : iContactName);
			((ImageView) view.findViewById(R.id.message_type_0)).setImageResource(iConversation.get(0).getTypeIcon());
			if (iConversation.size() > 1) ((ImageView) view.findViewById(R.id.message_type_1)).setImageResource(iConversation.get(1).getTypeIcon());
			view.findViewById(R.id.message_type_1).setVisibility((iConversation.size() > 1) ? View.VISIBLE : View.GONE);
			if (iConversation.size() > 2) ((ImageView) view.findViewById(R.id.message_type_2)).setImageResource(iConversation.get(2).getTypeIcon());
			view.findViewById(R.id.message_type_2).setVisibility((iConversation.size() > 2) ? View.VISIBLE : View.GONE);
			((TextView) view.findViewById(R.id.messages_count)).setText(getString(R.string.calls_count, iConversation.size()));
			view.findViewById(R.id.messages_count).setVisibility((iConversation.size() > 3) ? View.VISIBLE : View.GONE);
			((TextView) view.findViewById(R.id.time)).setText(DateTimeUtilities.getStringTime(getBaseContext(), iConversation.last().date, false));
		}
		
		public Conversation getConversation() {
			return iConversation;
		}
		
		@Override
		protected String getFilter() { 
			return iFiltering ? iFilterText : null;
		}
		
		@Override
		protected String[] getCompareableValues() {
			return iFilterValues;
		}
		
		@Override
		public void onClick(View view) {
			// The base onClick() handles taps during selection. When it does not consume the tap,
			// the photo opens the contact (when one exists) and any other tap opens the
			// conversation details.
			if (! onClick()) {
				if (view.getId() == R.id.contact_photo && iContactId >= 0) DeviceContactsDatabaseDriver.showContactDetails(getActivity(), iContactId);
				else if (view.getId() != R.id.contact_photo) ((MainActivity) getActivity()).setCurrentFragment(new ConversationDetailsFragment(iConversation.address, iContactId, iContactName, iContactPhoto));
			}
		}

		@Override
		public boolean onLongClick(View view) {
			// Long clicks go to the base class, which handles selection.
			return onLongClick();
		}
		
		@Override
		public int getLayout() {
			return R.layout.messages_list_listitem;
		}
	}
	
	/**
	 * Builds the complete item list off the UI thread and swaps it into the adapter in
	 * onPostExecute, so the adapter is never changed from the background.
	 */
	private class MessagesLoaderTask extends AsyncTask<Void, Void, Void> {
		private List<EnhancedListItem> iItems;
		
		@Override
		protected void onPreExecute() {
			// The list and the progress dialog are set up on the UI thread before the background
			// work starts.
			iItems = new ArrayList<EnhancedListItem>();
			ProgressDialogViewer.show(getLifecycleActivity());
		}
		
		/**
		 * Each failure is logged and the database and cursor are closed in finally blocks; rows
		 * added before a failure are still shown.
		 */
		protected void doInBackground() {
			try {
				ApplicationDatabaseDriver driver = new ApplicationDatabaseDriver(getBaseContext());
				ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase db = driver.open(false);
				if (db != null) {
					try {
						// Non-deleted rows are counted to decide whether the show-more row is
						// needed.
						int total_rows = driver.Messages.count(db, String.format("%s=?", ApplicationDatabaseDriver.MESSAGE_DELETED), new String[] { Integer.toString(0) });
						Cursor messages = driver.Messages.get(db, iMaxDisplayedMessages);
						if (messages != null) {
							try {
								boolean combine = ApplicationPreferences.getBoolean("group-similar-messages", ApplicationPreferences.GROUP_SIMILAR_MESSAGES_DEFAULT);
								DayListItem day = null;
								for (messages.moveToFirst(); ! messages.isAfterLast(); messages.moveToNext()) {
									// A new header is created for the first row and whenever the
									// day changes; the header goes into the list before its rows.
									if (day == null || ! day.equals(messages)) iItems.add((day = new DayListItem(getAdapter(), messages)));
									day.addMessage(iItems, messages, combine);
								}
								// Show-more is appended when the database holds more than was
								// read: 600 rows with a limit of 250 add it, and a limit of 750
								// does not.
								if (total_rows > messages.getCount() && ! iItems.isEmpty()) iItems.add(new ShowMoreEntriesListItem(getAdapter()));
							}catch (Exception e) { LogUtilities.show(this, e); } finally { messages.close(); }
						}
					}catch (Exception e) { LogUtilities.show(this, e); }
					finally { driver.close(db); }
				}
			}catch (Exception e) { LogUtilities.show(this, e); }
		}
		
		@Override
		protected Void doInBackground(Void... parameters) {
			// Times the load for the log.
			long time = System.currentTimeMillis();
			doInBackground();
			LogUtilities.show(this, String.format("Task ended in %d ms", System.currentTimeMillis() - time));
			return null;
		}
		
		private void onEnded() {
			ProgressDialogViewer.hide(getLifecycleActivity());
			onDataLoaderTaskEnded(this);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// When the fragment is detached the built items are dropped, but onEnded still hides
			// the progress dialog and reports the loader as finished.
			if (isAdded()) {
				getAdapter().setNotifyOnChange(false);
				getAdapter().reload(iItems);
				// Sections, fast scroll and its always-visible flag share one threshold, so they
				// switch together.
				getAdapter().setShowSections(iItems.size() > MIN_LISTVIEW_ELEMENTS_NEEDED_TO_USE_FASTSCROLL);
				getAdapter().notifyDataSetChanged();
				getListView().setFastScrollEnabled(iItems.size() > MIN_LISTVIEW_ELEMENTS_NEEDED_TO_USE_FASTSCROLL);
				getListView().setFastScrollAlwaysVisible(iItems.size() > MIN_LISTVIEW_ELEMENTS_NEEDED_TO_USE_FASTSCROLL);
				// The empty view is attached only after the first load, so the no-messages view
				// stays hidden until that load has finished.
				getListView().setEmptyView(iListViewEmptyView);
			}
			onEnded();
		}
		
		@Override
		protected void onCancelled(Void result) {
			// Cancellation still hides the progress dialog and reports the loader as finished.
			onEnded();
		}
	}
	
	/**
	 * Skipped when detached, when a bulk task runs, or when a load is already running. The start
	 * time is stored before the task starts, so a change made during the load is later than this
	 * time and triggers another reload.
	 */
	private synchronized void loadMessages() {
		if (isAdded() && ! areBulkTasksRunning() && ! isDataLoaderTaskRunning()) {
			iLastMessagesLoadedTime = System.currentTimeMillis();
			onDataLoaderTaskStarted(new MessagesLoaderTask());
		}
	}
	
	private class MessagesListFragmentBroadcastReceiver extends EnhancedBroadcastReceiver {
		
		public MessagesListFragmentBroadcastReceiver(Context context) {
			super(context);
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtilities.show(this, String.format("Received event '%s'", action));
			// Only the messages-database-changed action triggers a reload; loadMessages may still
			// refuse it.
			if (MessageCommon.ACTION_MESSAGES_DATABASE_CHANGED.equals(action)) loadMessages();
		}
		
		@Override
		protected void onEnabled() {
			// Loads when nothing has been loaded yet, or when the database changed after the last
			// load began.
			if (iLastMessagesLoadedTime == 0 || MessageCommon.getLastMessagesDatabaseChangedTime() > iLastMessagesLoadedTime) loadMessages();
		}
		
		public void enable() {
			// Listens only for the messages-database-changed action.
			enable(new String[] { MessageCommon.ACTION_MESSAGES_DATABASE_CHANGED });
		}
	}
	
	/**
	 * Trailing row that extends the load limit by one block and reloads.
	 */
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
			// Hidden during selection, and while a non-empty filter text is active; an opened
			// search with empty text still shows it.
			return getAdapter().isSelecting() ? false : ! iFiltering || iFilterText == null || iFilterText.length() == 0;
		}

		@Override
		public void onClick(View view) {
			// The limit grows even if loadMessages refuses to run, so a later reload uses the
			// larger value.
			iMaxDisplayedMessages += MESSAGES_BLOCK_SIZE;
			loadMessages();
		}
		
		@Override
		public int getLayout() {
			return R.layout.show_more_entries;
		}
	}
	
	/**
	 * Each task wrapper here shows the progress dialog, restores the previous default SMS app when
	 * done, clears the selection if attached, and reports the end so a pending reload can run.
	 */
	private class ExportMessagesToDeviceDatabaseTask extends ExportConversationsToDeviceDatabaseAsyncTask {
		
		ExportMessagesToDeviceDatabaseTask(Activity activity, List<Conversation> conversations) {
			super(activity, conversations);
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
			// Restores the default SMS app that was active before setMe.
			iDefaultSmsAppSetter.restorePrevious();
			if (isAdded()) getAdapter().cancelSelection();
        	onBulkTaskEnded(this);
		}
	}
	
	private class DeleteMessagesFromDatabaseTask extends DeleteMessagesFromDatabaseAsyncTask {
		
		DeleteMessagesFromDatabaseTask(Activity activity, List<Conversation> conversations, boolean also_delete_from_device_messages_database) {
			super(activity, conversations, also_delete_from_device_messages_database);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// This task shows and hides the dialog through its own getActivity rather than the
			// fragment's activity.
			ProgressDialogViewer.show(getActivity());
		}

		@Override
		protected void onPostExecute() {
			super.onPostExecute();
			ProgressDialogViewer.hide(getActivity());
			iDefaultSmsAppSetter.restorePrevious();
			if (isAdded()) getAdapter().cancelSelection();
			onBulkTaskEnded(this);
		}
	}
	
	private class ExportMessagesToExcelTask extends ExportMessagesToExcelAsyncTask {
		private final boolean iAlsoDeleteFromDatabase;
		
		ExportMessagesToExcelTask(Activity activity, List<Conversation> conversations, boolean also_delete_from_database, boolean also_delete_from_device_messages_database) {
			// The workbook file is created on the calling thread when the task is built, before it
			// executes.
			super(activity, Main.getInstance().createFile(null, MessagesListFragment.this.getString(R.string.messages_workbook_filename), EXCEL_FILE_EXTENSION, true), conversations, also_delete_from_database, also_delete_from_device_messages_database);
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
				// When rows were deleted, a reload is requested instead of clearing the selection.
				// onBulkTaskEnded below also reloads once no bulk task remains and the database
				// changed after the last load.
				if (iAlsoDeleteFromDatabase) loadMessages();
				else getAdapter().cancelSelection();
			}
        	onBulkTaskEnded(this);
		}
	}
}
