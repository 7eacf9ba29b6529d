/*
 * Adds whole-list operations to DataProvider: clear removes the first item until the count is
 * zero, and reload replaces the contents with the given list, adding nothing for null.
 */
package com.briravex.utilities;

import com.h6ah4i.android.advrecyclerview.common.data.DataProvider;

import java.util.List;

public class EnhancedDataProvider extends DataProvider {
	public void clear() {
		while (getCount() != 0) {
			removeItem(0);
		}
	}
	
	public void addAll(List<?extends Object> items) {
		if (items != null) {
			for (Object item : items) {
				addItem(item);
			}
		}
	}

	public void reload(List<?extends Object> items) {
		clear();
		addAll(items);
	}
}
