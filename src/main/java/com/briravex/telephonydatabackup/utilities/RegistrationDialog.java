/*
 * Dialog that asks for an account, picked in a spinner, and a key, typed in a text field, and
 * enables its positive button only while the key is not empty. init inflates the layout, fills the
 * spinner from Main's registration accounts and registers this dialog for text and selection
 * changes. show gives the positive button this dialog's onClick, which runs the listener stored by
 * setButton instead of the default handling. setButton must therefore be called before show.
 * Callers read the input through getAccount and getKey.
 */
package com.briravex.telephonydatabackup.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.briravex.telephonydatabackup.Main;
import com.briravex.telephonydatabackup.R;
import com.briravex.utilities.EnhancedSpinnerAdapter;
import com.briravex.utilities.LogUtilities;

public class RegistrationDialog extends AlertDialog implements TextWatcher, AdapterView.OnItemSelectedListener, View.OnClickListener {
	private EditText iEditText;
    private Spinner iSpinner;
    private String[] iAccounts;
    private DialogInterface.OnClickListener iButtonPositiveListener = null;
                
    public RegistrationDialog(Context context) {
    	// Before Lollipop it uses the Holo light dialog theme with a transparent window
    	// background; from Lollipop on it uses the app's own dialog theme.
    	super (context, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        init ();
    	LogUtilities.show(this, "Class created");
    }

    public void init() {
    	LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
    	View view = inflater.inflate (R.layout.registration_dialog, null, false);
    	
    	iAccounts = Main.getInstance().getRegistrationAvailableAccounts();
        iSpinner = (Spinner) view.findViewById(R.id.spinner);
        iSpinner.setAdapter(new EnhancedSpinnerAdapter(getContext(), iAccounts));
        iSpinner.setOnItemSelectedListener(this);
        iEditText = (EditText) view.findViewById(R.id.text);
        iEditText.addTextChangedListener(this);

    	setView (view);
    }

    /**
     * Returns null when there are no accounts; otherwise the spinner position indexes iAccounts,
     * the same array given to the adapter.
     */
    public String getAccount () { return (iAccounts.length > 0 ? iAccounts[iSpinner.getSelectedItemPosition()] : null); }
    
    public String getKey () { return iEditText.getText().toString(); }

    @Override
    public void show() {
		super.show();
		// This must follow super.show, since the button exists only once the dialog is created. It
		// also means a positive click no longer closes the dialog by itself, so the stored
		// listener has to dismiss it if needed.
		getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this);
		// Sets the first enabled state, so a dialog opened with an empty key starts with its
		// positive button disabled.
		onIntroducedDataChanged();
        iEditText.requestFocus();
        InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard up for the focused key field.
        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    public void dismiss() {
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } finally {
            // In finally so the dialog still closes if hiding the keyboard throws.
            super.dismiss();
        }
    }

    public void setButton (int which, String text, DialogInterface.OnClickListener listener) {
    	// Only the positive listener is remembered, because onClick is the one that calls it.
    	if (which == BUTTON_POSITIVE) iButtonPositiveListener = listener;
    	super.setButton(which, text, listener);
    }

    @Override
    public void onClick (View v) {
    	// With no positive listener set, a click just closes the dialog.
    	if (iButtonPositiveListener != null) iButtonPositiveListener.onClick(this, BUTTON_POSITIVE);
    	else dismiss ();
    }
    
	private void onIntroducedDataChanged () {
		// Only the key decides the state; a spinner change re-runs this check but cannot change
		// its result.
		boolean enabled = iEditText.getText().toString().length() != 0;
		getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
	}

	@Override
	public void afterTextChanged(Editable s) {}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { onIntroducedDataChanged (); }

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { onIntroducedDataChanged (); }

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {}

}
