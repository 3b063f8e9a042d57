/*
 * Lets the user pick a time interval as a number plus a unit chosen from the given unit names. An
 * optional check box, when checked, disables both pickers. init sets up the number picker, the
 * unit spinner and the check box, then applies the check box state once. The dialog is its own
 * check box listener and keeps the pickers in step afterwards. getValue, getType and isChecked
 * read the result.
 */
package com.briravex.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.briravex.telephonydatabackup.R;

public class SelectTimeIntervalDialog extends AlertDialog implements CheckBox.OnCheckedChangeListener {
	private CheckBox iCheckBox;
	/**
	 * False when the check box is hidden; the check box then never disables the pickers, and
	 * isChecked reports false.
	 */
	private boolean iCheckBoxVisible;
	private NumberPicker iNumberPicker;
	private Spinner iSpinner;
	
	public SelectTimeIntervalDialog(Activity owner, String subtitle, int value, int min_value, int max_value, String[] time_units, int selected_time_unit) {
		super(owner);
        init(subtitle, value, min_value, max_value, time_units, selected_time_unit, false, null, false);
	}
	
	public SelectTimeIntervalDialog(Activity owner, String subtitle, int value, int min_value, int max_value, String[] time_units, int selected_time_unit, boolean enable_checkbox, String checkbox_text, boolean checkbox_enabled) {
		super(owner);
        init(subtitle, value, min_value, max_value, time_units, selected_time_unit, enable_checkbox, checkbox_text, checkbox_enabled);
	}
 
	private void init(String subtitle, int value, int min_value, int max_value, String[] time_units, int selected_time_unit, boolean enable_checkbox, String checkbox_text, boolean checkbox_enabled) {
    	View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
    			inflate(R.layout.select_time_interval_dialog, null);
    	
        ((TextView) view.findViewById(R.id.subtitle)).setText(subtitle);
        ((TextView) view.findViewById(R.id.subtitle)).setVisibility((subtitle == null) ? View.GONE : View.VISIBLE);
        
        iNumberPicker = (NumberPicker) view.findViewById(R.id.value);
        iNumberPicker.setMinValue(min_value);
        iNumberPicker.setMaxValue(max_value);
        // A value below the minimum is raised to it. For example, min 1 with value 0 shows 1.
        iNumberPicker.setValue(Math.max(min_value, value));
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, time_units);
  		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
  		iSpinner = (Spinner) view.findViewById(R.id.type);
  		iSpinner.setAdapter(adapter);
  		// selected_time_unit is a position in time_units, the same index that getType returns.
  		iSpinner.setSelection(selected_time_unit);
  		
  		iCheckBoxVisible = enable_checkbox;
  		iCheckBox = (CheckBox) view.findViewById(R.id.checkbox);
  		iCheckBox.setText(checkbox_text);
  		iCheckBox.setChecked(checkbox_enabled);
  		iCheckBox.setVisibility(enable_checkbox ? View.VISIBLE : View.GONE);
  		iCheckBox.setOnCheckedChangeListener(this);
        
		setView(view);
        
  		// setChecked ran before the listener was set, so the handler is called once here to apply
  		// the initial enabled state.
  		onCheckedChanged(iCheckBox, iCheckBox.isChecked());
    }
    
	@Override
	public void onCheckedChanged(CompoundButton button_view, boolean is_checked) {
		// A hidden check box counts as unchecked, so the pickers stay enabled whatever its stored
		// state.
		if (! iCheckBoxVisible) is_checked = false;
		iNumberPicker.setEnabled(! is_checked);
		iSpinner.setEnabled(! is_checked);
	}
    
	/**
	 * A checked state passed to the constructor is ignored here when the check box is hidden.
	 */
	public boolean isChecked() { return (iCheckBoxVisible && iCheckBox.isChecked()); }
	
    public int getValue() { return iNumberPicker.getValue(); }
    public int getType() { return iSpinner.getSelectedItemPosition(); }
}
