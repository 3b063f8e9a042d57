/*
 * Asks for one to three text values in a dialog, each field with an optional label and its own
 * rule on whether it may be left empty. The constructors wrap their arguments into parallel arrays
 * for init, which fills that many of the layout's three field slots and hides the rest. The dialog
 * watches the fields that may not be empty. On each edit to them, and once when shown, it enables
 * the positive button only while every such field has text. getText reads the values back by
 * index.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.briravex.telephonydatabackup.R;
import com.briravex.utilities.LogUtilities;

public class MultiEditTextDialog extends AlertDialog implements TextWatcher {
	private Boolean[]	iAcceptEmptyValues;
	private EditText[]	iTextEditViews;
	
	public MultiEditTextDialog(Context context, String value_1, boolean accept_empty_value_1, String label_1) {
		super(context);
		init(new String[] { value_1 }, new Boolean[] { accept_empty_value_1 }, new String[] { label_1 });
		LogUtilities.show(this, "Class created");
	}
	
	public MultiEditTextDialog(Context context, String value_1, boolean accept_empty_value_1, int label_1) {
		// A label resource id of 0 means no label; the null label then hides the label view in
		// init.
		this(context, value_1, accept_empty_value_1, (label_1 == 0) ? null : context.getString(label_1));
	}
	
	public MultiEditTextDialog(Context context, String value_1, boolean accept_empty_value_1) {
		this(context, value_1, accept_empty_value_1, (String) null);
	}
	
	public MultiEditTextDialog(Context context, String value_1, String value_2, boolean accept_empty_value_1, boolean accept_empty_value_2, String label_1, String label_2) {
		super(context);
		init(new String[] { value_1, value_2 }, new Boolean[] { accept_empty_value_1, accept_empty_value_2 }, new String[] { label_1, label_2 });
		LogUtilities.show(this, "Class created");
	}
	
	public MultiEditTextDialog(Context context, String value_1, String value_2, boolean accept_empty_value_1, boolean accept_empty_value_2, int label_1, int label_2) {
		this(context, value_1, value_2, accept_empty_value_1, accept_empty_value_2, (label_1 == 0) ? null : context.getString(label_1), (label_2 == 0) ? null : context.getString(label_2));
	}
	
	public MultiEditTextDialog(Context context, String value_1, String value_2, String value_3, boolean accept_empty_value_1, boolean accept_empty_value_2, boolean accept_empty_value_3, String label_1, String label_2, String label_3) {
		super(context);
		init(new String[] { value_1, value_2, value_3 }, new Boolean[] { accept_empty_value_1, accept_empty_value_2, accept_empty_value_3 }, new String[] { label_1, label_2, label_3 });
		LogUtilities.show(this, "Class created");
	}
	
	public MultiEditTextDialog(Context context, String value_1, String value_2, String value_3, boolean accept_empty_value_1, boolean accept_empty_value_2, boolean accept_empty_value_3, int label_1, int label_2, int label_3) {
		this(context, value_1, value_2, value_3, accept_empty_value_1, accept_empty_value_2, accept_empty_value_3, (label_1 == 0) ? null : context.getString(label_1), (label_2 == 0) ? null : context.getString(label_2), (label_3 == 0) ? null : context.getString(label_3));
	}
	
	/**
	 * values, accept_empty_values and labels are read at the same indexes, and the layout has
	 * three slots, so the arrays need equal lengths of at most three.
	 */
	public void init(String[] values, Boolean[] accept_empty_values, String[] labels) {
		int[] name_ids = { R.id.name_1, R.id.name_2, R.id.name_3 };
		int[] label_ids = { R.id.label_1, R.id.label_2, R.id.label_3 };
    	View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.multi_edit_text_dialog, null);
        iTextEditViews = new EditText[values.length];
        iAcceptEmptyValues = new Boolean[values.length];
        for (int index = 0; index < values.length; index++) {
            ((TextView) view.findViewById(label_ids[index])).setText(labels[index]);
            ((TextView) view.findViewById(label_ids[index])).setVisibility((labels[index] == null) || (labels[index].length() == 0) ? View.GONE : View.VISIBLE);
            iTextEditViews[index] = (EditText) view.findViewById(name_ids[index]);
            iTextEditViews[index].setText(values[index]);
            // Fields that may be empty get no watcher, since their text cannot change the button
            // state.
            if (! accept_empty_values[index]) iTextEditViews[index].addTextChangedListener(this);
            iAcceptEmptyValues[index] = accept_empty_values[index];
		}
        // Slots past the number of values are hidden. For example, two values hide name_3 and
        // label_3.
        for (int index = values.length; index < 3; index++) {
        	view.findViewById(name_ids[index]).setVisibility(View.GONE);
        	view.findViewById(label_ids[index]).setVisibility(View.GONE);
        }
        setView(view);
    }
	
    /**
     * An index past the field count returns null. For example, getText(2) on a two-field dialog
     * gives null.
     */
    public String getText(int index) { return ((index < iTextEditViews.length) ? iTextEditViews[index].getText().toString() : null); }
    public void setInputType(int index, int input_type) { iTextEditViews[index].setInputType(input_type); }
    /**
     * Applies to the first field, matching getText() without an index.
     */
    public void setInputType(int input_type) { setInputType(0, input_type); }
    public String getText() { return getText(0); }
    
	private void setAcceptButtonState() {
		boolean empty_values_accept = true;
		for (int index = 0; index < iTextEditViews.length; index++)
			if (! (iAcceptEmptyValues[index] || (iTextEditViews[index].length() > 0))) { empty_values_accept = false; break; }
		getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(empty_values_accept);
	}
	
	@Override
	public void afterTextChanged(Editable s) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { setAcceptButtonState(); }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    
    @Override
    public void show() {
    	// The dialog's buttons exist only after super.show, so the button state is set after it.
    	super.show();
    	setAcceptButtonState();
		// Focus goes to the first field and the soft keyboard is forced open for typing.
		iTextEditViews[0].requestFocus();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
    
    @Override
    public void dismiss() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the focused view's window token before the dialog window
        // goes away.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        super.dismiss();
    }
}
