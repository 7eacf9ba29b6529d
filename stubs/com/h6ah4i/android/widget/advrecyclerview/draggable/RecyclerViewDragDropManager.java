// Stand-in for the advrecyclerview library's RecyclerViewDragDropManager: wraps a draggable adapter
// for a RecyclerView and watches that view's touches. A touch going down on a row whose adapter
// answers true to onCheckCanStartDrag starts a drag (onItemDragStarted); as the finger crosses into
// other rows, within the adapter's draggable range, the adapter is asked to move the dragged item
// there (onMoveItem); lifting or cancelling ends the drag (onItemDragFinished). Near the top or
// bottom edge the list scrolls on. Only moves between rows are made, never a drop onto a row, so
// onCheckCanDrop is not asked.
package com.h6ah4i.android.widget.advrecyclerview.draggable;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class RecyclerViewDragDropManager {

    private static final int EDGE_SCROLL_ZONE_DP = 48, EDGE_SCROLL_STEP_DP = 8;

    private WrappedAdapter iWrappedAdapter;
    private RecyclerView iRecyclerView;

    private boolean iDragging;
    private int iFromPosition, iCurrentPosition;
    private ItemDraggableRange iRange;

    /**
     * An adapter for the RecyclerView that hands everything to the given draggable adapter and
     * passes its notifications on.
     */
    public <VH extends RecyclerView.ViewHolder> RecyclerView.Adapter<VH> createWrappedAdapter(RecyclerView.Adapter<VH> adapter) {
        // Stable ids are not required here, whereas the library throws IllegalStateException for
        // an adapter without them.
        WrappedAdapter<VH> wrapped = new WrappedAdapter<VH>(adapter);
        iWrappedAdapter = wrapped;
        return wrapped;
    }

    /**
     * Starts watching the touches of the RecyclerView that shows the wrapped adapter.
     */
    public void attachRecyclerView(RecyclerView recyclerView) {
        iRecyclerView = recyclerView;
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent event) {
                return (event.getActionMasked() == MotionEvent.ACTION_DOWN) && startDrag(view, event);
            }

            @Override
            public void onTouchEvent(RecyclerView view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_MOVE:
                        dragTo(view, event);
                        break;
                    case MotionEvent.ACTION_UP:
                        finishDrag(view, true);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        finishDrag(view, false);
                        break;
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private boolean startDrag(RecyclerView view, MotionEvent event) {
        if (iDragging || (iWrappedAdapter == null) || (view.getAdapter() != iWrappedAdapter)) return false;
        View row = view.findChildViewUnder(event.getX(), event.getY());
        RecyclerView.ViewHolder holder = (row == null) ? null : view.getChildViewHolder(row);
        int position = (holder == null) ? RecyclerView.NO_POSITION : holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return false;
        // The touch is handed over relative to the row's own view.
        int[] viewLocation = new int[2], rowLocation = new int[2];
        view.getLocationInWindow(viewLocation);
        row.getLocationInWindow(rowLocation);
        int x = (int) (event.getX() + viewLocation[0] - rowLocation[0]);
        int y = (int) (event.getY() + viewLocation[1] - rowLocation[1]);
        DraggableItemAdapter draggable = iWrappedAdapter.iDraggable;
        if (! draggable.onCheckCanStartDrag(holder, position, x, y)) return false;
        ItemDraggableRange range = draggable.onGetItemDraggableRange(holder, position);
        iDragging = true;
        iFromPosition = iCurrentPosition = position;
        iRange = range;
        ViewParent parent = view.getParent();
        if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
        draggable.onItemDragStarted(position);
        return true;
    }

    private void dragTo(RecyclerView view, MotionEvent event) {
        if (! iDragging) return;
        float density = view.getResources().getDisplayMetrics().density;
        float zone = EDGE_SCROLL_ZONE_DP * density;
        int step = Math.round(EDGE_SCROLL_STEP_DP * density);
        if ((event.getY() < zone) && view.canScrollVertically(-1)) view.scrollBy(0, -step);
        else if ((event.getY() > view.getHeight() - zone) && view.canScrollVertically(1)) view.scrollBy(0, step);
        View row = view.findChildViewUnder(event.getX(), event.getY());
        RecyclerView.ViewHolder holder = (row == null) ? null : view.getChildViewHolder(row);
        int target = (holder == null) ? RecyclerView.NO_POSITION : holder.getAdapterPosition();
        if (target == RecyclerView.NO_POSITION) return;
        if (iRange != null) target = Math.max(iRange.getStart(), Math.min(iRange.getEnd(), target));
        // iCurrentPosition follows the item when the adapter reports the move (notifyItemMoved);
        // a refused move leaves it where it was.
        if (target != iCurrentPosition) iWrappedAdapter.iDraggable.onMoveItem(iCurrentPosition, target);
    }

    private void finishDrag(RecyclerView view, boolean result) {
        if (! iDragging) return;
        iDragging = false;
        iRange = null;
        ViewParent parent = view.getParent();
        if (parent != null) parent.requestDisallowInterceptTouchEvent(false);
        iWrappedAdapter.iDraggable.onItemDragFinished(iFromPosition, iCurrentPosition, result);
    }

    private void onItemMoved(int fromPosition, int toPosition) {
        if (iDragging && (fromPosition == iCurrentPosition)) iCurrentPosition = toPosition;
    }

    /**
     * Hands every call to the draggable adapter and passes its notifications on.
     */
    private class WrappedAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

        final RecyclerView.Adapter<VH> iAdapter;
        final DraggableItemAdapter iDraggable;

        WrappedAdapter(RecyclerView.Adapter<VH> adapter) {
            iAdapter = adapter;
            iDraggable = (DraggableItemAdapter) adapter;
            // Only whole-set changes and moves are passed on; inserts, removals and range changes
            // are not, unlike the library's wrapper, which passes every notification.
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                    onItemMoved(fromPosition, toPosition);
                    notifyItemMoved(fromPosition, toPosition);
                }
            });
        }

        @Override
        public boolean hasStableIds() {
            return iAdapter.hasStableIds();
        }

        @Override
        public long getItemId(int position) {
            return iAdapter.getItemId(position);
        }

        @Override
        public int getItemViewType(int position) {
            return iAdapter.getItemViewType(position);
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return iAdapter.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            iAdapter.onBindViewHolder(holder, position);
        }

        @Override
        public void onViewDetachedFromWindow(VH holder) {
            iAdapter.onViewDetachedFromWindow(holder);
        }

        @Override
        public int getItemCount() {
            return iAdapter.getItemCount();
        }
    }
}
