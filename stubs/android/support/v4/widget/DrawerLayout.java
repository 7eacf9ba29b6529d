// Stand-in for the support library's DrawerLayout: a FrameLayout whose children with a left/start
// (or right/end) android:layout_gravity are drawers. A closed drawer is GONE; an open one is shown
// over the dimmed content, and a tap on the content beside it closes it. Listeners hear of every
// drawer that opens or closes. Drawers open and close at once, without sliding; there is no edge
// swipe, so they open only through openDrawer (the toggle's home button or the caller).
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class DrawerLayout extends FrameLayout {

    public static final int LOCK_MODE_UNLOCKED = 0;

    public static final int LOCK_MODE_LOCKED_CLOSED = 1;

    private static final int SCRIM_COLOR = 0x99000000;

    private final List<DrawerListener> iListeners = new ArrayList<DrawerListener>();
    private final List<View> iOpenDrawers = new ArrayList<View>();
    private int iLockMode = LOCK_MODE_UNLOCKED;
    private boolean iClosingByTap;

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addDrawerListener(DrawerListener listener) {
        if ((listener != null) && (! iListeners.contains(listener))) iListeners.add(listener);
    }

    public void openDrawer(int gravity) {
        // With no drawer on that side this stub fails with NullPointerException; the library
        // throws IllegalArgumentException.
        View drawer = findDrawer(gravity);
        if (iOpenDrawers.contains(drawer)) return;
        iOpenDrawers.add(drawer);
        drawer.setVisibility(View.VISIBLE);
        invalidate();
        for (DrawerListener listener : new ArrayList<DrawerListener>(iListeners)) listener.onDrawerOpened(drawer);
    }

    public void closeDrawers() {
        for (View drawer : new ArrayList<View>(iOpenDrawers)) {
            iOpenDrawers.remove(drawer);
            drawer.setVisibility(View.GONE);
            invalidate();
            for (DrawerListener listener : new ArrayList<DrawerListener>(iListeners)) listener.onDrawerClosed(drawer);
        }
    }

    public boolean isDrawerOpen(int gravity) {
        View drawer = findDrawer(gravity);
        return (drawer != null) && iOpenDrawers.contains(drawer);
    }

    /**
     * Locking closed closes any open drawer, and the toggle then no longer opens it; direct calls
     * to openDrawer still do.
     */
    public void setDrawerLockMode(int lockMode) {
        iLockMode = lockMode;
        if (lockMode == LOCK_MODE_LOCKED_CLOSED) closeDrawers();
    }

    public int getDrawerLockMode(int gravity) {
        // The gravity is ignored: one lock mode covers every drawer here, while the library keeps
        // one per side.
        return iLockMode;
    }

    /**
     * The drawer child on the given side (left/start or right/end), or null.
     */
    private View findDrawer(int gravity) {
        int side = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        if ((side != Gravity.LEFT) && (side != Gravity.RIGHT)) return null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (getDrawerSide(child) == side) return child;
        }
        return null;
    }

    private int getDrawerSide(View child) {
        if (! (child.getLayoutParams() instanceof FrameLayout.LayoutParams)) return 0;
        int gravity = ((FrameLayout.LayoutParams) child.getLayoutParams()).gravity;
        if (gravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY) return 0;
        int side = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        return ((side == Gravity.LEFT) || (side == Gravity.RIGHT)) ? side : 0;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Drawers start closed.
        if ((getDrawerSide(child) != 0) && (! iOpenDrawers.contains(child))) child.setVisibility(View.GONE);
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        iOpenDrawers.remove(child);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The content drawn so far is dimmed under an open drawer.
        if (iOpenDrawers.contains(child)) canvas.drawColor(SCRIM_COLOR);
        return super.drawChild(canvas, child, drawingTime);
    }

    private boolean isOverOpenDrawer(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        for (View drawer : iOpenDrawers) {
            if ((x >= drawer.getLeft()) && (x < drawer.getRight()) && (y >= drawer.getTop()) && (y < drawer.getBottom())) return true;
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While a drawer is open the content beside it gets no touches.
        if ((! iOpenDrawers.isEmpty()) && (event.getActionMasked() == MotionEvent.ACTION_DOWN) && (! isOverOpenDrawer(event))) return true;
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                iClosingByTap = (! iOpenDrawers.isEmpty()) && (! isOverOpenDrawer(event));
                return iClosingByTap || super.onTouchEvent(event);
            case MotionEvent.ACTION_UP:
                if (iClosingByTap) {
                    iClosingByTap = false;
                    if (! isOverOpenDrawer(event)) closeDrawers();
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (iClosingByTap) {
                    iClosingByTap = false;
                    return true;
                }
                break;
            default:
                if (iClosingByTap) return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Told when a drawer has opened or closed.
     */
    public interface DrawerListener {

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }
}
