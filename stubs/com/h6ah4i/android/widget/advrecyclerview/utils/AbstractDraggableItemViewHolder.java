// Stand-in for the advrecyclerview library's AbstractDraggableItemViewHolder: the base of row
// holders whose rows RecyclerViewDragDropManager may drag.
package com.h6ah4i.android.widget.advrecyclerview.utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The library's class also keeps drag state flags (getDragStateFlags, setDragStateFlags), which
 * this one lacks.
 */
public abstract class AbstractDraggableItemViewHolder extends RecyclerView.ViewHolder {

    public AbstractDraggableItemViewHolder(View itemView) {
        super(itemView);
    }
}
