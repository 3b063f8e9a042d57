/*
 * Shows one conversation's stored messages as a chat-style bubble list, with a compose bar for
 * sending a new message, a search filter, and delete and export operations on either the selected
 * messages or the whole conversation. A background loader reads every address's messages from the
 * application database, sorts them by date and reloads the adapter. A broadcast receiver, enabled
 * between onResume and onPause, triggers that load when the messages database changes. Each
 * confirmed operation that touches the device messages database first calls setMe with an
 * operation tag; a true result runs it at once, otherwise onActivityResult resumes it by tag. Bulk
 * tasks show a progress dialog, call restorePrevious and report to onBulkTaskEnded, which reloads
 * if a change was recorded after iLastMessagesLoadedTime.
 */
package com.briravex.telephonydatabackup.messages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.telephonydatabackup.AddToBlackListDialog;
import com.briravex.telephonydatabackup.ApplicationDatabaseDriver;
import com.briravex.telephonydatabackup.ContactsDataCache;
import com.briravex.telephonydatabackup.Main;
import com.briravex.telephonydatabackup.MainActivity;
import com.briravex.telephonydatabackup.MainActivityFragment;
import com.briravex.telephonydatabackup.R;
import com.briravex.telephonydatabackup.calls.CallLogCommon;
import com.briravex.telephonydatabackup.devicedrivers.DeviceMessagesDatabaseDriver;
import com.briravex.telephonydatabackup.messages.tasks.DeleteMessagesFromDatabaseAsyncTask;
import com.briravex.telephonydatabackup.messages.tasks.ExportConversationsToDeviceDatabaseAsyncTask;
import com.briravex.telephonydatabackup.messages.tasks.ExportMessagesToExcelAsyncTask;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.DefaultSmsAppSetter;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.SelecteableEnhancedListItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ConversationDetailsFragment extends MainActivityFragment implements MainActivity.OnBackPressed, View.OnClickListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener, TextWatcher, MessageCommon.OnMessagesOperationConfirmed {
	/**
	 * Tags given to setMe and read back through getTag in onActivityResult to pick which operation
	 * to resume, so each value must stay distinct from the others.
	 */
	private static final int DELETE_MESSAGES_OPERATION = 1;
	private static final int DELETE_CONVERSATION_OPERATION = 2;
	private static final int EXPORT_MESSAGES_TO_DEVICE_OPERATION = 3;
	private static final int EXPORT_CONVERSATION_TO_DEVICE_OPERATION = 4;
	private static final int EXPORT_MESSAGES_TO_EXCEL_OPERATION = 6;
	private static final int EXPORT_CONVERSATION_TO_EXCEL_OPERATION = 5;

	/**
	 * More than 50 items, so 51 or more, turns on fast scroll, its always-visible thumb and
	 * adapter sections; 50 or fewer leaves them off.
	 */
	private static final int MIN_LISTVIEW_ELEMENTS_NEEDED_TO_USE_FASTSCROLL = 50;
	
	private static final String EXCEL_FILE_EXTENSION = ".xls";

	/**
	 * Only the first address is used for sending, calling and blacklisting; every address is used
	 * for loading and for whole-conversation delete and export.
	 */
	private final List<String> iAddresses;
	private final String iContactName;
	/**
	 * Read in initializeView, which only draws a Bitmap or an Integer resource id; any other value
	 * leaves the photo view unchanged.
	 */
	private final Object iContactPhoto;
	/**
	 * False only through the no-argument constructor, and onResume then calls restartApp instead
	 * of enabling the receiver.
	 */
	private final boolean iCorrectInitialization;
	/**
	 * Milliseconds at which the last load was started; 0 means nothing has been loaded yet. It is
	 * compared with getLastMessagesDatabaseChangedTime to decide whether a reload is due.
	 */
	private long iLastMessagesLoadedTime = 0;
	private DefaultSmsAppSetter iDefaultSmsAppSetter;
	private ConversationDetailsFragmentBroadcastReceiver iReceiver;
	private View iListViewEmptyView;
	/**
	 * True from the search click until onClose; while true, the menu hides the call, export and
	 * delete items, and items filter by iFilterText.
	 */
	private boolean iFiltering = false;
	private Object iDeviceUserPhoto;
	private ImageView iSendMessageButton;
	private EditText iMessageBodyText;
	/**
	 * Lower-cased query text, read by each item's getFilter only while iFiltering is true.
	 */
	private String iFilterText;

	public ConversationDetailsFragment(String address, long contact_id, String contact_name, Object contact_photo) {
		// Wraps the single address in a one-element list. Neither constructor stores contact_id.
		this (Arrays.asList(address), contact_id, contact_name, contact_photo);
	}

	public ConversationDetailsFragment(List<String> addresses, long contact_id, String contact_name, Object contact_photo) {
		iAddresses = addresses;
		// A null name falls back to the first address, so the title then shows the address itself.
		iContactName = contact_name == null ? addresses.get(0) : contact_name;
		iContactPhoto = contact_photo;
		iCorrectInitialization = true;
	}

	/**
	 * Android recreates fragments through the public no-argument constructor, which leaves no
	 * addresses; iCorrectInitialization records that case.
	 */
	public ConversationDetailsFragment() {
		iAddresses = null;
		iContactName = null;
		iContactPhoto = null;
		iCorrectInitialization = false;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		iDefaultSmsAppSetter = new DefaultSmsAppSetter(getLifecycleActivity());
		iReceiver = new ConversationDetailsFragmentBroadcastReceiver(getBaseContext());
		iDeviceUserPhoto = ContactsDataCache.getActiveUserPhoto(getBaseContext());
		setTitle(iContactName);
		// The adapter is given both bubble layouts, and getLayout returns one of these two for
		// each item.
		setAdapter(new EnhancedArrayAdapter(getBaseContext(), new int[] { R.layout.message_with_left_bubble_list_listitem, R.layout.message_with_right_bubble_list_listitem }));
	}
	
	public void onResume() {
		super.onResume();
		// Enabling the receiver calls onEnabled, which starts the first load or a reload after a
		// database change.
		if (iCorrectInitialization) {
	    	iReceiver.enable();
		} else {
			restartApp();
		}
	}

	public void onPause() {
		iReceiver.disable();
		super.onPause();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.conversation_details_fragment, container, false);
		
		setListView((ListView) view.findViewById(R.id.list));
		getListView().setAdapter(getAdapter());
		
		iListViewEmptyView = (View) view.findViewById(R.id.no_messages);
		
		// On first creation the adapter is empty, so fast scroll stays off until the loader sets
		// it. If the view is rebuilt while the adapter still holds items, the flags are right at
		// once.
		getListView().setFastScrollEnabled(getAdapter().getItems().size() > MIN_LISTVIEW_ELEMENTS_NEEDED_TO_USE_FASTSCROLL);
		getListView().setFastScrollAlwaysVisible(getAdapter().getItems().size() > MIN_LISTVIEW_ELEMENTS_NEEDED_TO_USE_FASTSCROLL);
		
		// An empty first address hides the compose bar, and the menu also hides the call item for
		// it, so nothing here sends or dials to an empty address. So does a fragment rebuilt
		// without addresses, until onResume restarts the app.
		view.findViewById(R.id.bottom_layout).setVisibility(((iAddresses == null) || iAddresses.get(0).isEmpty()) ? View.GONE : View.VISIBLE);
		iSendMessageButton = (ImageView) view.findViewById(R.id.send);
		iSendMessageButton.setImageResource(R.drawable.ic_send_disabled);
		iSendMessageButton.setOnClickListener(this);
		iMessageBodyText = (EditText) view.findViewById(R.id.body);
		iMessageBodyText.addTextChangedListener(this);

		return (view);
	}
	
	public synchronized void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		// Search is hidden while selecting or when there are no items. Call is hidden while
		// selecting, while filtering, or for an empty first address. Export and delete are hidden
		// while filtering or when there are no items.
		boolean selecting = getAdapter().isSelecting(), empty = getAdapter().getAllItems().isEmpty();
		inflater.inflate(R.menu.conversation_details_menu, menu);
		menu.findItem(R.id.search).setVisible(!selecting && !empty);
		menu.findItem(R.id.make_phone_call).setVisible(!selecting && !iFiltering && !iAddresses.get(0).isEmpty());
		menu.findItem(R.id.export_to_device).setVisible(!iFiltering && !empty);
		menu.findItem(R.id.export_to_excel).setVisible(!iFiltering && !empty);
		menu.findItem(R.id.delete).setVisible(!iFiltering && !empty);
		menu.findItem(R.id.select_all).setVisible(selecting);
		menu.findItem(R.id.cancel_selection).setVisible(selecting);
		menu.findItem(R.id.add_to_blacklist).setVisible(AddToBlackListDialog.isAvailable());
		// Listeners are only attached when search is shown. setIconified(false) keeps the search
		// box open when invalidateOptionsMenu rebuilds the menu during filtering.
		if (menu.findItem(R.id.search).isVisible()) {
			SearchView view = (SearchView) menu.findItem(R.id.search).getActionView();
			view.setIconified(iFiltering ? false : true);
			view.setOnQueryTextListener(this);
			view.setOnSearchClickListener(this);
			view.setOnCloseListener(this);
		}
	}
	
	public synchronized boolean onOptionsItemSelected(MenuItem item) {
		// While selecting, the confirmation dialog is given the selection size; otherwise it acts
		// on the whole conversation, counted as 1.
		if (item.getItemId() == R.id.delete) {
			if (getAdapter().isSelecting()) MessageCommon.onMessagesDeleteSelected(getLifecycleActivity(), getAdapter().getSelection().size(), this);
			else MessageCommon.onMessageConversationsDeleteSelected(getLifecycleActivity(), 1, this);
		} else if (item.getItemId() == R.id.export_to_device) {
			if (getAdapter().isSelecting()) MessageCommon.onMessagesExportToDeviceSelected(getLifecycleActivity(), getAdapter().getSelection().size(), this);
			else MessageCommon.onMessageConversationsExportToDeviceSelected(getLifecycleActivity(), 1, this);
		} else if (item.getItemId() == R.id.export_to_excel) {
			if (getAdapter().isSelecting()) MessageCommon.onMessagesExportToExcelSelected(getLifecycleActivity(), getAdapter().getSelection().size(), this);
			else MessageCommon.onMessageConversationsExportToExcelSelected(getLifecycleActivity(), 1, this);
		} else if (item.getItemId() == R.id.add_to_blacklist) {
			AddToBlackListDialog.show(getLifecycleActivity(), iAddresses.get(0), false, true);
		} else super.onOptionsItemSelected(item);
		return(true);
	}

	protected void onMakeCallSelected() {
		CallLogCommon.makeCall(getLifecycleActivity(), iAddresses.get(0));
	}

	/**
	 * An empty body does nothing. Otherwise the item is added before sending so it shows at once
	 * with the sending label, removed again if sendMessage returns false, and the text box is
	 * cleared in both cases.
	 */
	protected void onSendMessageSelected() {
		String message = iMessageBodyText.getText().toString();
		if (!message.isEmpty()) {
			String address = iAddresses.get(0);
			MessageListItem new_item = new MessageListItem(getLifecycleActivity(), getAdapter(), address, message);
			getAdapter().add(new_item);
			if (!MessageCommon.sendMessage(getLifecycleActivity(), address, message)) getAdapter().remove(new_item);
			iMessageBodyText.getText().clear();
		}
	}

	public void afterTextChanged(Editable s) {
		// The send icon shows as disabled whenever the box is empty and switches back as soon as
		// text is typed.
		iSendMessageButton.setImageResource(iMessageBodyText.getText().toString().isEmpty() ? R.drawable.ic_send_disabled : R.drawable.ic_send);
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	public void onClick(View v) {
		switch (v.getId()) {
			// Entering filter mode makes items return the filter text, the adapter refreshes
			// against it, and the menu is rebuilt to hide the items that filtering disables.
			case R.id.search:
				iFiltering = true;
				getAdapter().notifyDataSetChanged();
				getLifecycleActivity().invalidateOptionsMenu();
				break;
			case R.id.send:
				onSendMessageSelected();
				break;
		}
	}
	
	@Override
	public boolean onClose() {
		// The text goes with the filter, so a new search starts from the whole list
		iFiltering = false;
		iFilterText = null;
		getAdapter().notifyDataSetChanged();
		getLifecycleActivity().invalidateOptionsMenu();
		return true;
	}

	@Override
	public boolean onQueryTextChange(String s) {
		// Text changes are ignored unless filtering, so the query is only kept between the search
		// click and onClose. It is lower-cased to match the lower-cased iFilterValues.
		if (iFiltering) {
			iFilterText = iFiltering ? s.toLowerCase() : null;
			getAdapter().notifyDataSetChanged();
		}
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) { return(true); }

	/**
	 * Back first leaves filter mode, then cancels a selection; only when neither is active does it
	 * return false and leave back handling to the caller.
	 */
	public boolean onBackPressed() {
		if (iFiltering) {
			onClose();
			return true;
		} else if (getAdapter().isSelecting()) {
			cancelSelection();
			return true;
		}
		return false;
	}

	@Override
	public void onMessagesDeleteConfirmed(boolean also_delete_from_device_messages_database) {
		// Without the device database the delete runs immediately. With it, the delete runs now
		// only if setMe returns true; otherwise onActivityResult resumes it.
		if (! also_delete_from_device_messages_database) onMessagesDeleteReallyConfirmed(false);
		else if (iDefaultSmsAppSetter.setMe(DELETE_MESSAGES_OPERATION)) onMessagesDeleteReallyConfirmed(true);
	}
	
	/**
	 * One Conversation is built per selected message. When the selection covers every item in
	 * getItems, for example 3 of 3, close_when_ends is true and the task leaves this fragment
	 * afterwards.
	 */
	private synchronized void onMessagesDeleteReallyConfirmed(boolean also_delete_from_device_messages_database) {
		List<Conversation> items = new ArrayList<Conversation>();
		for (EnhancedListItem item : getAdapter().getSelection())
			if (item instanceof MessageListItem) items.add(new Conversation(((MessageListItem) item).iAddress, ((MessageListItem) item).iId, ((MessageListItem) item).iType, ((MessageListItem) item).iDate, ((MessageListItem) item).iDateSent, ((MessageListItem) item).iSubject, ((MessageListItem) item).iBody));
		onBulkTaskStarted(new DeleteMessagesFromDatabaseTask(getLifecycleActivity(), items, also_delete_from_device_messages_database, getAdapter().getSelection().size() == getAdapter().getItems().size()));
	}
	
	@Override
	public void onMessageConversationsDeleteConfirmed(boolean also_delete_from_device_messages_database) {
		if (! also_delete_from_device_messages_database) onMessageConversationsDeleteReallyConfirmed(false);
		else if (iDefaultSmsAppSetter.setMe(DELETE_CONVERSATION_OPERATION)) onMessageConversationsDeleteReallyConfirmed(true);
	}
	
	/**
	 * Whole-conversation delete builds one address-only Conversation per address and always passes
	 * true, so the fragment is left after deleting.
	 */
	private synchronized void onMessageConversationsDeleteReallyConfirmed(boolean also_delete_from_device_messages_database) {
		List<Conversation> items = new ArrayList<Conversation>();
		for (String address : iAddresses) items.add(new Conversation(address));
		onBulkTaskStarted(new DeleteMessagesFromDatabaseTask(getLifecycleActivity(), items, also_delete_from_device_messages_database, true));
	}
	
	@Override
	public void onMessagesExportToDeviceConfirmed() {
		// Exporting to the device database always goes through setMe, since it writes there in
		// every case.
		if (iDefaultSmsAppSetter.setMe(EXPORT_MESSAGES_TO_DEVICE_OPERATION)) onMessagesExportToDeviceReallyConfirmed();
	}
	
	private synchronized void onMessagesExportToDeviceReallyConfirmed() {
		List<Conversation> items = new ArrayList<Conversation>();
		for (EnhancedListItem item : getAdapter().getSelection())
			if (item instanceof MessageListItem) items.add(new Conversation(((MessageListItem) item).iAddress, ((MessageListItem) item).iId, ((MessageListItem) item).iType, ((MessageListItem) item).iDate, ((MessageListItem) item).iDateSent, ((MessageListItem) item).iSubject, ((MessageListItem) item).iBody));
		onBulkTaskStarted(new ExportConversationsToDeviceDatabaseTask(getLifecycleActivity(), items));
	}
	
	@Override
	public void onMessageConversationsExportToDeviceConfirmed() {
		if (iDefaultSmsAppSetter.setMe(EXPORT_CONVERSATION_TO_DEVICE_OPERATION)) onMessageConversationsExportToDeviceReallyConfirmed();
	}

	private synchronized void onMessageConversationsExportToDeviceReallyConfirmed() {
		List<Conversation> items = new ArrayList<Conversation>();
		for (String address : iAddresses) items.add(new Conversation(address));
		onBulkTaskStarted(new ExportConversationsToDeviceDatabaseTask(getLifecycleActivity(), items));
	}


	@Override
	public void onMessagesExportToExcelConfirmed(boolean also_delete_from_database, boolean also_delete_from_device_messages_database) {
		// Deleting from the device database always runs as true, true, whatever
		// also_delete_from_database says; otherwise only the database flag is passed on.
		if (also_delete_from_device_messages_database) {
			if (iDefaultSmsAppSetter.setMe(EXPORT_MESSAGES_TO_EXCEL_OPERATION)) onMessagesExportToExcelReallyConfirmed(true, true);
		} else onMessagesExportToExcelReallyConfirmed(also_delete_from_database, false);
	}
	
	private synchronized void onMessagesExportToExcelReallyConfirmed(boolean also_delete_from_database, boolean also_delete_from_device_messages_database) {
		List<Conversation> items = new ArrayList<Conversation>();
		for (EnhancedListItem item : getAdapter().getSelection())
			if (item instanceof MessageListItem) items.add(new Conversation(((MessageListItem) item).iAddress, ((MessageListItem) item).iId, ((MessageListItem) item).iType, ((MessageListItem) item).iDate, ((MessageListItem) item).iDateSent, ((MessageListItem) item).iSubject, ((MessageListItem) item).iBody));
		onBulkTaskStarted(new ExportConversationsToExcelTask(getLifecycleActivity(), items, also_delete_from_database, also_delete_from_device_messages_database));
	}

	@Override
	public void onMessageConversationsExportToExcelConfirmed(boolean also_delete_from_database, boolean also_delete_from_device_messages_database) {
		// Same rule as the per-message export, but one Conversation is built per address instead
		// of per selected message.
		if (also_delete_from_device_messages_database) {
			if (iDefaultSmsAppSetter.setMe(EXPORT_CONVERSATION_TO_EXCEL_OPERATION)) onMessageConversationsExportToExcelReallyConfirmed(true, true);
		} else onMessageConversationsExportToExcelReallyConfirmed(also_delete_from_database, false);
	}

	private synchronized void onMessageConversationsExportToExcelReallyConfirmed(boolean also_delete_from_database, boolean also_delete_from_device_messages_database) {
		List<Conversation> items = new ArrayList<Conversation>();
		for (String address : iAddresses) items.add(new Conversation(address));
		onBulkTaskStarted(new ExportConversationsToExcelTask(getLifecycleActivity(), items, also_delete_from_database, also_delete_from_device_messages_database));
	}
	
	/**
	 * Only acts when the setter reports the result as its own. The Excel operations resume as
	 * true, true, matching the only path that reaches setMe for them.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (iDefaultSmsAppSetter.onActivityResult(requestCode, resultCode, data)) {
			if (iDefaultSmsAppSetter.getTag() == DELETE_MESSAGES_OPERATION) onMessagesDeleteReallyConfirmed(true);
			else if (iDefaultSmsAppSetter.getTag() == DELETE_CONVERSATION_OPERATION) onMessageConversationsDeleteReallyConfirmed(true);
			else if (iDefaultSmsAppSetter.getTag() == EXPORT_MESSAGES_TO_DEVICE_OPERATION) onMessagesExportToDeviceReallyConfirmed();
			else if (iDefaultSmsAppSetter.getTag() == EXPORT_CONVERSATION_TO_DEVICE_OPERATION) onMessageConversationsExportToDeviceReallyConfirmed();
			else if (iDefaultSmsAppSetter.getTag() == EXPORT_MESSAGES_TO_EXCEL_OPERATION) onMessagesExportToExcelReallyConfirmed(true, true);
			else if (iDefaultSmsAppSetter.getTag() == EXPORT_CONVERSATION_TO_EXCEL_OPERATION) onMessageConversationsExportToExcelReallyConfirmed(true, true);
		}
	}

	/**
	 * Listens only for the messages-database-changed action; each one received asks
	 * loadConversation for a fresh load, which loadConversation may skip.
	 */
	private class ConversationDetailsFragmentBroadcastReceiver extends EnhancedBroadcastReceiver {
		public ConversationDetailsFragmentBroadcastReceiver(Context context) {
			super(context);
		}

		public void enable() {
			enable(new String[] { MessageCommon.ACTION_MESSAGES_DATABASE_CHANGED });
		}

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtilities.show(this, String.format("Received event '%s'", action));
			if (MessageCommon.ACTION_MESSAGES_DATABASE_CHANGED.equals(action)) loadConversation();
		}

		@Override
		protected void onEnabled() {
			// Loads on the first enable, or if a change was recorded after the last load started,
			// so returning to the fragment without changes does not reload.
			if ((iLastMessagesLoadedTime == 0) || (MessageCommon.getLastMessagesDatabaseChangedTime() > iLastMessagesLoadedTime))
				loadConversation();
		}
	};

	@Override
	protected synchronized void onBulkTaskEnded(AsyncTask task) {
		super.onBulkTaskEnded(task);
		if (! areBulkTasksRunning())
			if (MessageCommon.getLastMessagesDatabaseChangedTime() > iLastMessagesLoadedTime)
				loadConversation();
	}

	protected synchronized void loadConversation() {
		// Skipped when detached, while a bulk task runs or while a load is already running. A
		// broadcast dropped during a load still has a change time later than the timestamp set
		// here, so the next onEnabled or bulk end picks it up.
		if (isAdded() && (! areBulkTasksRunning()) && (! isDataLoaderTaskRunning())) {
			iLastMessagesLoadedTime = System.currentTimeMillis();
			onDataLoaderTaskStarted(new ConversationLoaderTask());
		}
	}

	private class ConversationLoaderTask extends AsyncTask<Void, Void, Void> {
		private List<MessageListItem> iItems;

		public ConversationLoaderTask() {
			iItems = new ArrayList<MessageListItem>();
		}

		/**
		 * Nested try blocks keep failures apart: a failing cursor keeps the rows already read and
		 * moves on to the next address, and the database is closed whatever happens. A null
		 * database leaves the list empty.
		 */
		protected void doInBackground() {
			try {
				Cursor cursor;
				ApplicationDatabaseDriver driver = new ApplicationDatabaseDriver (getBaseContext());
				ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase database = driver.open(false);
				if (database != null) {
					try {
						for (String address : iAddresses) {
							cursor = driver.Messages.get(database, address);
							if (cursor != null) {
								try {
									// Items are built on the background thread and only read from
									// the cursor, so each row's values are copied out before the
									// cursor is closed.
									for (cursor.moveToFirst(); ! cursor.isAfterLast(); cursor.moveToNext()) iItems.add(new MessageListItem(getLifecycleActivity(), getAdapter(), cursor));
								} catch (Exception e) {
									LogUtilities.show(this, e);
								} finally {
									cursor.close();
								}
							}
						}
						// Sorting merges the rows of several addresses into a single oldest-first
						// timeline.
						Collections.sort(iItems, new MessageListItemsComparator());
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

		/**
		 * Wraps the worker with a timing log; the result is always null.
		 */
		protected Void doInBackground(Void... params) {
			long init = System.currentTimeMillis();
			doInBackground();
			LogUtilities.show(this, String.format("Task ended in %d ms", System.currentTimeMillis() - init));
			return(null);
		}

		private void onEnded() {
			onDataLoaderTaskEnded(this);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Views are only touched while the fragment is attached. Change notifications are off
			// during reload so the list refreshes once. onEnded runs either way, freeing the
			// loader slot.
			if (isAdded()) {
				getAdapter().setNotifyOnChange(false);
				getAdapter().reload(iItems);
				getAdapter().setShowSections(iItems.size() > MIN_LISTVIEW_ELEMENTS_NEEDED_TO_USE_FASTSCROLL);
				getAdapter().notifyDataSetChanged();
				getListView().setFastScrollEnabled(iItems.size() > MIN_LISTVIEW_ELEMENTS_NEEDED_TO_USE_FASTSCROLL);
				getListView().setFastScrollAlwaysVisible(iItems.size() > MIN_LISTVIEW_ELEMENTS_NEEDED_TO_USE_FASTSCROLL);
				// Setting the empty view only after a load keeps the no-messages view from
				// appearing before anything has been read.
				getListView().setEmptyView(iListViewEmptyView);
			}
			onEnded();
		}

		@Override
		protected void onCancelled(Void result) {
			onEnded();
		}
		
	    private class MessageListItemsComparator implements Comparator<MessageListItem> {
	        @Override
	        public int compare(MessageListItem lhs, MessageListItem rhs) {
	        	// Ascending by getDate, equal dates compare as 0. For example dates 100 and 200
	        	// give -1, so the 100 item comes first.
	        	if (lhs.getDate() == rhs.getDate()) return(0);
	        	else return(lhs.getDate() < rhs.getDate() ? -1 : 1);
	        }
	    }
	}

	/**
	 * One message row, built either from a cursor row or, for a message being sent, from the
	 * address and text.
	 */
	private class MessageListItem extends SelecteableEnhancedListItem implements View.OnClickListener, View.OnLongClickListener {
		private final long iId;
		private final String iAddress;
		private final int iType;
		private final long iDate;
		private final long iDateSent;
		private final String iSubject;
		private final String iBody;
		/**
		 * Lower-cased texts that the base class compares against the filter.
		 */
		private final String[] iFilterValues;
		
		MessageListItem(Activity activity, EnhancedArrayAdapter adapter, Cursor cursor) {
			super(activity, adapter);
			// Column 1 of the messages cursor is not used here
			iId = cursor.getLong(ApplicationDatabaseDriver.MESSAGE_ID_ORDER);
			iAddress = cursor.getString(ApplicationDatabaseDriver.MESSAGE_ADDRESS_ORDER);
			iType = cursor.getInt(ApplicationDatabaseDriver.MESSAGE_TYPE_ORDER);
			iDate = cursor.getLong(ApplicationDatabaseDriver.MESSAGE_DATE_ORDER);
			iDateSent = cursor.getLong(ApplicationDatabaseDriver.MESSAGE_DATE_SENT_ORDER);
			iSubject = cursor.getString(ApplicationDatabaseDriver.MESSAGE_SUBJECT_ORDER);
			iBody = cursor.getString(ApplicationDatabaseDriver.MESSAGE_BODY_ORDER);
			// A null subject becomes an empty filter value; the body is lower-cased directly.
			iFilterValues = new String[] { iSubject == null ? "" : iSubject.toLowerCase(), iBody.toLowerCase() };
		}

		MessageListItem(Activity activity, EnhancedArrayAdapter adapter, String address, String message) {
			super(activity, adapter);
			// An id of -1 marks a message not yet stored, and initializeView shows the sending
			// label for any negative id.
			iId = -1;
			iAddress = address;
			iType = DeviceMessagesDatabaseDriver.SMS_SENT_MESSAGE;
			// Both dates are 0, so an unsent item has date 0 until the next load replaces it.
			iDateSent = iDate = 0;
			iSubject = "";
			iBody = message;
			iFilterValues = new String[] { message.toLowerCase() };
		}

		@Override
		public int getLayout() {
			// Received messages use the left bubble; every other type uses the right.
			return iType == DeviceMessagesDatabaseDriver.SMS_RECEIVED_MESSAGE ? R.layout.message_with_left_bubble_list_listitem : R.layout.message_with_right_bubble_list_listitem;
		}
		
		@Override
		public void initializeView(Context context, View view, int position) {
			super.initializeView(context, view, position);
			// Received messages show the contact's photo; all others show the device user's photo.
			Object photo = iType == DeviceMessagesDatabaseDriver.SMS_RECEIVED_MESSAGE ? iContactPhoto : iDeviceUserPhoto;
			if (photo instanceof Bitmap) ((ImageView) view.findViewById(R.id.contact_photo)).setImageBitmap((Bitmap) photo);
	    	else if (photo instanceof Integer) ((ImageView) view.findViewById(R.id.contact_photo)).setImageResource(((Integer) photo).intValue());
			((TextView) view.findViewById(R.id.subject)).setText(iSubject);
			((TextView) view.findViewById(R.id.subject)).setVisibility(iSubject == null || iSubject.isEmpty() ? View.GONE : View.VISIBLE);
			((TextView) view.findViewById(R.id.body)).setText(iBody);
			// For non-received messages the later of the two dates is shown: date 1000 and date
			// sent 1500 show 1500. Received messages show their date.
			if (iId < 0) ((TextView) view.findViewById(R.id.date)).setText(R.string.sending_message);
			else ((TextView) view.findViewById(R.id.date)).setText(DateTimeUtilities.getStringDateTime(getActivity(), R.string.date_time, iType == DeviceMessagesDatabaseDriver.SMS_RECEIVED_MESSAGE ? iDate : Math.max(iDate, iDateSent), false));
		}

		@Override
		protected String getFilter() {
			// Null while not filtering, so every item stays visible.
			return iFiltering ? iFilterText : null;
		}

		protected String[] getCompareableValues() {
			return iFilterValues;
		}
		
		/**
		 * Click and long click are passed on to the base class's selection handling.
		 */
		public void onClick(View v) {
			onClick();
		}

		@Override
		public boolean onLongClick(View v) {
			return(onLongClick());
		}

		public long getDate() {
			// Same rule as the date shown, so the sort order matches the shown times.
			return iType == DeviceMessagesDatabaseDriver.SMS_RECEIVED_MESSAGE ? iDate : Math.max(iDate, iDateSent);
		}
	}

	/**
	 * Deletes the given conversations and then either leaves the fragment or clears the selection.
	 */
	private class DeleteMessagesFromDatabaseTask extends DeleteMessagesFromDatabaseAsyncTask {
		private final boolean iCloseWhenEnds;

		public DeleteMessagesFromDatabaseTask(Activity activity, List<Conversation> items, boolean also_delete_from_device_messages_database, boolean close_when_ends) {
			super(activity, items, also_delete_from_device_messages_database);
			iCloseWhenEnds = close_when_ends;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressDialogViewer.show(getActivity());
		}

		@Override
		protected void onPostExecute() {
			// The progress dialog is hidden and restorePrevious is called before onBulkTaskEnded,
			// which may reload the list.
			super.onPostExecute();
			ProgressDialogViewer.hide(getActivity());
			iDefaultSmsAppSetter.restorePrevious();
			onBulkTaskEnded(this);
			// Leaving goes through the activity, not isAdded, because this runs after the
			// fragment's items are all gone.
			if (iCloseWhenEnds) ((MainActivity) getActivity()).goPreviousFragment();
			else if (isAdded()) getAdapter().cancelSelection();
		}
	}

	private class ExportConversationsToDeviceDatabaseTask extends ExportConversationsToDeviceDatabaseAsyncTask {

		public ExportConversationsToDeviceDatabaseTask(Activity activity, List<Conversation> conversations) {
			super(activity, conversations);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows the progress dialog for the whole export; onPostExecute hides it again.
			ProgressDialogViewer.show(getLifecycleActivity());
		}

		@Override
		protected void onPostExecute() {
			super.onPostExecute();
			ProgressDialogViewer.hide(getLifecycleActivity());
			iDefaultSmsAppSetter.restorePrevious();
			// The selection is cleared before onBulkTaskEnded, which may start a reload.
			if (isAdded()) getAdapter().cancelSelection();
			onBulkTaskEnded(this);
		}
	}

	private class ExportConversationsToExcelTask extends ExportMessagesToExcelAsyncTask {
		private final boolean iAlsoDeleteFromDatabase;

		public ExportConversationsToExcelTask(Activity activity, List<Conversation> conversations, boolean alsoDeleteFromDatabase, boolean also_delete_from_device_messages_database) {
			// The workbook file is created when the task is built, named from a string resource
			// with the .xls extension.
			super(activity, Main.getInstance().createFile(null, getString(R.string.messages_workbook_filename), EXCEL_FILE_EXTENSION, true), conversations, alsoDeleteFromDatabase, also_delete_from_device_messages_database);
			iAlsoDeleteFromDatabase = alsoDeleteFromDatabase;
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
				// After an export that also deleted, the list is reloaded to drop the removed
				// messages; otherwise only the selection is cleared.
				if (iAlsoDeleteFromDatabase) loadConversation();
				else getAdapter().cancelSelection();
			}
			onBulkTaskEnded(this);
		}
	}
}
