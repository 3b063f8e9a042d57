/*
 * Presents a titled list of choices, each a description paired with a value, shown as radio
 * buttons for one choice or as check boxes for many. The constructors convert arrays to lists and
 * pass a multi-select flag to init. init fills the inner adapter with one item per value, checked
 * when that value is in the initial selection. Row clicks and button changes update the items,
 * redraw the list and keep the positive button enabled only while some item is checked.
 * getSelection and getSelected read the checked values back from the adapter.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.briravex.telephonydatabackup.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListSelectionDialog extends AlertDialog {
    private ListViewAdapter iAdapter;
 
    private ListSelectionDialog(Context context) {
    	// Pre-Lollipop devices get the Holo light dialog theme over a transparent window, and
    	// later ones get the app's dialog theme.
    	super(context, (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    
    public ListSelectionDialog(Context context, String text, List<String> descriptions, List<String> values, List<String> selection) {
    	this(context);
    	init(text, descriptions, values, true, selection);
    }
    
    public ListSelectionDialog(Context context, String text, List<String> descriptions, List<String> values, String selection) {
    	this(context);
    	// A single selected value becomes a one-element list, so only items with that value start
    	// checked, and the adapter works in single-select mode.
    	init(text, descriptions, values, false, Arrays.asList(selection));
    }
    
    public ListSelectionDialog(Context context, String text, String[] descriptions, String[] values, String[] selection) {
    	this(context, text, Arrays.asList(descriptions), Arrays.asList(values), Arrays.asList(selection));
    }
    
    public ListSelectionDialog(Context context, String text, String[] descriptions, String[] values, List<String> selection) {
    	this(context, text, Arrays.asList(descriptions), Arrays.asList(values), selection);
    }

    public ListSelectionDialog(Context context, String text, String[] descriptions, String[] values, String selection) {
    	this(context, text, Arrays.asList(descriptions), Arrays.asList(values), selection);
    }

    private void init(String text, List<String> descriptions, List<String> values, boolean is_multiselect, List<String> selection) {
    	View contentView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_selection_dialog, null);
        setTitle(text);
        iAdapter = new ListViewAdapter(getContext(), is_multiselect);
        // descriptions and values are paired by index and the loop runs over values, so
        // descriptions needs at least as many entries. For example, values [a, b, c] with
        // selection [b] give rows that are unchecked, checked, unchecked.
        for (int i = 0; i < values.size(); i++)
        	iAdapter.add(new ListViewItem(descriptions.get(i), values.get(i), selection.contains(values.get(i))));
        ((ListView) contentView.findViewById(R.id.list)).setAdapter(iAdapter);
        setView(contentView);
    }
    
    private void onSelectionChange() {
    	// Called after each change in checked state, so the positive button is enabled exactly
    	// while checkExists finds a checked item.
    	getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(iAdapter.checkExists());
    }
    
    public List<String> getSelection() { return iAdapter.getSelection(); }
    public String getSelected() {
    	List<String> selection = getSelection();
    	// Returns the first checked value in list order, or the first item's value when nothing is
    	// checked. For example, with b and c checked it returns b.
    	return (selection.isEmpty() ? iAdapter.getItem(0).getValue() : selection.get(0));
    }
    
	/**
	 * Holds one row's label and value, plus a mutable checked flag that the adapter's handlers
	 * change.
	 */
	private class ListViewItem {
		private final String		iDescription;
		private final String		iValue;
		private boolean				iChecked;
		
		ListViewItem(String description, String value, boolean checked) {
			super();
			iDescription = description;
			iValue = value;
			iChecked = checked;
		}
		
		public String getDescription() { return iDescription; }
		public String getValue() { return iValue; }
		
		public boolean isChecked() { return iChecked; }
		
		public void setChecked(boolean checked) { iChecked = checked; }
		public void swapChecked() { iChecked = !iChecked; }
	}

	/**
	 * Adapter over ListViewItem rows that also listens to clicks and checks on every row it binds,
	 * finding the item from the position stored in each view's tag.
	 */
	private class ListViewAdapter extends ArrayAdapter<ListViewItem> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
		private final boolean iMultiSelect;
		
		ListViewAdapter(Context context, boolean accept_multi_select) {
			// Resource id 0 is passed because getView inflates and binds every row itself.
			super(context, 0, new ArrayList<ListViewItem>());
			iMultiSelect = accept_multi_select;
		}
		
		private View getMultiSelectView(int position, View view, ViewGroup parent) {
			ListViewItem item = getItem(position);
			if (view == null) view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_selection_dialog_item, null);
			((TextView) view.findViewById(R.id.description)).setText(item.getDescription());
			view.findViewById(R.id.radio).setVisibility(View.GONE);
			CheckBox check_box = (CheckBox) view.findViewById(R.id.check);
			check_box.setVisibility(View.VISIBLE);
			// The listener is removed before setChecked so that binding a recycled view does not
			// fire onCheckedChanged and write this state into the item of the row it last showed.
			check_box.setOnCheckedChangeListener(null);
			check_box.setChecked(item.isChecked());
			check_box.setOnCheckedChangeListener(this);
			// Both the check box and the row carry the position, so onCheckedChanged and onClick
			// resolve the same item.
			check_box.setTag(position);
			view.setTag(position);
			view.setOnClickListener(this);
			return view;
		}

		private View getSingleSelectView(int position, View view, ViewGroup parent) {
			ListViewItem item = getItem(position);
			if (view == null) view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_selection_dialog_item, null);
			((TextView) view.findViewById(R.id.description)).setText(item.getDescription());
			// The shared row layout holds both controls; single mode hides the check box and shows
			// the radio button.
			view.findViewById(R.id.check).setVisibility(View.GONE);
			RadioButton radio_button = (RadioButton) view.findViewById(R.id.radio);
			radio_button.setVisibility(View.VISIBLE);
			radio_button.setOnCheckedChangeListener(null);
			radio_button.setChecked(item.isChecked());
			radio_button.setOnCheckedChangeListener(this);
			radio_button.setTag(position);
			view.setTag(position);
			view.setOnClickListener(this);
			return view;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (iMultiSelect) return getMultiSelectView(position, view, parent);
			else return getSingleSelectView(position, view, parent);
		}

		/**
		 * Checks in multi-select mode and unchecks in either mode are written straight into the
		 * item, with no list refresh, and the positive button follows them.
		 */
		@Override
		public void onCheckedChanged(CompoundButton button_view, boolean is_checked) {
			// In single selection mode a newly checked radio button is handled like a row click
			if ((! iMultiSelect) && is_checked) onClick(button_view);
			else {
				// getView stores the position in each button's tag, so the cast yields the row
				// index.
				getItem((int) button_view.getTag()).setChecked(is_checked);
				onSelectionChange();
			}
		}
		
		@Override
		public void onClick(View view) {
			ListViewItem item = getItem((int) view.getTag());
			// In single mode, clicking an unchecked row unchecks the first checked item, checks
			// this one and redraws the list so the radio buttons show the move. Clicking the row
			// that is already checked does nothing. For example, with rows a (checked) and b,
			// clicking b leaves a unchecked and b checked.
			if ((! iMultiSelect) && (! item.isChecked())) {
				for (int i = 0; i < getCount(); i++) {
					ListViewItem checked_item = getItem(i);
					if (checked_item.isChecked()) {
						checked_item.swapChecked();
						break;
					}
				}
				item.swapChecked();
				onSelectionChange();
				notifyDataSetChanged();
			} else if (iMultiSelect) {
				item.swapChecked();
				onSelectionChange();
				notifyDataSetChanged();
			}
		}
		
		/**
		 * Collects the checked values in list order, and returns an empty list when nothing is
		 * checked.
		 */
		public List<String> getSelection() {
			List<String> selection = new ArrayList<String>();
			for (int i = 0; i < getCount(); i++) {
				ListViewItem item = getItem(i);
				if (item.isChecked()) selection.add(item.getValue());
			}
			return selection;
		}
		
		public boolean checkExists() {
			for (int i = 0; i < getCount(); i++) {
				ListViewItem item = getItem(i);
				if (item.isChecked()) return true;
			}
			return false;
		}
	}
}
