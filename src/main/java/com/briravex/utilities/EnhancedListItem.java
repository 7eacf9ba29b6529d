/*
 * Base for rows of an EnhancedArrayAdapter: each item names its layout and fills a view for a
 * position. It reaches the adapter's context and change notification through the adapter given at
 * construction, and it carries a visibility flag that starts true.
 */
package com.briravex.utilities;

import android.content.Context;
import android.view.View;

public abstract class EnhancedListItem {
	private EnhancedArrayAdapter iAdapter;
	private boolean iVisible;
	
	protected EnhancedListItem(EnhancedArrayAdapter adapter) {
		iAdapter = adapter;
		iVisible = true;
	}
	
	protected Context getContext() {
		return iAdapter.getContext();
	}
	
	protected EnhancedArrayAdapter getAdapter() {
		return iAdapter;
	}
	
	protected void notifyDataSetChanged() {
		iAdapter.notifyDataSetChanged();
	}
	
	public boolean isVisible() {
		return iVisible;
	}
	
	public void setVisible(boolean visible) {
		iVisible = visible;
	}
	
	public abstract int getLayout();
	public abstract void initializeView(Context context, View layout, int position);
	
	public void isChanged() { ; }
	
	public boolean isEnabled() {
		return true;
	}
	
	public boolean isSelecteable() {
		return false;
	}

	public boolean isSelected() {
		return false;
	}
}
