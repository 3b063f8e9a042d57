package com.briravex.utilities;

import android.content.Context;
import android.view.View;

/**
 * Basic list view item object for collections of elements of the same kind managed in a
 * <i>EnhancedArrayAdapter</i>.
 * */
public abstract class EnhancedListItem {
	/**
	 * Every item reports changes to this adapter, and getContext comes from it.
	 */
	private final EnhancedArrayAdapter iAdapter;
	private boolean iVisible;
	private boolean iSelected;
	
	/**
	 * Default constructor.
	 * <p>List items are, by default, visible and not selected.
	 * @param adapter The adapter for the collection of EnhancedListItem objects contained in the view.
	 * */
	protected EnhancedListItem(EnhancedArrayAdapter adapter) {
		iVisible = true;
		iSelected = false;
		iAdapter = adapter;
	}
	
	protected Context getContext() { return iAdapter.getContext(); }
	
	protected EnhancedArrayAdapter getAdapter() { return iAdapter; }
	
	/**
	 * Get visibility state of current item.
	 * @return current item visibility state.
	 * */
	public boolean isVisible() { return iVisible; }

	/**
	 * Set visibility state of current item.
	 * @param visible : If set to false, the item won't be visible. By default value is true.
	 * */
	public void setVisible(boolean visible) {
		// The adapter is notified only on an actual change, so setting the same value again costs
		// nothing.
		if (iVisible != visible) { iVisible = visible; getAdapter().onDataSetChanged(); }
	}
	
	/**
	 * Is this item enabled?
	 * @return true if this view is enabled, false otherwise
	 * */
	public boolean isEnabled() { return true; }

	/**
	 * Get selection state of current item.
	 * @return current item selection state.
	 * */
	public boolean isSelected() { return iSelected; }

	/**
	 * Set selection state of current item.
	 * @param selected : If set to false, the item won't be selected. By default value is false.
	 * */
	public void setSelected(boolean selected) {
		// The adapter receives this item and its new state, and only when the state actually
		// changes.
		if (iSelected != selected) { iSelected = selected; getAdapter().OnSelectionChanged(this, selected); }
	}
	
	/**
	 * Get layout identifier for current item.
	 * @return an identifier for the type of view intended for data represented in the item.
	 * */
	public abstract int getLayout();
	
	/**
	 * Default does nothing. Subclasses fill the view inflated from getLayout here.
	 */
	public void initializeView(Context context, View view, int position) {}
	
	public void isChanged() {}
}
