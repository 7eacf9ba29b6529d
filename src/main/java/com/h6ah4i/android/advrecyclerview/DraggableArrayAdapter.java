/*
 * Backs a RecyclerView with a DataProvider and supports drag-to-reorder rows through the
 * advrecyclerview draggable API. View types and view holders come from the
 * OnDrawableArrayAdapterEventListener, and binding is handed to the holder with the provider's
 * item. Stable ids come from each Data's id, so RecyclerView can track rows across moves. A drag
 * starts only when the touch falls inside the holder's drag handle. Each move reaches the provider
 * only after the listener allows it.
 */
package com.h6ah4i.android.advrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.h6ah4i.android.advrecyclerview.common.data.DataProvider;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

public class DraggableArrayAdapter extends RecyclerView.Adapter<DraggableArrayAdapter.DrawableItem> implements DraggableItemAdapter<DraggableArrayAdapter.DrawableItem> {

    private final OnDrawableArrayAdapterEventListener iListener;
    private final DataProvider iDataProvider;

    public DraggableArrayAdapter(OnDrawableArrayAdapterEventListener listener, DataProvider dataProvider) {
        iListener = listener;
        iDataProvider = dataProvider;
        // Stable ids need getItemId to return a fixed value per item; Data.id is assigned once
        // when the Data is built.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        return iDataProvider.getItem(position).id;
    }

    @Override
    public int getItemViewType(int position) {
        return iListener.onItemViewTypeRequired(iDataProvider, position);
    }

    @Override
    public DrawableItem onCreateViewHolder(ViewGroup parent, int viewType) {
        return iListener.onNewDrawableItemRequired(this, iDataProvider, viewType);
    }

    @Override
    public void onBindViewHolder(final DrawableItem holder, int position) {
        holder.onBindView(iDataProvider.getItem(position), position);
    }

    @Override
    public void onViewDetachedFromWindow(DrawableItem holder) {
        // Lets holders release per-view state; the default DrawableItem implementation does
        // nothing.
        holder.onViewDetachedFromWindow();
    }

    @Override
    public int getItemCount() {
        return iDataProvider.getCount();
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        // Equal positions are ignored. The provider changes before notifyItemMoved, so anything
        // RecyclerView reads afterwards already reflects the move. A refused move leaves both the
        // data and the views unchanged.
        if (fromPosition != toPosition) {
            if (iListener.onRequestMoveItemPermission(iDataProvider, fromPosition, toPosition) == true) {
            	iDataProvider.moveItem(fromPosition, toPosition);
            	notifyItemMoved(fromPosition, toPosition);
            }
        }
    }

    @Override
    public boolean onCheckCanStartDrag(DrawableItem holder, int position, int x, int y) {
    	boolean result = false;
        // No drag starts when the holder returns null for its container or its drag handle.
        View containerView = holder.getContainer(holder.getView());
        View dragHandleView = holder.getDragHandle(holder.getView());
        if ((containerView != null) && (dragHandleView != null)) {
	        // The touch point is moved into the container's frame by subtracting its left or top
	        // plus rounded translation, then tested against the handle's bounds in its parent. For
	        // example, container left 10 and touch x 50 give 40, which hits a handle spanning 30
	        // to 60.
	        result = ViewUtils.hitTest(dragHandleView, x - (containerView.getLeft() + (int) (containerView.getTranslationX() + 0.5f)), y - (containerView.getTop() + (int) (containerView.getTranslationY() + 0.5f)));
        }
        return result;
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(DrawableItem holder, int position) {
        // Null sets no range limit on where the item may be dragged.
        return null;
    }

    @Override
    public void onItemDragStarted(int position) {
        // Rebinds every row at drag start and again at drag end, so rows can redraw for the
        // changed drag state.
        notifyDataSetChanged();
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
        notifyDataSetChanged();
    }
    
    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
    	return false;
    }

    /**
     * Scans from the last item down and compares by reference. It returns the highest matching
     * index, or -1 when the object is absent.
     */
    public int getPosition(Object object) {
    	for (int i = iDataProvider.getCount() - 1; i >= 0; i --)
    		if (iDataProvider.getItem(i).object == object)
    			return i;
		return -1;
	}
    
    /**
     * Supplied by the owner to pick view types, build holders for them, and approve or refuse each
     * move.
     */
    public interface OnDrawableArrayAdapterEventListener {
    	public abstract int onItemViewTypeRequired(DataProvider provider, int position);
    	public abstract DrawableItem onNewDrawableItemRequired(DraggableArrayAdapter adapter, DataProvider provider, int viewType);
    	boolean onRequestMoveItemPermission(DataProvider provider, int fromPosition, int toPosition);
    }

    /**
     * Base holder that keeps its adapter, provider and root view; subclasses supply the container
     * view, the drag-handle view and the binding code.
     */
    public static abstract class DrawableItem extends AbstractDraggableItemViewHolder {
    	
    	private final DraggableArrayAdapter iAdapter;
    	private final DataProvider iDataProvider;
    	private final View iView;

    	protected DrawableItem(DraggableArrayAdapter adapter, DataProvider provider, View view) {
            super(view);
            iAdapter = adapter;
            iDataProvider = provider;
            iView = view;
        }
        
        protected DraggableArrayAdapter getAdapter() {
			return iAdapter;
		}
        
        protected DataProvider getDataProvider() {
			return iDataProvider;
		}

        /**
         * Called from the adapter's onBindViewHolder; passes the stored root view to the
         * subclass's binding method.
         */
        private void onBindView(DataProvider.Data data, int position) {
        	onBindView(iView, data, position);
        }
        	
        private View getView() {
            return iView;
        }

        public int getPosition(Object object) {
			return iAdapter.getPosition(object);
		}

		public abstract View getContainer(View view);

		public abstract View getDragHandle(View view);
		
		public void onViewDetachedFromWindow() {}

		public abstract void onBindView(View view, DataProvider.Data data, int position);
    }
    
    private static class ViewUtils {
        public static boolean hitTest(View v, int x, int y) {
            // Translation is rounded by adding 0.5 and truncating, so a positive 2.6 becomes 3.
            // All four edges count as inside.
            final int tx = (int) (v.getTranslationX() + 0.5f);
            final int ty = (int) (v.getTranslationY() + 0.5f);
            final int left = v.getLeft() + tx;
            final int right = v.getRight() + tx;
            final int top = v.getTop() + ty;
            final int bottom = v.getBottom() + ty;

            return ((x >= left) && (x <= right) && (y >= top) && (y <= bottom));
        }
    }    

}
