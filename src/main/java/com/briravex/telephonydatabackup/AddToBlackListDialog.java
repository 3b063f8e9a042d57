/*
 * Lets the user add a phone number, or the contact that owns it, to the blacklist for calls,
 * messages or both. init looks up the contact for the number and offers a contact entry only when
 * an immutable id exists. Each checkbox is enabled only when its list-mode preference equals
 * "black-list". The accept button is enabled only while some enabled box is checked. The static
 * show builds the dialog and, on accept, passes the chosen value, type, flags and name to
 * NumberExceptionsManagementFragment.addNumber.
 */
package com.briravex.telephonydatabackup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.briravex.utilities.EnhancedSpinnerAdapter;
import com.briravex.utilities.LogUtilities;

import java.util.ArrayList;
import java.util.List;

public class AddToBlackListDialog extends AlertDialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * This is captured by setButton so that onClick can call it after show() replaces the button's
	 * own click handling; it stays null if no positive button was set.
	 */
	private DialogInterface.OnClickListener iButtonPositiveListener = null;
	private Spinner iWhatNumbers;
	private CheckBox iAddToCallsBlackList;
	private CheckBox iAddToMessagesBlackList;
	private String iPhoneNumber;
	private String iImmutableId;
	private String iContactName;

	@SuppressLint("InflateParams")
	public AddToBlackListDialog(Context context, String number, boolean blacklist_calls, boolean blacklist_messages) {
		super(context, (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		init(number, blacklist_calls, blacklist_messages);
	    LogUtilities.show(this, "Class created");
	}

	@SuppressLint("InflateParams")
	public void init(String phone_number, boolean add_to_calls_blacklist, boolean add_to_messages_blacklist) {
		View v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.add_to_black_list_dialog, null, false);
		iPhoneNumber = phone_number;
		long contact_id = ContactsDataCache.getContactIdentifierByPhoneNumber(getContext(), phone_number);
		// A negative id means no contact matched, so the name and immutable id both stay null.
		iContactName = ((contact_id >= 0) ? ContactsDataCache.getContactName(getContext(), contact_id) : null);
		iImmutableId = ((contact_id >= 0) ? ContactsDataCache.getContactImmutableIdByLocalId(getContext(), contact_id) : null);
		List<String> list = new ArrayList<String>();
		list.add(getContext().getString(R.string.add_number_to_blacklist));
		// Spinner position 1 exists only when the immutable id is non-null, so getNumberValue
		// never returns null for position 1.
		if (iImmutableId != null) list.add(getContext().getString(R.string.add_contact_to_blacklist));
		iWhatNumbers = (Spinner) v.findViewById(R.id.what_numbers);
		iWhatNumbers.setAdapter(new EnhancedSpinnerAdapter(getContext(), list));
		iAddToCallsBlackList = (CheckBox) v.findViewById(R.id.add_to_calls_blacklist);
		iAddToCallsBlackList.setChecked(add_to_calls_blacklist);
		// A box that is disabled here is ignored by both getAffectations and
		// setAcceptButtonAvailability, even if it was passed in as checked.
		iAddToCallsBlackList.setEnabled("black-list".equals(ApplicationPreferences.getString("what-calls-add-to-the-list", ApplicationPreferences.WHAT_CALLS_ADD_TO_THE_LIST_DEFAULT)));
		iAddToCallsBlackList.setOnCheckedChangeListener(this);
		iAddToMessagesBlackList = (CheckBox) v.findViewById(R.id.add_to_messages_blacklist);
		iAddToMessagesBlackList.setChecked(add_to_messages_blacklist);
		iAddToMessagesBlackList.setEnabled("black-list".equals(ApplicationPreferences.getString("what-messages-add-to-the-list", ApplicationPreferences.WHAT_MESSAGES_ADD_TO_THE_LIST_DEFAULT)));
		iAddToMessagesBlackList.setOnCheckedChangeListener(this);
		setView(v);
	}

	@Override
	public void show() {
		super.show();
	    // This must run after super.show(), since AlertDialog creates its buttons only then.
	    // Replacing the view listener bypasses the default handler, so onClick below calls the
	    // stored listener and dismisses the dialog itself.
	    getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this);
	    // Computes the initial state now that the button exists.
	    setAcceptButtonAvailability();
	}

	public void setButton(int which, String text, DialogInterface.OnClickListener listener) {
		// Only the positive listener is recorded; other buttons go straight to the superclass.
		if (which == AlertDialog.BUTTON_POSITIVE) iButtonPositiveListener = listener;
		super.setButton(which, text, listener);
	}

	@Override
	public void onClick(View v) {
		if (iButtonPositiveListener != null) iButtonPositiveListener.onClick(this, AlertDialog.BUTTON_POSITIVE);
		dismiss();
	}

	private void setAcceptButtonAvailability() {
		// For example, calls enabled and checked with messages disabled gives true, while two
		// unchecked boxes give false.
		boolean enabled = (iAddToCallsBlackList.isEnabled() && iAddToCallsBlackList.isChecked());
		if (iAddToMessagesBlackList.isEnabled() && iAddToMessagesBlackList.isChecked()) enabled = true;
		getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		setAcceptButtonAvailability();
	}

	private String getNumberValue() {
		// Position 0 yields the raw phone number; any other position yields the contact's
		// immutable id.
		return ((iWhatNumbers.getSelectedItemPosition() == 0) ? iPhoneNumber : iImmutableId);
	}

	// 2: phone number entry, 1: contact entry
	private int getNumberType() {
		return ((iWhatNumbers.getSelectedItemPosition() == 0) ? ApplicationDatabaseDriver.EXCEPTION_NUMBER_TYPE_IS_PHONE_NUMBER_EXACT : ApplicationDatabaseDriver.EXCEPTION_NUMBER_TYPE_IS_CONTACT_REFERENCE);
	}

	// 15: call affectation flags, 0x300: message affectation flags
	private int getAffectations() {
		int affectations = 0;
		// The flags are combined with OR, so checking both boxes sets both flag groups. A result
		// of 0 cannot reach addNumber, because accept is disabled in that case.
		if (iAddToCallsBlackList.isEnabled() && iAddToCallsBlackList.isChecked()) affectations |= ApplicationDatabaseDriver.FLAG_AFFECTS_ANY_CALL;
		if (iAddToMessagesBlackList.isEnabled() && iAddToMessagesBlackList.isChecked()) affectations |= ApplicationDatabaseDriver.FLAG_AFFECTS_ANY_MESSAGE;
		return affectations;
	}

	private String getContactName() {
		return iContactName;
	}

	public static void show(final Activity activity, String number, boolean blacklist_calls, boolean blacklist_messages) {
		// This is the same test as isAvailable; when neither preference is "black-list", nothing
		// is shown.
		if ("black-list".equals(ApplicationPreferences.getString("what-calls-add-to-the-list", ApplicationPreferences.WHAT_CALLS_ADD_TO_THE_LIST_DEFAULT)) || "black-list".equals(ApplicationPreferences.getString("what-messages-add-to-the-list", ApplicationPreferences.WHAT_MESSAGES_ADD_TO_THE_LIST_DEFAULT))) {
			AddToBlackListDialog d = new AddToBlackListDialog(activity, number, blacklist_calls, blacklist_messages);
			d.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.accept_button), new AlertDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AddToBlackListDialog d = (AddToBlackListDialog) dialog;
					// The cast holds because this listener is registered only on this dialog, and
					// the toast appears only when addNumber returns true.
					if (NumberExceptionsManagementFragment.addNumber(activity, d.getNumberValue(), d.getNumberType(), d.getAffectations(), d.getContactName())) Toast.makeText(activity, R.string.added_to_blacklist, Toast.LENGTH_LONG).show();
				}
			});
			// A null listener makes Cancel simply close the dialog.
			d.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel_button), (AlertDialog.OnClickListener) null);
			d.show();
		}
	}

	/**
	 * Returns true when either the calls or the messages preference is "black-list", which are the
	 * only cases in which show opens the dialog.
	 */
	public static boolean isAvailable() {
		if ("black-list".equals(ApplicationPreferences.getString("what-calls-add-to-the-list", ApplicationPreferences.WHAT_CALLS_ADD_TO_THE_LIST_DEFAULT))) return true;
		if ("black-list".equals(ApplicationPreferences.getString("what-messages-add-to-the-list", ApplicationPreferences.WHAT_MESSAGES_ADD_TO_THE_LIST_DEFAULT))) return true;
		return false;
	}
}
