// Stand-in for the support library's ActionBarDrawerToggle: a DrawerLayout listener that shows a
// three-bar indicator on the activity's action bar home button and opens or closes the start
// drawer when that button (android.R.id.home) is selected.
package android.support.v7.app;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

    private final Activity iActivity;
    private final DrawerLayout iDrawerLayout;
    private final int iOpenDrawerContentDescription, iCloseDrawerContentDescription;
    private BarsDrawable iIndicator;

    /**
     * The two strings describe the home button for accessibility: the first while the drawer is
     * closed (it opens it), the second while it is open.
     */
    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        iActivity = activity;
        iDrawerLayout = drawerLayout;
        iOpenDrawerContentDescription = openDrawerContentDescRes;
        iCloseDrawerContentDescription = closeDrawerContentDescRes;
    }

    /**
     * Puts the indicator and the description matching the drawer's state on the action bar.
     */
    public void syncState() {
        android.app.ActionBar actionBar = iActivity.getActionBar();
        if (actionBar == null) return;
        if (iIndicator == null) iIndicator = new BarsDrawable(actionBar.getThemedContext().getResources().getDisplayMetrics().density, getIndicatorColor(actionBar));
        actionBar.setHomeAsUpIndicator(iIndicator);
        actionBar.setHomeActionContentDescription(isDrawerOpen() ? iCloseDrawerContentDescription : iOpenDrawerContentDescription);
    }

    /**
     * Opens or closes the drawer when the item is the home button; true when it was handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if ((item == null) || (item.getItemId() != android.R.id.home)) return false;
        // Every open drawer is closed, not only the start one as in the library's toggle.
        if (isDrawerOpen()) iDrawerLayout.closeDrawers();
        else if (iDrawerLayout.getDrawerLockMode(Gravity.START) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED) iDrawerLayout.openDrawer(Gravity.START);
        return true;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        syncState();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        syncState();
    }

    private boolean isDrawerOpen() {
        return iDrawerLayout.isDrawerOpen(Gravity.START);
    }

    private static int getIndicatorColor(android.app.ActionBar actionBar) {
        TypedArray values = actionBar.getThemedContext().obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try {
            return values.getColor(0, 0xffffffff);
        } finally {
            values.recycle();
        }
    }

    /**
     * Three horizontal bars, 18 by 12 dp, centred in 24 dp.
     */
    private static class BarsDrawable extends Drawable {

        private final Paint iPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float iDensity;

        BarsDrawable(float density, int color) {
            iDensity = density;
            iPaint.setColor(color);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float width = 18 * iDensity, thickness = 2 * iDensity, step = 5 * iDensity;
            float left = bounds.exactCenterX() - width / 2, top = bounds.exactCenterY() - step - thickness / 2;
            for (int i = 0; i < 3; i++) canvas.drawRect(left, top + i * step, left + width, top + i * step + thickness, iPaint);
        }

        @Override
        public int getIntrinsicWidth() {
            return Math.round(24 * iDensity);
        }

        @Override
        public int getIntrinsicHeight() {
            return Math.round(24 * iDensity);
        }

        @Override
        public void setAlpha(int alpha) {
            iPaint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            iPaint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
