/*
 * Adapts id-to-label string pairs to a spinner, keeping them in its own SparseArray so that
 * positions follow ascending id order and each item's id is its key. getView and getDropDownView
 * inflate a new row on every call, ignoring convertView, and shorten the label with
 * StringUtilities.reduce to 25 or 40 characters. addItem calls notifyDataSetChanged, which runs
 * every registered DataSetObserver on the calling thread.
 */
package com.briravex.utilities;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.briravex.telephonydatabackup.R;

import java.util.ArrayList;
import java.util.List;

public class EnhancedSpinnerAdapter implements SpinnerAdapter {
	public static final int NO_ITEM = -1;
	private static final int MAX_SHORT_TITLE_LENGTH = 25;
	private static final int MAX_DROP_DOWN_TITLE_LENGTH = 40;
	
	private Context iContext;
	private SparseArray<String> iItems;
	private List<DataSetObserver> iObservers;
	
	public EnhancedSpinnerAdapter(Context context, SparseArray<String> items) {
		iContext = context;
		iItems = new SparseArray<String>();
		if (items != null) {
			// Entries are copied one by one, so later changes to the caller's SparseArray do not
			// reach this adapter.
			for (int i = 0; i < items.size(); ++i) iItems.put(items.keyAt(i), items.valueAt(i));
		}
		iObservers = new ArrayList<DataSetObserver>();
	}

	EnhancedSpinnerAdapter(Context context) { this(context, (SparseArray<String>)null); }
	
	public EnhancedSpinnerAdapter(Context context, List<String> items) {
		this(context);
		if (items != null) {
			// Each list index becomes the item's id, so at first position and id are the same.
			for (int i = 0; i < items.size(); ++i) { iItems.put(i, items.get(i)); }
		}
	}
	
	public EnhancedSpinnerAdapter(Context context, String [] items) {
		this(context);
		if (items != null) {
			for (int i = 0; i < items.length; ++i) { iItems.put(i, items[i]); }
		}
	}
	
	public int addItem(int id, String value) {
		iItems.put(id, value);
		notifyDataSetChanged();
		// This equals the new item's position only when id is the largest key, because SparseArray
		// sorts by key: with ids 5 and 9, addItem(3, v) returns 2 although the item sits at
		// position 0. An existing id has its value replaced and the size stays the same.
		return iItems.size()-1;
	}
	
	/**
	 * The id is the current count; with ids 0 and 2, for example, this gives id 2 and replaces
	 * that value rather than adding one.
	 */
	public void addItem(String value) { addItem(iItems.size(), value); }
	
	@Override
	public int getCount() { return iItems.size(); }

	@Override
	public Object getItem(int position) { return iItems.valueAt(position); }

	@Override
	public long getItemId(int position) { return iItems.keyAt(position); }
	
	/**
	 * Linear scan over keys that returns a position, not an id, or NO_ITEM when nothing matches.
	 */
	public int getItemIndex(long id) {
		for (int i = 0; i < iItems.size(); ++i) if (iItems.keyAt(i) == id) return i;
		return NO_ITEM;
	}
	
	public int getItemIndex(String value) {
		// Returns the position of the first label equal to value.
		for (int i = 0; i < iItems.size(); ++i) if (iItems.valueAt(i).equals(value)) return i;
		return NO_ITEM;
	}

	@Override
	public boolean hasStableIds() { return false; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
		TextView textView = (TextView) view .findViewById(android.R.id.text1);
		textView.setText(StringUtilities.reduce((String)getItem(position), MAX_SHORT_TITLE_LENGTH));
		return view;
	}

	@Override
	public int getItemViewType(int position) { return android.R.layout.simple_spinner_item; }

	@Override
	public int getViewTypeCount() { return 1; }

	@Override
	public boolean isEmpty() { return getCount() == 0; }

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Null and already registered observers are ignored, so each observer gets one onChanged
		// per change.
		synchronized (iObservers) { if (observer != null && iObservers.contains(observer) == false) iObservers.add(observer); }
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		synchronized (iObservers) { if (observer != null) iObservers.remove(observer); }
	}
	
	public void notifyDataSetChanged() {
		synchronized (iObservers) { for (DataSetObserver observer : iObservers)  observer.onChanged(); }
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.simple_spinner_dropdown_item, parent, false);
		TextView textView = (TextView) view .findViewById(android.R.id.text1);
		textView.setText(StringUtilities.reduce((String)getItem(position), MAX_DROP_DOWN_TITLE_LENGTH));
		return view;
	}
	
	/**
	 * Ids come out in position order, in step with getValues.
	 */
	public List<Integer> getIdentifiers() {
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < iItems.size(); ++i) list.add(iItems.keyAt(i));
		return list;
	}

	public List<String> getValues() {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < iItems.size(); ++i) list.add(iItems.valueAt(i));
		return list;
	}
}
