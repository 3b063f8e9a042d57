/*
 * Dialog that asks for a phone-number pattern and how it should match: exact, starting with, or
 * ending with. After acceptance the caller reads getText and getNumberType. The accept button is
 * enabled only while the text is non-empty; this is checked on each change and once on show. The
 * soft keyboard is forced open on show and hidden on dismiss.
 */
package com.briravex.telephonydatabackup;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.briravex.utilities.EnhancedSpinnerAdapter;
import com.briravex.utilities.LogUtilities;

public class EditExceptionNumberDialog extends AlertDialog implements TextWatcher {
	private EditText iTextEditView;
	private Spinner iSpinner;
	
	public EditExceptionNumberDialog (Context context) {
		// Before Lollipop the Holo light dialog theme is used and the window background is made
		// transparent; later versions use the app dialog theme.
		super(context, (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		init();
		LogUtilities.show(this, "Class created");
	}
	
	public void init() {
		setTitle(R.string.pick_a_number);
		View v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.edit_exception_number_dialog, null);
		iSpinner = (Spinner) v.findViewById(R.id.type);
		iSpinner.setAdapter(new EnhancedSpinnerAdapter (getContext(), new String [] {
				getContext().getString(R.string.number_exact_match),
				getContext().getString(R.string.any_number_starting_by),
				getContext().getString(R.string.any_number_ending_by)
		}));
		iTextEditView = (EditText) v.findViewById(R.id.value);
		// Phone input type brings up a dial-pad keyboard.
		iTextEditView.setInputType(InputType.TYPE_CLASS_PHONE);
    	iTextEditView.addTextChangedListener(this);
		setView(v);
	}

	public String getText() { return iTextEditView.getText().toString();  }
	// 2 = exact number, 3 = numbers starting with, 4 = numbers ending with
	public int getNumberType() { return (iSpinner.getSelectedItemPosition() == 0) ?
    		ApplicationDatabaseDriver.EXCEPTION_NUMBER_TYPE_IS_PHONE_NUMBER_EXACT : ((iSpinner.getSelectedItemPosition() == 1) ?
       				ApplicationDatabaseDriver.EXCEPTION_NUMBER_TYPE_IS_PHONE_NUMBER_START : ApplicationDatabaseDriver.EXCEPTION_NUMBER_TYPE_IS_PHONE_NUMBER_END); }
	
	/**
	 * getButton only returns the button once the dialog is shown, so this must not run before
	 * show.
	 */
	private void setAcceptButtonState() {
		getButton(BUTTON_POSITIVE).setEnabled(! iTextEditView.getText().toString().isEmpty());
	}

	@Override
	public void afterTextChanged(Editable s) {}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		setAcceptButtonState();
	}
	
	@Override
    public void show() {
		super.show();
		// Runs after super.show, when the button exists; with empty text the button starts
		// disabled.
		setAcceptButtonState();
		iTextEditView.requestFocus();
		((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	@Override
    public void dismiss() {
		((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		super.dismiss();
	}
}
