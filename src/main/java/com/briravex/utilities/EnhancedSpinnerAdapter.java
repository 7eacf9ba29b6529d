/*
 * Feeds a Spinner with text items keyed by long ids, held in a LongSparseArray so positions follow
 * ascending id order. Items come from a constructor or from addItem, which tells registered
 * observers. Views are inflated fresh from platform layouts, with titles shortened to different
 * limits for the closed spinner and the drop-down. Lookups map ids or text back to positions, or
 * NO_ITEM when absent.
 */
package com.briravex.utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EnhancedSpinnerAdapter implements SpinnerAdapter {
	public static final int NO_ITEM = -1;
	
	private static final int MAX_SHORT_TITLE_LENGTH = 25;
	private static final int MAX_DROP_DOWN_TITLE_LENGTH = 40;
	
	private Context iContext;
	private LongSparseArray<String> iItems;
	private List<DataSetObserver> iObservers;
	
	/**
	 * Casting null selects the LongSparseArray overload; a bare null would also match the String[]
	 * and List overloads and not compile.
	 */
	EnhancedSpinnerAdapter(Context context) { this(context, (LongSparseArray<String>) null); }
	
	public EnhancedSpinnerAdapter(Context context, LongSparseArray<String> items) {
		iContext = context;
		iItems = new LongSparseArray<String>();
		if (items != null) for (int i=0; i<items.size(); i++) iItems.put(items.keyAt(i), items.valueAt(i));
		iObservers = new ArrayList<DataSetObserver>();
	}
	
	public EnhancedSpinnerAdapter(Context context, String[] items) {
		this(context);
		if (items != null) for (int i=0; i<items.length; i++) iItems.put(i, items[i]);
	}
	
	public EnhancedSpinnerAdapter(Context context, List<String> items) {
		this(context);
		if (items != null) for (int i=0; i<items.size(); i++) iItems.put(i, items.get(i));
	}
	
	/**
	 * Returns size minus one, the last position. That is the new item's position only when id
	 * sorts after every existing key. Putting an existing id replaces its text without growing the
	 * list.
	 */
	public int addItem(int id, String text) {
		iItems.put(id, text);
		notifyDataSetChanged();
		return iItems.size() - 1;
	}
	
	/**
	 * Uses the current count as the id: with ids 0 and 5, the new id is 2, which sorts between
	 * them and moves id 5 to position 2.
	 */
	public void addItem(String text) { addItem(iItems.size(), text); }
	
	@Override
	public int getCount() { return iItems.size(); }

	@Override
	public Object getItem(int position) { return iItems.valueAt(position); }

	@Override
	public long getItemId(int position) { return iItems.keyAt(position); }
	
	@Override
	public int getItemViewType(int position) { return android.R.layout.simple_spinner_item; }

	@Override
	public int getViewTypeCount() { return 1; }
	
	public int getItemIndex(long id) {
		for (int i=0; i<iItems.size(); i++) if (iItems.keyAt(i) == id) return i;
		return NO_ITEM;
	}
	
	public int getItemIndex(String text) {
		for (int i=0; i<iItems.size(); i++) if (iItems.valueAt(i).equals(text)) return i;
		return NO_ITEM;
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = ((LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(android.R.layout.simple_spinner_item, parent, false);
		((TextView) view.findViewById(android.R.id.text1)).setText(StringUtilities.reduce((String) getItem(position), MAX_SHORT_TITLE_LENGTH));
		return view;
	}
	
	@Override
	public boolean hasStableIds() { return false; }

	@Override
	public boolean isEmpty() {return getCount() == 0; }

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		synchronized (iObservers) { 
			// Null and repeated registrations are ignored, so each observer hears about a change
			// once.
			if (observer != null && iObservers.contains(observer) == false) iObservers.add(observer);
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		synchronized (iObservers) { if (observer != null) iObservers.remove(observer); }
	}
	
	public void notifyDataSetChanged() {
		synchronized (iObservers) { for (DataSetObserver observer : iObservers) observer.onChanged(); }
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = ((LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
		((TextView) view.findViewById(android.R.id.text1)).setText(StringUtilities.reduce((String) getItem(position), MAX_DROP_DOWN_TITLE_LENGTH));
		return view;
	}
	
	/**
	 * Builds new lists in position order; changing them does not touch the adapter.
	 */
	public List<Long> getIdentifiers() {
		List<Long> items = new ArrayList<Long>();
		for (int i=0; i<iItems.size(); i++) items.add(iItems.keyAt(i));
		return items;
	}
	
	public List<String> getValues() {
		List<String> items = new ArrayList<String>();
		for (int i=0; i<iItems.size(); i++) items.add(iItems.valueAt(i));
		return items;
	}
}
