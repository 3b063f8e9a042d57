/*
 * A list item for an EnhancedArrayAdapter that can be selected by click or long click and can be
 * hidden by a text filter. Subclasses supply the filter and the values it is matched against.
 * Every change in selection makes the activity rebuild its options menu.
 */
package com.briravex.utilities;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.briravex.telephonydatabackup.R;

public abstract class SelecteableEnhancedListItem extends EnhancedListItem implements View.OnLongClickListener, View.OnClickListener {
	private final Activity iActivity;
	
	public SelecteableEnhancedListItem(Activity activity, EnhancedArrayAdapter adapter) {
		super(adapter);
		iActivity = activity;
	}

	protected Activity getActivity() { return(iActivity); }
	
	protected abstract String getFilter();
	protected abstract String[] getCompareableValues();
	
	@Override
	public void initializeView (Context context, View view, int position) {
		// The background shows the selection state. The long-click listener is removed while the
		// adapter reports that it is selecting.
		view.setBackgroundResource(isSelected() ? R.drawable.grid_selector_gray : R.drawable.grid_selector);
		view.setOnClickListener(this);
		view.setOnLongClickListener(getAdapter().isSelecting() ? null : this);
	}
	
	/**
	 * A click clears an existing selection. It selects the item only while the adapter is
	 * selecting. The return value tells whether the click was consumed.
	 */
	public boolean onClick() {
		if (isSelected()) {
			setSelected(false);
			return(true);
		} else if (getAdapter().isSelecting()) {
			setSelected(true);
			return(true);
		}
		return(false);
	}

	public boolean onLongClick() {
		setSelected(true);
		return(true);
	}

	@Override
	public boolean isVisible() {
		// An item is shown when the base class allows it and the filter is null or empty, or when
		// any value contains the filter as a case-sensitive substring. For example, the filter
		// "55" matches "+34 555".
		if (super.isVisible()) {
			String pattern = getFilter();
			if (pattern == null || pattern.length() == 0) return(true);
			for (String value : getCompareableValues())
				if (value.contains(pattern))
					return(true);
		}
		return(false);
	}
	
	@Override
	public void setSelected(boolean value) {
        super.setSelected(value);
        // Rebuilds the options menu so its items reflect the new selection.
        getActivity().invalidateOptionsMenu();
    }

}
