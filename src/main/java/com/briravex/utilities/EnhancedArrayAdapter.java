/*
 * Array adapter that hides items whose isVisible() is false: getCount, getItem and positions count
 * only visible items, while methods that call the super versions see every stored item. Views are
 * inflated from each item's own layout, and the layout array given to the constructor defines the
 * view types, so getItemViewType maps an item's layout to its index there. Selection flags live in
 * the items; the adapter only tracks selecting mode and forwards changes to one listener.
 */
package com.briravex.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class EnhancedArrayAdapter extends ArrayAdapter<EnhancedListItem> {
	public interface OnSelectionChanged {
		public void onSelectionChanged(EnhancedArrayAdapter adapter);
	}

	/**
	 * Layout resource ids, one per view type; null means a single view type.
	 */
	private int[] iLayoutViews;
	private boolean iSelecting = false;
	private OnSelectionChanged iOnSelectionChanged = null;

	public EnhancedArrayAdapter(Context context, int[] layoutViews) {
		super(context, 0, new ArrayList<EnhancedListItem>());
		iLayoutViews = layoutViews;
	}

	public EnhancedArrayAdapter(Context context) {
		this(context, null);
	}

	/**
	 * Only visible items count, so the list shows fewer rows while items are hidden.
	 */
	@Override
	public int getCount() {
		int result = 0;
		int count = super.getCount();
		for (int i = 0; i < count; i++) {
			if (super.getItem(i).isVisible()) ++result;
		}
		return result;
	}
	
	public int getTotalCount() {
		return super.getCount();
	}
	
	/**
	 * Maps a visible position to a stored item by counting down over visible items. Example: with
	 * A visible, B hidden and C visible, index 1 drops to 0 at A, skips B and reaches -1 at C. A
	 * position past the last visible item gives null.
	 */
	@Override
	public EnhancedListItem getItem(int index) {
		EnhancedListItem result = null;
		int count = super.getCount();
		for (int i = 0; (i < count) && (result == null); i++) {
			EnhancedListItem item = super.getItem(i);
			if (item.isVisible()) {
				if (-- index < 0) result = item;
			}
		}
		return result;
	}

	public List<EnhancedListItem> getAllItems() {
		List<EnhancedListItem> result = new ArrayList<EnhancedListItem>();
		int count = super.getCount();
		for (int i = 0; i < count; i++) {
			result.add(super.getItem(i));
		}
		return result;
	}

	public List<EnhancedListItem> getItems() {
		List<EnhancedListItem> result = new ArrayList<EnhancedListItem>();
		int count = super.getCount();
		for (int i = 0; i < count; i++) {
			EnhancedListItem item = super.getItem(i);
			if (item.isVisible()) result.add(item); 
		}
		return result;
	}
	
	/**
	 * Uses visible positions, so hidden items are left out.
	 */
	public List<EnhancedListItem> getItems(int layout) {
		List<EnhancedListItem> result = new ArrayList<EnhancedListItem>();
		for (int i = 0, count = getCount(); i < count; i++) {
			EnhancedListItem item = getItem(i);
			if (item.getLayout() == layout) result.add(item);
		}
		return result; 
	}
	
	/**
	 * Returns a visible position, or -1 when the object is hidden or absent; items are compared by
	 * identity.
	 */
	@Override
	public int getPosition(EnhancedListItem object) {
		int count = super.getCount();
		for (int i = 0; i < count; i++) {
			if (getItem(i) == object) return i;
		}
		return -1;
	}
	
	/**
	 * Checks every stored item, hidden ones included.
	 */
	public boolean contains(int layout) {
		int count = super.getCount();
		for (int i = 0; i < count; i++) {
			if (super.getItem(i).getLayout() == layout) return true;
		}
		return false;
	}
	
	@SuppressWarnings("rawtypes")
	public boolean contains(Class classs) {
		int count = super.getCount();
		for (int i = 0; i < count; i++) {
			Class itemClass = (super.getItem(i)).getClass();
			if (itemClass.equals(classs)) return true;
			// Items of a subclass of the given class match too.
			if (classs.isAssignableFrom(itemClass)) return true;
		}
		return false;
	}
	
	/**
	 * position is a visible position.
	 */
	@Override
	public boolean isEnabled(int position) {
		return getItem(position).isEnabled();
	}
	
	public boolean isVisible(int position) {
		return getItem(position).isVisible();
	}
	
	public void addAll(List<? extends EnhancedListItem> items) {
		if (items != null) {
			for (EnhancedListItem item : items) {
				add(item);
			}
		}
	}

	public void reload(List<? extends EnhancedListItem> items) {
		clear();
		addAll(items);
	}

	@Override
	public int getViewTypeCount() {
		// Items should use only layouts listed here; an unlisted layout maps to type 0 and can be
		// handed a recycled view from another layout.
		return (iLayoutViews == null) ? 1 : iLayoutViews.length;
	}

	@Override
	public int getItemViewType(int position) {
		if (iLayoutViews != null) {
			EnhancedListItem item = getItem(position);
			int layout = item.getLayout();
			for (int i = 0; i < iLayoutViews.length; i++) {
				if (iLayoutViews[i] == layout) return i; 
			}
		}
		return 0;
	}

	/**
	 * A recycled view is reused as is, relying on getItemViewType to supply one of the same
	 * layout; the item then fills it in.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EnhancedListItem item = getItem(position);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(item.getLayout(), null);
		}
		item.initializeView(getContext(), convertView, position);
		return convertView;
	}
	
	/**
	 * index is a visible position; one past the visible items removes nothing and returns null.
	 */
	public EnhancedListItem remove(int index) {
		EnhancedListItem result = getItem(index);
		if (result != null) remove(result);
		return result;
	}
	
	/**
	 * Refreshes the list so the rows can redraw for the new mode.
	 */
	public void setSelecting(boolean status) {
		iSelecting = status;
		notifyDataSetChanged();
	}
	
	public boolean isSelecting() {
		return iSelecting;
	}
	
	/**
	 * item and status are not passed on; the listener reads the selection back from the adapter.
	 */
	public void selectionChanged(EnhancedListItem item, boolean status) {
		if (iOnSelectionChanged != null) iOnSelectionChanged.onSelectionChanged(this);
	}
	
	public void setOnSelectionChangedListener(OnSelectionChanged listener) {
		iOnSelectionChanged = listener;
	}
	
	/**
	 * Hidden items never count as selected, even when their own flag is set.
	 */
	public List<EnhancedListItem> getSelectedItems() {
		List<EnhancedListItem> result = new ArrayList<EnhancedListItem>();
		int count = super.getCount();
		for (int i = 0; i < count; i++) {
			EnhancedListItem item = super.getItem(i);
			if (item.isVisible() && item.isSelected()) result.add(item);
		}
		return result;
	}
	
	public boolean selectionExists() {
		int count = super.getCount();
		for (int i = 0; i < count; i++) {
			EnhancedListItem item = super.getItem(i);
			if (item.isVisible() && item.isSelected()) return true;
		}
		return false;
	}
	
	public boolean selectionSupported() {
		int count = super.getCount();
		for (int i = 0; i < count; i++) {
			EnhancedListItem item = super.getItem(i);
			if (item.isVisible() && item.isSelecteable()) return true;
		}
		return false;
	} 
	
	/**
	 * Calls isChanged() on every stored item, hidden ones too, before the views refresh.
	 */
	@Override
	public void notifyDataSetChanged() {
		for (EnhancedListItem item : getAllItems()) {
			item.isChanged();
		}
		super.notifyDataSetChanged();
	}
}
