/*
 * A list adapter over EnhancedListItem that keeps its own lists instead of the base ArrayAdapter
 * storage: iAllItems holds everything added, and iVisibleItems, iSelectedItems and iSectionsData
 * are derived from it by item visibility, selection and layout. Mutators update the derived lists
 * in place and then call the base notifyDataSetChanged, while the overridden notifyDataSetChanged
 * rebuilds all three from iAllItems. Items whose layout equals iIndexLayout act as fast-scroll
 * section headers, but only when the first visible item is one; otherwise the list has no
 * sections. Shared state is guarded by iLockObject, and base notifications are sent outside that
 * lock.
 */
package com.briravex.utilities;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EnhancedArrayAdapter extends ArrayAdapter<EnhancedListItem> implements SectionIndexer {
	
	private final Object iLockObject;
	private final List<EnhancedListItem> iAllItems;
	private final List<EnhancedListItem> iVisibleItems;
	private final List<EnhancedListItem> iSelectedItems;
	/**
	 * Layout of items treated as section headers; 0 when the constructor is given none.
	 */
	private final int iIndexLayout;
	/**
	 * Layouts in view-type order; null means a single view type.
	 */
	private final int[] iLayoutViews;
	/**
	 * When false, mutators skip notifying until notifyDataSetChanged runs, which turns it back on.
	 */
	private boolean iNotifyOnChange;
	private final List<SectionData> iSectionsData;
	private boolean iShowSections;
    private OnSelectionChanged iOnSelectionChanged;
	
	/**
	 * A section header's padded title, shown as the fast-scroll label through toString, and its
	 * position in iVisibleItems.
	 */
	private class SectionData {
		public final String title;
		public int index;
		
		public SectionData(String pTitle, int pIndex) {
			title = String.format("  %s  ", pTitle);
			index = pIndex;
		}
		
		@Override
		public String toString() { return title; }
	}
    
    public interface OnSelectionChanged {
        public void onSelectionChanged(final EnhancedArrayAdapter pAdapter, final boolean pSelecting);
    }
	
	public EnhancedArrayAdapter(final Context pContext, final int[] pLayoutViews, final int pIndexLayout) {
		// The base class gets an empty list and resource 0; count, item and view lookups are
		// overridden to read iVisibleItems instead.
		super(pContext, 0, new ArrayList<EnhancedListItem>());
    	iLockObject = new Object();
		iAllItems = new ArrayList<EnhancedListItem>();
		iVisibleItems = new ArrayList<EnhancedListItem>();
		iSelectedItems = new ArrayList<EnhancedListItem>();
		iLayoutViews = pLayoutViews;
		iIndexLayout = pIndexLayout;
		iNotifyOnChange = true;
		iSectionsData = new ArrayList<SectionData>();
		// Sections start shown only on KitKat and later, and setShowSections keeps that limit.
		iShowSections = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        iOnSelectionChanged = null;
	}

	public EnhancedArrayAdapter(final Context pContext, final int[] pLayoutViews) { this(pContext, pLayoutViews, 0); }

	public EnhancedArrayAdapter(final Context pContext, final int pIndexLayout) { this(pContext, null, pIndexLayout); }

	public EnhancedArrayAdapter(final Context pContext) { this(pContext, null, 0); }

    /**
     * Returns the live list, not a copy.
     */
    public List<EnhancedListItem> getAllItems() { return iAllItems; }
    
    public List<EnhancedListItem> getItems() { return iVisibleItems; }
    
    /**
     * Filters by layout into a new list; pOnlyVisibles picks iVisibleItems over iAllItems.
     */
    public List<EnhancedListItem> getItems(final int pLayout, final boolean pOnlyVisibles) {
    	synchronized (iLockObject) {
	    	List<EnhancedListItem> result = new ArrayList<EnhancedListItem>();
	    	for (EnhancedListItem item : (pOnlyVisibles ? getItems() : getAllItems()))
	    		if (item.getLayout() == pLayout) result.add(item);
    		return result;
    	}
    }

	@Override
	public int getCount() { return iVisibleItems.size(); }

	@Override
	public EnhancedListItem getItem(final int pPosition) { return iVisibleItems.get(pPosition); }

	@Override
	public int getPosition(final EnhancedListItem pEnhancedListItem) { return iVisibleItems.indexOf(pEnhancedListItem); }
	
	public int indexOf(final EnhancedListItem pEnhancedListItem) { return getItems().indexOf(pEnhancedListItem); }

	/**
	 * Ids are positions, so they shift when items are removed or sorted.
	 */
	@Override
	public long getItemId(final int pPosition) { return pPosition; }
	
	@Override
	public boolean isEnabled(final int pPosition) { return getItem(pPosition).isEnabled(); }

    @Override
    public void add(final EnhancedListItem pEnhancedListItem) {
    	synchronized (iLockObject) {
        	iAllItems.add(pEnhancedListItem);
	    	if (pEnhancedListItem.isVisible()) {
	    		int index = iVisibleItems.size();
	        	iVisibleItems.add(pEnhancedListItem);
	        	// A header opens a section only if it is the first visible item or sections
	        	// already exist; for example, visible layouts header, row, header give sections at
	        	// 0 and 2, while row, header gives none.
	        	if ((pEnhancedListItem.getLayout() == iIndexLayout) && ((index == 0) || (! iSectionsData.isEmpty()))) {
	        		iSectionsData.add(new SectionData(pEnhancedListItem.toString(), index));
	        	}
	        	if (pEnhancedListItem.isSelected()) iSelectedItems.add(pEnhancedListItem);
	    	}
    	}
    	if (iNotifyOnChange) super.notifyDataSetChanged();
    }
    
    public void addAll(List<? extends EnhancedListItem> pEnhancedListItems) {
    	synchronized (iLockObject) {
        	iAllItems.addAll(pEnhancedListItems);
        	// Set when visible items already exist without sections, or when the first visible item
        	// is not an index item.
        	boolean sectionsDisabled = iSectionsData.isEmpty() && (! iVisibleItems.isEmpty());
        	for (int i = 0, size = pEnhancedListItems.size(); i < size; i ++) {
        		EnhancedListItem item = pEnhancedListItems.get(i);
		    	if (item.isVisible()) {
		    		int index = iVisibleItems.size();
		        	iVisibleItems.add(item);
		    		if (sectionsDisabled || (item.getLayout() != iIndexLayout)) {
			        	// A first visible item that is not a header turns sections off for the
			        	// rest of this batch.
			        	if (index == 0) sectionsDisabled = true;
		    		} else {
		        		iSectionsData.add(new SectionData(item.toString(), index));
		        	}
		        	if (item.isSelected()) iSelectedItems.add(item);
		    	}
        	}
    	}
    	if (iNotifyOnChange) super.notifyDataSetChanged();
    }
    
    @Override
    public void addAll(EnhancedListItem ... pEnhancedListItems) {
    	synchronized (iLockObject) {
        	Collections.addAll(iAllItems, pEnhancedListItems);
        	boolean sectionsDisabled = iSectionsData.isEmpty() && (! iVisibleItems.isEmpty());
        	for (EnhancedListItem item : pEnhancedListItems) {
		    	if (item.isVisible()) {
		    		int index = iVisibleItems.size();
		        	iVisibleItems.add(item);
		    		if (sectionsDisabled || (item.getLayout() != iIndexLayout)) {
			        	if (index == 0) sectionsDisabled = true;
		    		} else {
		        		iSectionsData.add(new SectionData(item.toString(), index));
		        	}
		        	if (item.isSelected()) iSelectedItems.add(item);
		    	}
        	}
    	}
    	if (iNotifyOnChange) super.notifyDataSetChanged();
    }
    
    /**
     * Positional insertion throws for any input; items can only be appended.
     */
    @Override
    public void insert(final EnhancedListItem pEnhancedListItem, final int pIndex) { throw new RuntimeException("Unsupported function"); }

    @Override
    public void remove(final EnhancedListItem pEnhancedListItem) {
    	synchronized (iLockObject) {
        	iAllItems.remove(pEnhancedListItem);
	    	// Section indices are visible positions, so they are adjusted only when the item was
	    	// visible.
	    	int index = iVisibleItems.indexOf(pEnhancedListItem);
	    	if (index >= 0) {
	    		// Walks sections from the end, shifting those after the removed position down by
	    		// one, dropping the one that position headed, and stopping at the first earlier
	    		// one; with sections at 0, 3 and 6, removing position 3 leaves 0 and 5.
	    		for (int i = iSectionsData.size() - 1; i >= 0; i --) {
	    			SectionData section = iSectionsData.get(i);
	    			if (section.index > index) section.index --;
	    			else {
	    				if (section.index == index) iSectionsData.remove(i);
	    				break;
	    			}
	    		}
	        	iVisibleItems.remove(index);
	        	iSelectedItems.remove(pEnhancedListItem);
	    	}
    	}
    	if (iNotifyOnChange) super.notifyDataSetChanged();
    }
    
    @Override
    public void clear() {
    	synchronized (iLockObject) {
        	iAllItems.clear();
        	iVisibleItems.clear();
        	iSelectedItems.clear();
        	iSectionsData.clear();
    	}
    	if (iNotifyOnChange) super.notifyDataSetChanged();
    }
    
    @Override
    public void sort(Comparator<? super EnhancedListItem> pComparator) {
    	synchronized (iLockObject) {
        	Collections.sort(iAllItems, pComparator);
        	// Sections keep their old indices until notifyDataSetChanged rebuilds them, at once
        	// while notifications are on.
        	Collections.sort(iVisibleItems, pComparator);
    	}
    	if (iNotifyOnChange) notifyDataSetChanged();
    }
    
    public void reload(final List<? extends EnhancedListItem> pItems) {
    	// With notifications on this notifies twice, once after clear and once after addAll.
    	clear();
    	addAll(pItems);
    }
    
    @Override
    public void notifyDataSetChanged() { 
    	// Rebuilds the derived lists from iAllItems in its current order, so visibility or
    	// selection changed on items directly shows up here; isChanged is called on every item,
    	// visible or not, before its visibility is read.
    	synchronized (iLockObject) {
        	iVisibleItems.clear();
        	iSectionsData.clear();
    		iSelectedItems.clear();
    		List<EnhancedListItem> items = getAllItems();
    		boolean sectionsDisabled = false;
    		for (int i = 0, size = items.size(); i < size; i ++) {
    			EnhancedListItem item = items.get(i);
    			item.isChanged();
		    	if (item.isVisible()) {
		    		int index = iVisibleItems.size();
		        	iVisibleItems.add(item);
		    		if (sectionsDisabled || (item.getLayout() != iIndexLayout)) {
			        	if (index == 0) sectionsDisabled = true;
		    		} else {
		        		iSectionsData.add(new SectionData(item.toString(), index));
		        	}
		        	if (item.isSelected()) iSelectedItems.add(item);
		    	}
    		}
    	}
    	super.notifyDataSetChanged();
    	// Re-enables notifications, so after setNotifyOnChange(false) the next explicit notify
    	// ends the batch.
    	iNotifyOnChange = true; 
    }

    @Override
    public void setNotifyOnChange(final boolean pNotifyOnChange) { iNotifyOnChange = pNotifyOnChange; }

    /**
     * Rebuilds only while notifications are on.
     */
    public void onDataSetChanged() { if (iNotifyOnChange) notifyDataSetChanged(); }
    
    @Override
    public int getViewTypeCount() { return iLayoutViews == null ? 1 : iLayoutViews.length; }

    @Override
    public int getItemViewType(final int pPosition) {
    	// Returns the position of the item's layout in iLayoutViews; a layout not listed falls
    	// back to type 0, as does every item when iLayoutViews is null.
    	if (iLayoutViews != null) {
    		int layout = getItem(pPosition).getLayout();
    		for (int i = 0; i < iLayoutViews.length; i ++) if (iLayoutViews[i] == layout) return i;
    	}
		return 0;
    }

    @Override
    public View getView(final int pPosition, final View pView, final ViewGroup pParent) {
    	EnhancedListItem entry = getItem(pPosition);
    	View result;
       	// A recycled view is reused unchecked, so items of different layouts need distinct view
       	// types through iLayoutViews.
       	if (pView != null) result = pView;
       	else result = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(entry.getLayout(), null);
	        // initializeView binds the item into the view whether it was recycled or newly
	        // inflated.
	        entry.initializeView(getContext(), result, pPosition);
	    return result;
    }

    public void setOnSelectionChangedListener(OnSelectionChanged pOnSelectionChanged) { iOnSelectionChanged = pOnSelectionChanged; }

    /**
     * Scans visible items by their own selected flag rather than reading iSelectedItems.
     */
    public List<EnhancedListItem> getSelection() {
        synchronized (iLockObject) {
        	List<EnhancedListItem> items = new ArrayList<EnhancedListItem>();
        	for (EnhancedListItem item : getItems()) 
        		if (item.isSelected()) items.add(item);
        	return items;
        }
    }

    public void cancelSelection() {
        synchronized (iLockObject) {
        	// Notifications are switched off around the loop, so notifies requested through this
        	// adapter while items are deselected are skipped, leaving a single notify at the end;
        	// the flag is restored afterwards.
        	boolean notify = iNotifyOnChange;
        	iNotifyOnChange = false;
        	for (EnhancedListItem item : getItems()) item.setSelected(false);
        	iSelectedItems.clear();
        	iNotifyOnChange = notify;
        }
    	if (iNotifyOnChange) super.notifyDataSetChanged(); 
    }
    
    public void OnSelectionChanged(final EnhancedListItem pItem, final boolean pSelected) {
        synchronized (iLockObject) {
            // Keeps iSelectedItems free of duplicates; the listener is then told whether any
            // selection remains.
            if (pSelected && (! iSelectedItems.contains(pItem))) iSelectedItems.add(pItem);
            else if (! pSelected) iSelectedItems.remove(pItem);
        }
        if (iOnSelectionChanged != null) iOnSelectionChanged.onSelectionChanged(this, ! iSelectedItems.isEmpty());
    	if (iNotifyOnChange) super.notifyDataSetChanged();
	}
    
    public boolean isSelecting() {
        synchronized (iLockObject) { return ! iSelectedItems.isEmpty(); }
    }
	
	@Override
	public Object[] getSections() {
        synchronized (iLockObject) {
    		// Hidden sections give an empty array, so the fast scroller shows no labels.
    		return iShowSections ? iSectionsData.toArray(new SectionData[iSectionsData.size()]) : new String[0];
        }
	}
	
	@Override
	public int getPositionForSection(final int pSectionIndex) {
        // Maps a section number straight to its header's visible position.
        synchronized (iLockObject) { return iSectionsData.get(pSectionIndex).index; }
	}

	@Override
	public int getSectionForPosition(final int pPosition) {
        synchronized (iLockObject) {
            // Returns the section before the first header past pPosition, floored at 0; with
            // headers at 0, 3 and 6, position 4 stops at i 2 and gives 1, while position 7 runs
            // past all of them and gives 2. With no sections it returns -1.
            for (int i = 0, size = iSectionsData.size(); i < size; i ++) {
                if (pPosition < iSectionsData.get(i).index) return Math.max(0, i - 1); 
            }
            return iSectionsData.size() - 1;
        }
	}

	public void setShowSections(final boolean pShowSections) {
        synchronized (iLockObject) {
		    // Turning sections on is refused before KitKat; turning them off goes through whenever
		    // it changes the value.
		    if ((iShowSections != pShowSections) && ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) || (! pShowSections))) {
		        iShowSections = pShowSections;
		        if (iNotifyOnChange) super.notifyDataSetChanged();
		    }
		}
	}
}
