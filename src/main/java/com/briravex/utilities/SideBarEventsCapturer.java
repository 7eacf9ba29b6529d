/*
 * Extends ActionBarDrawerToggle to keep the activity title, options menu and an optional listener
 * in step with a DrawerLayout's open or closed state. onDrawerOpened and onDrawerClosed both go
 * through onDrawerStateChanged, which records iOpened, switches titles, notifies the listener and
 * resyncs the toggle indicator. show, hide, enable and disable control the drawer and its lock
 * mode, and iGravity chooses which drawer show opens.
 */
package com.briravex.utilities;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;

public class SideBarEventsCapturer extends ActionBarDrawerToggle {
	
	public interface OnSideBarStateChangedListener {
		public void onSideBarStateChanged(boolean pIsVisible);
	}

	private final AppCompatActivity iActivity;
	/**
	 * Tracks the last settled state reported by the drawer callbacks. show and hide change it only
	 * once those callbacks fire.
	 */
	private boolean iOpened = false;
	private String iOpenedTitle, iClosedTitle;
	private final DrawerLayout iDrawerLayout;
	private OnSideBarStateChangedListener iStateChangedListener;
	/**
	 * enable and disable change the action-bar home button only while this is Gravity.LEFT.
	 */
	private int iGravity = Gravity.LEFT;

	public SideBarEventsCapturer(AppCompatActivity pActivity, DrawerLayout pDrawerLayout, int pOpenedTitleId, int pClosedTitleId, OnSideBarStateChangedListener pStateChangedListener) {
		super(pActivity, pDrawerLayout, pOpenedTitleId, pClosedTitleId);
		iActivity = pActivity;
		// Title ids are resolved to strings once here; setOpenedTitle and setClosedTitle can
		// replace them later.
		iOpenedTitle = iActivity.getString(pOpenedTitleId);
		iClosedTitle = iActivity.getString(pClosedTitleId);
		iDrawerLayout = pDrawerLayout;
		iStateChangedListener = pStateChangedListener;
	}

	public SideBarEventsCapturer(AppCompatActivity pActivity, DrawerLayout pDrawerLayout, int pOpenedTitleId, int pClosedTitleId, OnSideBarStateChangedListener pStateChangedListener, int pGravity) {
		this(pActivity, pDrawerLayout, pOpenedTitleId, pClosedTitleId, pStateChangedListener);
		iGravity = pGravity;
	}
	
	private void onDrawerStateChanged(boolean pIsVisible) {
		iOpened = pIsVisible;
		// UI updates are skipped while the activity is finishing, but the listener is still
		// notified.
		if (iActivity != null && ! iActivity.isFinishing()) {
			iActivity.setTitle(pIsVisible ? iOpenedTitle : iClosedTitle);
			iActivity.invalidateOptionsMenu();
		}
		if (iStateChangedListener != null) iStateChangedListener.onSideBarStateChanged(pIsVisible);
		// syncState redraws the toggle indicator to match the drawer's current position.
		syncState();
	}
	
	/**
     *
     * @param pView The child view that is now hidden
     */
	@Override
	public void onDrawerClosed(View pView) {
		super.onDrawerClosed(pView);
		onDrawerStateChanged(false);
	}

	/** Called when a drawer has settled in a completely open state.
     * The drawer is interactive at this point.
     *
     * @param pView Drawer view that is now open
     */
	@Override
	public void onDrawerOpened(View pView) {
		super.onDrawerOpened(pView);
		onDrawerStateChanged(true);
	}
	
	public void show() { iDrawerLayout.openDrawer(iGravity); }
	
	/**
	 * closeDrawers closes every drawer, not only the one at iGravity.
	 */
	public void hide() { iDrawerLayout.closeDrawers(); }
	
	public boolean isOpened() { return iOpened; }
	
	public void setGravity(int pGravity) { iGravity = pGravity; }
	
	public void disable() {
		iDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		// iOpened is cleared here without waiting for onDrawerClosed. The title and listener are
		// not updated by this method.
		iOpened = false;
		if (iGravity == Gravity.LEFT && iActivity != null && ! iActivity.isFinishing()) {
			ActionBar actionBar = iActivity.getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
		}
		syncState();
	}
	
	public void enable() {
		iDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		if (iGravity == Gravity.LEFT && iActivity != null && ! iActivity.isFinishing()) {
			ActionBar actionBar = iActivity.getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
		// If the drawer is open, closing it triggers onDrawerClosed, which updates the title and
		// listener. Otherwise the closed state is applied directly, so the closed title and
		// listener are refreshed either way.
		if (iOpened) iDrawerLayout.closeDrawers();
		else onDrawerStateChanged(false);
	}
	
	public void setOpenedTitle(String pOpenedTitle) {
		iOpenedTitle = pOpenedTitle;
		// The new title shows at once only while the drawer is open; otherwise it is used at the
		// next open.
		if (iOpened && iActivity != null && ! iActivity.isFinishing()) iActivity.setTitle(iOpenedTitle);
	}
	
	public void setClosedTitle(String pClosedTitle) {
		iClosedTitle = pClosedTitle;
		if (! iOpened && iActivity != null && ! iActivity.isFinishing()) iActivity.setTitle(iClosedTitle);
	}
}
