/*
 * Lets the user pick one phone contact and returns its local id, immutable source id and name to
 * the caller as the activity result. onCreate sets up the list adapter, sets a cancelled result as
 * the default, and starts a background task. That task queries phone rows that have a non-empty
 * source id, sorted case-insensitively by sort key. It builds a flat item list in which a
 * non-clickable letter header comes before each run of contacts whose names start alike, then
 * hands the list to the adapter on the UI thread. Tapping a contact row replaces the result with
 * RESULT_OK and finishes the activity.
 */
package com.briravex.telephonydatabackup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.LogUtilities;

import java.util.ArrayList;
import java.util.List;

public class ContactSelectionActivity extends AppCompatActivity {
	public static final String EXTRA_SELECTED_CONTACT_LOCAL_ID = "contact-id";
	public static final String EXTRA_SELECTED_CONTACT_IMMUTABLE_ID = "contact-immutable-id";
	public static final String EXTRA_SELECTED_CONTACT_NAME = "contact-name";

	/**
	 * Preference key that, once stored as true, stops the informational dialog from ever showing
	 * again.
	 */
	private static final String HIDE_ONLY_CONTACTS_WITH_IMMUTABLE_ID_WILL_BE_DISPLAYED_DIALOG = "hide-only-contacts-with-immutable-id-will-be-displayed-dialog";
	
	/**
	 * Threshold counted over the whole item list, headers included: only more than 50 items turns
	 * on adapter sections and fast scroll.
	 */
	private static final int MIN_LISTVIEW_ELEMENTS_NEEDED_TO_USE_FASTSCROLL = 50;
	
	/**
	 * Static, so it outlives this instance: the dialog is considered at most once per process, not
	 * once per activity start.
	 */
	private static boolean iAdvertisementDisplayed = false;
	
	private EnhancedArrayAdapter iAdapter;
	private ListView iListView;
	/**
	 * Non-null only while a load is running; it blocks a second load and marks which task's
	 * completion still counts.
	 */
	private AsyncTask iContactsLoaderTask = null;
	/**
	 * Set first thing in onDestroy and returned by the isDestroyed override, so task callbacks can
	 * skip UI work once teardown has begun.
	 */
	private boolean iDestroyed = false;
	
	@Override
	protected void onCreate (Bundle saved_instance_state) {
		super.onCreate(saved_instance_state);
		setContentView(R.layout.contact_selection_activity);
		iAdapter = new EnhancedArrayAdapter(
				getBaseContext(),
				new int[] { R.layout.simple_text_listitem, R.layout.contact_selection_listitem },
				R.layout.simple_text_listitem);
		iListView = (ListView) findViewById(R.id.list);
		iListView.setAdapter(getAdapter());
		iListView.setEmptyView(findViewById(R.id.no_contacts));
		AdsUtilities.setAdsVisibility(this, new AdsUtilities.AdLoadedListener(this));
		loadContacts();
		// Default outcome if the user leaves without picking; ContactListItem.onClick overwrites
		// it with RESULT_OK.
		setResult(RESULT_CANCELED);
	}
	
	@Override
	protected synchronized void onDestroy() {
		iDestroyed = true;
		AdsUtilities.destroyAds(this);
		// With a cancelled task, onCancelled runs instead of onPostExecute, so the adapter is not
		// touched and onEnded still clears the task field.
		if (iContactsLoaderTask != null) iContactsLoaderTask.cancel(true);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (! iAdvertisementDisplayed) {
			showAdvertisementDialog();
			// Set even when the preference suppresses the dialog, so the preference is read only
			// once per process.
			iAdvertisementDisplayed = true;
		}
		AdsUtilities.resumeAds(this);
	}
	
	@Override
	protected void onPause() {
		AdsUtilities.pauseAds(this);
		super.onPause();
	}

	@Override
	public boolean isDestroyed() {
		return iDestroyed;
	}
	
	private void showAdvertisementDialog() {
		if (! ApplicationPreferences.getBoolean(HIDE_ONLY_CONTACTS_WITH_IMMUTABLE_ID_WILL_BE_DISPLAYED_DIALOG, false)) {
			ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.only_contacts_with_immutable_identifier_will_be_shown_advertisement), false);
			dialog.setTitle(R.string.information);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The "don't show again" checkbox is stored only when the accept
							// button is pressed; other ways of closing leave the preference
							// unchanged.
							if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked()) ApplicationPreferences.putBoolean(HIDE_ONLY_CONTACTS_WITH_IMMUTABLE_ID_WILL_BE_DISPLAYED_DIALOG, true);
						}
					});
			dialog.show();
		}
	}
	
    protected EnhancedArrayAdapter getAdapter() {
    	return iAdapter;
    }
    
    protected ListView getListView() {
    	return iListView;
    }
    
    /**
     * Synchronized with onContactsLoaded and onDestroy so the task field is never tested and
     * changed at the same time.
     */
    private synchronized void loadContacts() {
    	if (iContactsLoaderTask == null) {
    		if (! isDestroyed()) ProgressDialogViewer.show(this);
        	// The field is assigned before execute, so a completion callback always finds its own
        	// task stored there.
        	AsyncTaskUtilities.execute(iContactsLoaderTask = new ContactsLoaderTask());
    	}
	}
    
    private synchronized void onContactsLoaded(AsyncTask task) {
    	// Identity check: a completion from a task that is no longer current changes nothing.
    	if (iContactsLoaderTask == task) {
    		iContactsLoaderTask = null;
    		if (! isDestroyed()) ProgressDialogViewer.hide(this);
    	}
    }
    
    private class ContactsLoaderTask extends AsyncTask<Void, Void, Void> {
    	private List<EnhancedListItem> iItems = new ArrayList<EnhancedListItem>();
    	
    	/**
    	 * Does the real query work; any exception is logged and swallowed, so a failed query
    	 * leaves a partial or empty list and the empty view shows.
    	 */
    	protected void doInBackground() {
        	try {
	        	Cursor cursor = getContentResolver().query(
	        			ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
	        			new String[] {
	        				ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
	        				ContactsContract.RawContacts.SOURCE_ID,
	        				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME },
	        			String.format("%s!=0 AND LENGTH(%s)!=0", ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER, ContactsContract.RawContacts.SOURCE_ID),
	        			null,
	        			String.format("%s COLLATE NOCASE ASC", ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY));
			    if (cursor != null) {
			    	long contactId = -1;
			    	IndexListItem index = null;
			    	try {
				    	for (cursor.moveToFirst(); ! cursor.isAfterLast(); cursor.moveToNext())
				    		if (cursor.getLong(0) != contactId) {
				    			ContactListItem contact = new ContactListItem(getAdapter(), contactId = cursor.getLong(0), cursor.getString(1), cursor.getString(2));
				    			// Example: names alice, Bob, bill produce header a, alice, header
				    			// B, Bob, bill, since bill matches B case-insensitively. Names
				    			// starting with a non-letter share one '#' header.
				    			if ((index == null) || (! index.similar(contact))) iItems.add(index = new IndexListItem(getAdapter(), contact.toString()));
				    			iItems.add(contact);
				    		}
			    	} catch (Exception e) {
			    		LogUtilities.show(this, e);
			    	} finally {
			    		cursor.close();
			    	}
			    }
        	} catch (Exception e) {
        		LogUtilities.show(this, e);
        	}
    	}
    	
		@Override
		protected Void doInBackground(Void... params) {
			long time = System.currentTimeMillis();
			doInBackground();
			LogUtilities.show(this, String.format("Task ended in %d ms", System.currentTimeMillis() - time));
			return null;
		}
		
		private void onEnded() {
			onContactsLoaded(this);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (! isDestroyed()) {
				// Auto-notify is off so that reload and setShowSections cause a single refresh,
				// triggered by notifyDataSetChanged.
				getAdapter().setNotifyOnChange(false);
				getAdapter().reload(iItems);
				getAdapter().setShowSections(iItems.size() > MIN_LISTVIEW_ELEMENTS_NEEDED_TO_USE_FASTSCROLL);
				getAdapter().notifyDataSetChanged();
				getListView().setFastScrollEnabled(iItems.size() > MIN_LISTVIEW_ELEMENTS_NEEDED_TO_USE_FASTSCROLL);
				getListView().setFastScrollAlwaysVisible(iItems.size() > MIN_LISTVIEW_ELEMENTS_NEEDED_TO_USE_FASTSCROLL);
			}
			// Runs even after destroy, so the task field is always cleared and the progress dialog
			// hidden only while the activity is alive.
			onEnded();
		}
		
		@Override
		protected void onCancelled(Void result) {
			onEnded();
		}
    }
	
    private class IndexListItem extends EnhancedListItem {
    	/**
    	 * First character of the first contact in the group, with its case as written, or '#' when
    	 * that character is not a letter.
    	 */
    	private final Character iLetter;
    	
		protected IndexListItem(EnhancedArrayAdapter adapter, String text) {
			super(adapter);
			// Requires non-empty text; the first character alone decides the header.
			Character c = text.charAt(0);
			iLetter = Character.isLetter(c) ? c.charValue() : '#';
		}
		
		@Override
		public void initializeView(Context context, View view, int index) {
			((TextView) view.findViewById(R.id.text)).setText(toString());
		}

		public boolean similar(ContactListItem item) {
			Character c = item.toString().charAt(0);
			// Letters match case-insensitively; any non-letter matches only the '#' header.
			if (Character.isLetter(c)) return Character.toLowerCase(c) == Character.toLowerCase(iLetter);
			return iLetter.equals('#');
		}

		@Override
		public String toString() {
			if (iLetter.equals('#')) return getString(R.string.string_for_index_non_alphabetic_letters);
			else return Character.toString(iLetter);
		}

		@Override
		public int getLayout() {
			return R.layout.simple_text_listitem;
		}
		
		@Override
		public boolean isEnabled() {
			return false;
		}
    }
    
    private class ContactListItem extends EnhancedListItem implements View.OnClickListener {
    	private final long iId;
    	private final String iSourceId;
		/**
		 * The photo is fetched lazily on first binding, on the UI thread, and kept in the item
		 * afterwards.
		 */
		private boolean iInitialized = false;
		private final String iName;
		private Object iContactPhoto;

		protected ContactListItem(EnhancedArrayAdapter adapter, long id, String immutableId, String name) {
			super(adapter);
			iId = id;
			iSourceId = immutableId;
			iName = name;
		}

		private void initialize() {
			if (! iInitialized) {
				// Yields either a Bitmap thumbnail or an Integer drawable id; initializeView
				// handles both forms.
				iContactPhoto = ContactsDataCache.getContactPhoto(getBaseContext(), iId);
				iInitialized = true;
			}
		}
		
		@Override
		public void initializeView(Context context, View view, int index) {
			initialize();
			if (iContactPhoto instanceof Bitmap)((ImageView) view.findViewById(R.id.contact_photo)).setImageBitmap((Bitmap) iContactPhoto);
			else if (iContactPhoto instanceof Integer) ((ImageView) view.findViewById(R.id.contact_photo)).setImageResource(((Integer) iContactPhoto).intValue());
			((TextView) view.findViewById(R.id.contact_name)).setText(iName);
			// Set on every bind because list rows are recycled between items.
			view.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// The caller reads these three extras; the local id goes in as a long, the other two
			// as strings.
			setResult(RESULT_OK, new Intent()
				.putExtra(EXTRA_SELECTED_CONTACT_LOCAL_ID, iId)
				.putExtra(EXTRA_SELECTED_CONTACT_IMMUTABLE_ID, iSourceId)
				.putExtra(EXTRA_SELECTED_CONTACT_NAME, iName));
			finish();
		}

		@Override
		public String toString() {
			return iName;
		}

		@Override
		public int getLayout() {
			return R.layout.contact_selection_listitem;
		}
    }
}
