/*
 * Holds an ordered list of Data entries and keeps one level of undo for the latest removal. Each
 * Data gets its id from a counter shared across all providers, so ids differ even between lists.
 * Most methods synchronize on the provider. moveItem is built from getItem, removeItem and
 * addItem, and the insertion clears the undo record, so a move leaves nothing to undelete.
 */
package com.h6ah4i.android.advrecyclerview.common.data;

import java.util.ArrayList;
import java.util.List;

public class DataProvider {
    
	public static class Data {

        public final int id;
        public Object object;

        public Data(Object object) {
            this.id = getNewId();
            this.object = object;
        }

        @Override
        public String toString() {
            return object == null ? "" : object.toString();
        }
    }

    /**
     * Static so ids stay distinct across providers; the first id handed out is 1.
     */
    private static int iLastAssignedId = 0;
    private final List<Data> iItems;
    private int iLastDeletedIndex;
    private Data iLastDeleted;

    public DataProvider() {
        iLastDeleted = null;
        iItems = new ArrayList<Data>();
    }


    private static synchronized int getNewId() {
        return ++iLastAssignedId;
    }

    synchronized public int getCount() {
        return iItems.size();
    }

    synchronized public Data getItem(int index) {
        return iItems.get(index);
    }

    synchronized public int getIndex(Data object) {
        return iItems.indexOf(object);
    }

    /**
     * Out-of-range positions are ignored and keep the previous undo record. removeItem(Data)
     * relies on this when the item is missing and getIndex returns -1.
     */
    synchronized public void removeItem(int position) {
        if ((position >= 0) && (position < iItems.size())) {
            iLastDeletedIndex = position;
            iLastDeleted = iItems.remove(iLastDeletedIndex);
        }
    }

    synchronized public void removeItem(Data data) {
        removeItem(getIndex(data));
    }

    synchronized public void addItem(int position, Data data) {
        iItems.add(position, data);
        // Any insertion drops the undo record.
        iLastDeleted = null;
    }
    
    public void moveItem(int fromPosition, int toPosition) {
        final Data item = getItem(fromPosition);
        removeItem(fromPosition);
        addItem(toPosition, item);
    }

    synchronized public Data addItem(Object object) {
    	Data data = new Data(object);
    	addItem(iItems.size(), data);
    	return data;
    }

    synchronized public void undelete() {
        // Reinserts at the index the item was removed from, then clears the record, so one removal
        // can be undone only once.
        if (iLastDeleted != null) {
            iItems.add(iLastDeletedIndex, iLastDeleted);
            iLastDeleted = null;
        }
    }

    synchronized public boolean canUndelete() {
        return (iLastDeleted != null);
    }

    synchronized public void cancelUndelete() {
        iLastDeleted = null;
    }
    
    synchronized public Data getLastDeleted() {
    	return iLastDeleted;
    }
}
