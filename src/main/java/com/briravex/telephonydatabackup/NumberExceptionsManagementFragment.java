/*
 * Shows and edits the list of number exceptions for one set of affect flags, which a subclass
 * passes in along with whether a hidden-number entry may be offered. A NumbersLoaderTask reads the
 * matching rows from ApplicationDatabaseDriver in the background and swaps them into the shared
 * EnhancedArrayAdapter. The shortcut button opens a context menu whose choices add a contact, a
 * typed number or the hidden number through addNumber. addNumber merges into an existing row or
 * inserts a new one, then starts a fresh load. Each NumberExceptionListItem resolves contact
 * details on first display and, on long click, clears this list's flags from its row or deletes
 * the row.
 */
package com.briravex.telephonydatabackup;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.LogUtilities;

import java.util.ArrayList;
import java.util.List;

public class NumberExceptionsManagementFragment extends Fragment implements View.OnClickListener {
	/**
	 * Request code that onActivityResult checks before reading the picked contact's extras.
	 */
	private static final int PICK_CONTACT = 101;
    /**
     * Preference key; once it is true, long-click deletion skips the confirmation dialog.
     */
    private static final String HIDE_DELETE_CONTACT_OR_NUMBER_CONFIRMATION_DIALOG_KEY = "hide-delete-contact-or-number-confirmation-dialog";

	/**
	 * Affect flag bits that this list loads, adds to new entries and clears on delete.
	 */
	private final int iAffectAll;
	/**
	 * When false, the hidden-number menu entry is never offered.
	 */
	private final boolean iAllowHiddenNumber;
	private ListView iListView;
	private EnhancedArrayAdapter iAdapter;
	/**
	 * The running loader task, or null; the synchronized loadNumbers and onNumbersLoaded use it so
	 * that at most one load runs at a time.
	 */
	private AsyncTask iNumbersLoaderTask = null;
	
	public NumberExceptionsManagementFragment (int affect_all, boolean allow_hidden_number) {
		iAffectAll = affect_all;
		iAllowHiddenNumber = allow_hidden_number;
	}
	
	public final androidx.fragment.app.FragmentActivity getLifecycleActivity() { return getActivity(); }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter is created before any view exists, so the load started below can fill it
		// before onCreateView attaches it to the list.
		iAdapter = new EnhancedArrayAdapter(getLifecycleActivity(), new int[] { R.layout.exception_numbers_management_listitem });
        setHasOptionsMenu(true);
		// Loading starts here rather than in onCreateView, so it runs once per fragment instance
		// and not on every view rebuild.
		loadNumbers();
	}
	
	@Override
	public synchronized void onDestroy () {
		// Cancelling leads to onCancelled, which frees the task slot through onNumbersLoaded.
		if (iNumbersLoaderTask != null) iNumbersLoaderTask.cancel(true);
		super.onDestroy();
	}
	
    @Override
    public void onResume () {
    	super.onResume();
    	getLifecycleActivity().setTitle(R.string.numbers_list);
    }
	
	protected EnhancedArrayAdapter getAdapter () {
		return(iAdapter);
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       View view = inflater.inflate(R.layout.exception_numbers_management_fragment, container, false);
       iListView = (ListView) view.findViewById(R.id.list);
       iListView.setAdapter(iAdapter);
       // The no_numbers view takes the list's place whenever the adapter is empty.
       iListView.setEmptyView(view.findViewById(R.id.no_numbers));
       view.findViewById(R.id.shortcut).setOnClickListener(this);
       return(view);
	}

	@Override
	public void onClick (View view) {
		switch (view.getId()) {
			case R.id.shortcut:
				// The list is registered only around this call, so the add menu opens from the
				// shortcut button while rows keep their own long-click handling.
				registerForContextMenu(iListView);
				iListView.showContextMenu();
				unregisterForContextMenu(iListView);
				break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		getLifecycleActivity().getMenuInflater().inflate(R.menu.phone_number_types_menu, menu);
		// The hidden-number entry is offered only when it is allowed and no listed item already
		// has an empty number, so the menu can add it at most once.
		if (iAllowHiddenNumber) {
			boolean already_hidden_number_on_list = false;
			for (EnhancedListItem item : getAdapter().getItems()) {
				if (((NumberExceptionListItem) item).refersToHiddenNumber()) {
					already_hidden_number_on_list = true;
					break;
				}
			}
			if (already_hidden_number_on_list) menu.findItem(R.id.hidden_number).setVisible(false);
		} else menu.findItem(R.id.hidden_number).setVisible(false);
		menu.setHeaderTitle(R.string.add);
	}
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.pick_a_contact:
				pickContact();
				break;
			case R.id.pick_a_number:
				pickNumber();
				break;
			case R.id.hidden_number:
				// Hidden number is stored as an empty exact-match number (type 2)
				addNumber("", ApplicationDatabaseDriver.EXCEPTION_NUMBER_TYPE_IS_PHONE_NUMBER_EXACT, iAffectAll, null);
				break;
		}
		return true;
	}
	
	private void pickContact () {
		getLifecycleActivity().startActivityForResult(new Intent(getLifecycleActivity(), ContactSelectionActivity.class), PICK_CONTACT);
	}
	
	private void pickNumber () {
		EditExceptionNumberDialog dialog = new EditExceptionNumberDialog(getLifecycleActivity());
        // The positive button adds the dialog's text with the number type chosen in it, using this
        // list's affect bits.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick (DialogInterface dialog, int which) {
				EditExceptionNumberDialog d = (EditExceptionNumberDialog) dialog;
				addNumber(d.getText(), d.getNumberType(), iAffectAll, null);
			}
        });
        // Cancel has no listener, so dismissing the dialog adds nothing.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
        dialog.show();
	}
	
	/**
	 * A call made while a load is still running starts nothing; the adapter receives the running
	 * task's list.
	 */
	private synchronized void loadNumbers  () {
		if (iNumbersLoaderTask == null) {
			iNumbersLoaderTask = new NumbersLoaderTask();
    		AsyncTaskUtilities.execute(iNumbersLoaderTask);
		}
	}
	
	/**
	 * The slot is cleared only when the finishing task is the current one, so a stale callback
	 * can't drop a newer task.
	 */
	private synchronized void onNumbersLoaded (AsyncTask task) {
		if (iNumbersLoaderTask == task) iNumbersLoaderTask = null;
	}
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Contacts are stored by immutable id with number type 1
		if ((resultCode == Activity.RESULT_OK) && (requestCode == PICK_CONTACT))
			addNumber(data.getStringExtra("contact-immutable-id"),
					ApplicationDatabaseDriver.EXCEPTION_NUMBER_TYPE_IS_CONTACT_REFERENCE, iAffectAll,
					data.getStringExtra("contact-name"));
	}
    
    /**
     * The list reloads only when the database step reports success; a failed add leaves the shown
     * list as it was.
     */
    private void addNumber (String number, int number_type, int affect, String name) {
		if (addNumber(getLifecycleActivity(), number, number_type, affect, name)) loadNumbers();
    }
    
    /**
     * Looks the number up by value and type. A matching row gets the new affect bits ORed into its
     * stored ones and is updated along with the name; otherwise a new row is inserted. For
     * example, stored bits A plus new bits B give A|B, so one row serves several lists. Returns
     * true after an update or insert, and false when the database doesn't open or the insert
     * throws.
     */
    public static boolean addNumber (Context context, String number, int number_type, int affect, String name) {
		try {
			boolean retval = false;
	        ApplicationDatabaseDriver driver = new ApplicationDatabaseDriver(context);
	        ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase database = driver.open(true);
			if (database != null) {
				try {
					Cursor c = driver.ExceptionNumbers.get(database, number, number_type, true);
		        	if (c != null) {
	        			try {
	        				if (c.moveToFirst()) {
	        					// If already exists, it only adds new affect value and, optionally contact name
	        					affect = affect | c.getInt(ApplicationDatabaseDriver.EXCEPTION_NUMBER_AFFECTATIONS_ORDER);
	        					driver.ExceptionNumbers.update(database, c.getLong(ApplicationDatabaseDriver.EXCEPTION_NUMBER_ID_ORDER), affect, name);
		        				retval = true;
	        				}
	                	} catch (Exception e) {
	                		LogUtilities.show(NumberExceptionsManagementFragment.class, e);
	                	} finally {
	                		// Closing in finally releases the cursor even when reading it throws.
	                		c.close();
	                	}
		        	}
		        	// Reached with retval false when no row matched, the cursor was null or the
		        	// update threw, and each of these cases falls back to an insert.
		        	if (! retval) {
						driver.ExceptionNumbers.add(database, number, number_type, affect, name);
		        		retval = true;
		        	}
				} catch (Exception e) {
					LogUtilities.show(NumberExceptionsManagementFragment.class, e);
				} finally {
					// The database is closed whether or not the update or insert succeeded.
					driver.close(database);
				}
			}
			return(retval);
    	} catch (Exception e) {
    		LogUtilities.show(NumberExceptionsManagementFragment.class, e);
    	}
		return(false);
    }

    private class NumbersLoaderTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Filled off the UI thread and handed to the adapter only in onPostExecute.
		 */
		private final List<NumberExceptionListItem> iItems = new ArrayList<NumberExceptionListItem>();
		
		/**
		 * Reads every row for iAffectAll into iItems; a failure is logged and keeps whatever was
		 * read up to that point.
		 */
		protected void doInBackground () {
			try {
				ApplicationDatabaseDriver driver = new ApplicationDatabaseDriver(getLifecycleActivity());
		        ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase database = driver.open(false);
				if (database != null) {
					try {
						Cursor c = driver.ExceptionNumbers.get(database, iAffectAll);
			        	if (c != null) {
		        			try {
		        				// Starting with moveToFirst and looping until isAfterLast also
		        				// covers an empty cursor, where the loop body never runs.
		        				c.moveToFirst();
		        				while (! c.isAfterLast()) {
		        					iItems.add(new NumberExceptionListItem(getAdapter(),
		        							c.getLong(ApplicationDatabaseDriver.EXCEPTION_NUMBER_ID_ORDER), c.getString(ApplicationDatabaseDriver.EXCEPTION_NUMBER_VALUE_ORDER), c.getInt(ApplicationDatabaseDriver.EXCEPTION_NUMBER_TYPE_ORDER), c.getInt(ApplicationDatabaseDriver.EXCEPTION_NUMBER_AFFECTATIONS_ORDER), c.getString(ApplicationDatabaseDriver.EXCEPTION_NUMBER_CONTACT_NAME_ORDER)));
		        					c.moveToNext();
		        				}
		                	} catch (Exception e) {
		                		LogUtilities.show(this, e);
		                	} finally {
		                		c.close();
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

		private void onEnded () {
			onNumbersLoaded(this);
		}
		
		@Override
		protected Void doInBackground (Void... params) {
			// Times the read and logs the elapsed milliseconds.
			Long start_time = System.currentTimeMillis();
			doInBackground();
			LogUtilities.show(this, String.format("Task executed in %d ms", System.currentTimeMillis() - start_time));
			return(null);
		}
		
		@Override
		protected void onPostExecute (Void result) {
			// The adapter update is skipped when the fragment is no longer attached, but the task
			// slot is still released.
			if (isAdded()) getAdapter().reload(iItems);
			onEnded();
		}
		
		@Override
		protected void onCancelled() {
			// A cancelled task never reaches onPostExecute, so the slot is released here instead.
			onEnded();
		}
    }
	
    /**
     * One list row. Contact rows keep the stored immutable id in iNumber and resolve the name,
     * photo and phone numbers when first displayed.
     */
    private class NumberExceptionListItem extends EnhancedListItem implements View.OnLongClickListener {
    	private final long iId;
    	private final String iNumber;
    	private final int iNumberType;
    	private String iContactName;
    	/**
    	 * Negative when the contact lookup finds no match; the row then shows contact_dont_exists
    	 * instead of phone numbers.
    	 */
    	private long iContactId;
    	/**
    	 * Holds either a Bitmap or an Integer drawable resource id, and initializeView branches on
    	 * which one.
    	 */
    	private Object iContactPhoto;
    	private String iContactPhoneNumbers;
    	private boolean iInitialized = false;

    	protected NumberExceptionListItem (EnhancedArrayAdapter adapter, long id, String number, int number_type, int affect, String name) {
    		super(adapter);
    		iId = id;
    		iNumber = number;
    		iNumberType = number_type;
    		iContactName = name;
    	}

    	/**
    	 * The ContactsDataCache lookups run once per item, guarded by iInitialized, so repeated
    	 * initializeView calls reuse the results.
    	 */
    	private void initialize () {
    		if (! iInitialized) {
    			if (iNumberType == ApplicationDatabaseDriver.EXCEPTION_NUMBER_TYPE_IS_CONTACT_REFERENCE) {
            		iContactId = ContactsDataCache.getContactIdentifierByImmutableId(getContext(), iNumber);
            		
            		// The unknown-contact icon stays when no contact matches, and the name read
            		// from the database stays on screen.
            		iContactPhoto = R.drawable.ic_contact_unknown;
                    if (iContactId >= 0) {
                    	iContactPhoto = ContactsDataCache.getContactPhoto(getContext(), iContactId);
                    	String name = ContactsDataCache.getContactName(getContext(), iContactId);
                    	// The stored name is kept when the cache returns none.
                    	if (name != null) iContactName = name;
                    	iContactPhoneNumbers = null;
                    	List<String> phones_numbers = ContactsDataCache.getContactPhoneNumbers(getContext(), iContactId);
                    	if (phones_numbers != null) {
                    		StringBuilder builder = new StringBuilder();
                    		// Joins the numbers one per line, formatting each with its label when
                    		// it has one; an unlabeled number appears on its own.
                    		for (int loop = 0, maxlength = phones_numbers.size(); loop < maxlength; loop++) {
                        		String phone_type = ContactsDataCache.getPhoneNumberLabel(getContext(), phones_numbers.get(loop));
                    			if (builder.length() > 0) builder.append("\n");
                        		if ((phone_type == null) || (phone_type.isEmpty())) builder.append(phones_numbers.get(loop));
                    			else builder.append(getString(R.string.phone_type_and_phone_number, phone_type, phones_numbers.get(loop)));
                    		}
                    		iContactPhoneNumbers = builder.toString();
                    	}
                    }
    			}
    			iInitialized = true;
    		}
    	}
    	
    	@Override
    	public void initializeView (Context context, View view, int position) {
    		super.initializeView(context, view, position);
    		initialize();
    		// Contact rows show the resolved name, photo and phone list; other rows show the
    		// number, and an empty number is shown as the hidden number with no match-type line.
    		if (iNumberType == ApplicationDatabaseDriver.EXCEPTION_NUMBER_TYPE_IS_CONTACT_REFERENCE) {
        		((TextView) view.findViewById(R.id.contact_name)).setText(iContactName);
                if (iContactPhoto instanceof Bitmap) {
                	((ImageView) view.findViewById(R.id.contact_photo)).setImageBitmap((Bitmap) iContactPhoto);
        		} else if (iContactPhoto instanceof Integer) {
        			((ImageView) view.findViewById(R.id.contact_photo)).setImageResource((Integer) iContactPhoto);
        		}
        		((TextView) view.findViewById(R.id.other_data)).setText(((iContactId >= 0)?iContactPhoneNumbers:getString(R.string.contact_dont_exists)));
        		((TextView) view.findViewById(R.id.other_data)).setVisibility(View.VISIBLE);
    		} else {
    			((TextView) view.findViewById(R.id.contact_name)).setText(iNumber.isEmpty()?getString(R.string.hidden_number):iNumber);
    			// Exact type, start type and any other type map to the exact-match, starting-by
    			// and ending-by texts respectively.
    			if (iNumberType == ApplicationDatabaseDriver.EXCEPTION_NUMBER_TYPE_IS_PHONE_NUMBER_EXACT) ((TextView) view.findViewById(R.id.other_data)).setText(R.string.number_exact_match);
    	        else ((TextView) view.findViewById(R.id.other_data)).setText((iNumberType == ApplicationDatabaseDriver.EXCEPTION_NUMBER_TYPE_IS_PHONE_NUMBER_START)?R.string.any_number_starting_by:R.string.any_number_ending_by);
    	        ((TextView) view.findViewById(R.id.other_data)).setVisibility(iNumber.isEmpty()?View.GONE:View.VISIBLE);
        		((ImageView) view.findViewById(R.id.contact_photo)).setImageResource(iNumber.isEmpty()?R.drawable.ic_contact_unknown:R.drawable.ic_number);
    		}
    		// A long click on the row starts deletion for this item.
    		view.setOnLongClickListener(this);
    	}
    	
        /**
         * Removes this list's flags from the row. The item leaves the adapter in the finally
         * block, so it disappears from the list even if the database step failed.
         */
        private void onDeleteConfirmed () {
            try {
    			ApplicationDatabaseDriver driver = new ApplicationDatabaseDriver(getLifecycleActivity());
    	        ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase database = driver.open(true);
    			if (database != null) {
    				try {
    					Cursor c = driver.ExceptionNumbers.get(database, iId);
    		        	if (c != null) {
			        		try {
			        			if (c.moveToFirst()) {
			        				// Clears this list's flags within the 0x30f affectation mask
			    					int affect = c.getInt(ApplicationDatabaseDriver.EXCEPTION_NUMBER_AFFECTATIONS_ORDER) & (iAffectAll ^ ApplicationDatabaseDriver.FLAG_AFFECTS_ALL);
			    					// The AND with iAffectAll XOR FLAG_AFFECTS_ALL drops this
			    					// list's bits. With FLAG_AFFECTS_ALL as A|B and this list as
			    					// A, a row holding A|B keeps B and is updated, while a row
			    					// holding only A drops to zero and is deleted.
			    					if (affect == 0) driver.ExceptionNumbers.remove(database, iId);
			    					else driver.ExceptionNumbers.update(database, iId, affect, iContactName);
			        			}
			                } catch (Exception e) {
			                	LogUtilities.show(this, e);
			                } finally {
			                	c.close();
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
    		} finally {
    			getAdapter().remove(this);
    		}
        }
        
		@Override
		public boolean onLongClick (View v) {
        	// Unless the preference is set, deletion waits for confirmation; ticking the dialog's
        	// box stores the preference so later long clicks delete at once.
        	if (! ApplicationPreferences.getBoolean(HIDE_DELETE_CONTACT_OR_NUMBER_CONFIRMATION_DIALOG_KEY, false)) {
				ShowMessageDialog alert = new ShowMessageDialog(getLifecycleActivity(), getString((iNumberType == ApplicationDatabaseDriver.EXCEPTION_NUMBER_TYPE_IS_CONTACT_REFERENCE)?R.string.contact_delete_confirmation:R.string.number_delete_confirmation), false);
				alert.setTitle(R.string.warning);
				alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked()) ApplicationPreferences.putBoolean(HIDE_DELETE_CONTACT_OR_NUMBER_CONFIRMATION_DIALOG_KEY, true);
						onDeleteConfirmed();
					}
				});
				alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				alert.show();
        	} else onDeleteConfirmed();
			// Returning true consumes the long click.
			return true;
		}
		
		/**
		 * An empty stored number marks the hidden-number entry, which onCreateContextMenu checks
		 * to allow only one.
		 */
		public boolean refersToHiddenNumber () {
			return(iNumber.isEmpty());
		}
		
		@Override
		public int getLayout() {
			return(R.layout.exception_numbers_management_listitem);
		}
    }
    
}
