// Stand-in for the support library's RecyclerView: a small vertical list that shows one row per
// adapter position inside a ScrollView. Holders come from the adapter's onCreateViewHolder and are
// bound with onBindViewHolder; every notification rebuilds the rows, keeping the holders whose
// stable id (or, without stable ids, whose view type) still matches. Rows are not animated.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub is a ScrollView; the library's RecyclerView extends ViewGroup directly.
 */
public class RecyclerView extends ScrollView {

    public static final long NO_ID = -1;

    public static final int NO_POSITION = -1;

    private final LinearLayout iRows;
    private final List<ViewHolder> iHolders = new ArrayList<ViewHolder>();
    private final List<OnItemTouchListener> iTouchListeners = new ArrayList<OnItemTouchListener>();
    private final AdapterDataObserver iObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            rebuildRows();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            rebuildRows();
        }
    };

    private Adapter iAdapter;
    private LayoutManager iLayoutManager;
    private ItemAnimator iItemAnimator;
    private OnItemTouchListener iActiveTouchListener;
    private boolean iRebuilding, iRebuildAgain;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        iRows = new LinearLayout(context);
        iRows.setOrientation(LinearLayout.VERTICAL);
        super.addView(iRows, -1, new ScrollView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        iLayoutManager = layoutManager;
        rebuildRows();
    }

    public LayoutManager getLayoutManager() {
        return iLayoutManager;
    }

    public void setItemAnimator(ItemAnimator animator) {
        iItemAnimator = animator;
    }

    /**
     * Null until set here; the library starts with a DefaultItemAnimator.
     */
    public ItemAnimator getItemAnimator() {
        return iItemAnimator;
    }

    @SuppressWarnings("unchecked")
    public void setAdapter(Adapter adapter) {
        if (iAdapter != null) {
            iAdapter.unregisterAdapterDataObserver(iObserver);
            dropRows();
        }
        iAdapter = adapter;
        if (adapter != null) adapter.registerAdapterDataObserver(iObserver);
        rebuildRows();
    }

    public Adapter getAdapter() {
        return iAdapter;
    }

    public void addOnItemTouchListener(OnItemTouchListener listener) {
        iTouchListeners.add(listener);
    }

    public void removeOnItemTouchListener(OnItemTouchListener listener) {
        iTouchListeners.remove(listener);
        if (iActiveTouchListener == listener) iActiveTouchListener = null;
    }

    /**
     * The row under (x, y), given in this view's own coordinates (the scroll offset is added
     * here), or null.
     */
    public View findChildViewUnder(float x, float y) {
        float cx = x + getScrollX() - iRows.getLeft();
        float cy = y + getScrollY() - iRows.getTop();
        for (int i = iRows.getChildCount() - 1; i >= 0; i--) {
            View row = iRows.getChildAt(i);
            float tx = row.getTranslationX(), ty = row.getTranslationY();
            if ((cx >= row.getLeft() + tx) && (cx <= row.getRight() + tx) && (cy >= row.getTop() + ty) && (cy <= row.getBottom() + ty)) return row;
        }
        return null;
    }

    /**
     * The holder of a row shown by this view, or null when the view is not one of its rows.
     */
    public ViewHolder getChildViewHolder(View child) {
        // A view that belongs to another parent gives null here; the library throws
        // IllegalArgumentException.
        for (ViewHolder holder : iHolders) if (holder.itemView == child) return holder;
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) iActiveTouchListener = null;
        if (iActiveTouchListener != null) return true;
        for (OnItemTouchListener listener : new ArrayList<OnItemTouchListener>(iTouchListeners)) {
            if (listener.onInterceptTouchEvent(this, event)) {
                iActiveTouchListener = listener;
                return true;
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        OnItemTouchListener listener = iActiveTouchListener;
        if (listener != null) {
            int action = event.getActionMasked();
            if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) iActiveTouchListener = null;
            listener.onTouchEvent(this, event);
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Takes a row away, telling the adapter that made it that it left the window.
     */
    @SuppressWarnings("unchecked")
    private void dropRow(ViewHolder holder) {
        iRows.removeView(holder.itemView);
        holder.iPosition = NO_POSITION;
        Adapter owner = holder.iOwner;
        holder.iOwner = null;
        if (owner != null) owner.onViewDetachedFromWindow(holder);
    }

    private void dropRows() {
        List<ViewHolder> holders = new ArrayList<ViewHolder>(iHolders);
        iHolders.clear();
        for (ViewHolder holder : holders) dropRow(holder);
    }

    private void rebuildRows() {
        // A notification raised while the rows are being bound is honoured once the current
        // rebuild is over.
        if (iRebuilding) {
            iRebuildAgain = true;
            return;
        }
        iRebuilding = true;
        try {
            do {
                iRebuildAgain = false;
                doRebuildRows();
            } while (iRebuildAgain);
        } finally {
            iRebuilding = false;
        }
    }

    @SuppressWarnings("unchecked")
    private void doRebuildRows() {
        Adapter adapter = iAdapter;
        if ((adapter == null) || (iLayoutManager == null)) {
            dropRows();
            return;
        }
        int count = adapter.getItemCount();
        boolean stable = adapter.hasStableIds();
        List<ViewHolder> unused = new ArrayList<ViewHolder>(iHolders);
        ViewHolder[] holders = new ViewHolder[count];
        int[] types = new int[count];
        long[] ids = new long[count];
        for (int position = 0; position < count; position++) {
            types[position] = adapter.getItemViewType(position);
            ids[position] = stable ? adapter.getItemId(position) : NO_ID;
            for (int i = 0; i < unused.size(); i++) {
                ViewHolder holder = unused.get(i);
                if ((holder.iItemViewType == types[position]) && ((! stable) || (holder.iItemId == ids[position]))) {
                    holders[position] = unused.remove(i);
                    break;
                }
            }
        }
        // Rows that are dropped leave first, so the adapter hears of them before any bind.
        iHolders.clear();
        for (ViewHolder holder : unused) dropRow(holder);
        for (int position = 0; position < count; position++) {
            ViewHolder holder = holders[position];
            if (holder == null) {
                holder = adapter.onCreateViewHolder(this, types[position]);
                holder.iItemViewType = types[position];
                holder.iOwner = adapter;
            }
            holder.iItemId = ids[position];
            holder.iPosition = position;
            iHolders.add(holder);
            View row = holder.itemView;
            if (iRows.getChildAt(position) != row) {
                if (row.getParent() == iRows) iRows.removeView(row);
                ViewGroup.LayoutParams params = row.getLayoutParams();
                if (params == null) params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                iRows.addView(row, position, params);
            }
            adapter.onBindViewHolder(holder, position);
        }
        // Rows are placed at once, so positions under a finger are current before the next frame.
        int width = iRows.getWidth();
        if (width > 0) {
            iRows.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            iRows.layout(iRows.getLeft(), iRows.getTop(), iRows.getLeft() + width, iRows.getTop() + iRows.getMeasuredHeight());
        }
        iRows.requestLayout();
        invalidate();
    }

    /**
     * Hands out rows for the positions of a data set, and is told when the data changes.
     */
    public static abstract class Adapter<VH extends ViewHolder> {

        private final List<AdapterDataObserver> iObservers = new ArrayList<AdapterDataObserver>();
        private boolean iHasStableIds;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_ID;
        }

        /**
         * No check here; the library throws IllegalStateException when this changes while
         * observers are registered.
         */
        public void setHasStableIds(boolean hasStableIds) {
            iHasStableIds = hasStableIds;
        }

        public boolean hasStableIds() {
            return iHasStableIds;
        }

        public void onViewDetachedFromWindow(VH holder) {
        }

        public void registerAdapterDataObserver(AdapterDataObserver observer) {
            // A second registration is ignored here; the library throws IllegalStateException.
            if (! iObservers.contains(observer)) iObservers.add(observer);
        }

        public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
            // An observer that is not registered is ignored here; the library throws
            // IllegalStateException.
            iObservers.remove(observer);
        }

        public final void notifyDataSetChanged() {
            for (AdapterDataObserver observer : new ArrayList<AdapterDataObserver>(iObservers)) observer.onChanged();
        }

        public final void notifyItemMoved(int fromPosition, int toPosition) {
            for (AdapterDataObserver observer : new ArrayList<AdapterDataObserver>(iObservers)) observer.onItemRangeMoved(fromPosition, toPosition, 1);
        }
    }

    public static abstract class AdapterDataObserver {

        public void onChanged() {
        }

        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        }
    }

    /**
     * One row: its view and the position it shows.
     */
    public static abstract class ViewHolder {

        public final View itemView;
        int iPosition = NO_POSITION;
        long iItemId = NO_ID;
        int iItemViewType;
        Adapter iOwner;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /**
         * The adapter position this holder shows, or NO_POSITION when it is not shown.
         */
        public final int getAdapterPosition() {
            return iPosition;
        }
    }

    /**
     * Decides how rows are arranged; this view shows rows only once it has one.
     */
    public static abstract class LayoutManager {
    }

    /**
     * Animates row changes in the library; kept here but rows change without animation.
     */
    public static abstract class ItemAnimator {
    }

    /**
     * Sees touches before the rows do; one that intercepts a gesture gets the rest of it.
     */
    public interface OnItemTouchListener {

        boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event);

        void onTouchEvent(RecyclerView recyclerView, MotionEvent event);
    }
}
