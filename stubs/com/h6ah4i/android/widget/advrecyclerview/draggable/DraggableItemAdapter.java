// Stand-in for the advrecyclerview library's DraggableItemAdapter: what an adapter answers so that
// RecyclerViewDragDropManager can let the user drag its rows to new positions.
package com.h6ah4i.android.widget.advrecyclerview.draggable;

import android.support.v7.widget.RecyclerView;

public interface DraggableItemAdapter<VH extends RecyclerView.ViewHolder> {

    /**
     * Whether a touch at (x, y), relative to the row's view, starts dragging that row.
     */
    boolean onCheckCanStartDrag(VH holder, int position, int x, int y);

    /**
     * The positions the dragged row may move within, or null for the whole list.
     */
    ItemDraggableRange onGetItemDraggableRange(VH holder, int position);

    /**
     * The dragged row crossed into another row's position; the adapter moves its data (or not).
     */
    void onMoveItem(int fromPosition, int toPosition);

    /**
     * Whether the dragged row may be dropped onto the row at dropPosition (a drop onto a row, not
     * a move between rows).
     */
    boolean onCheckCanDrop(int draggingPosition, int dropPosition);

    void onItemDragStarted(int position);

    void onItemDragFinished(int fromPosition, int toPosition, boolean result);
}
