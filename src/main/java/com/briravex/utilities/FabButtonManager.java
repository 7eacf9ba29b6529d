/*
 * Drives a speed-dial style floating action button. Tapping the main button toggles an open state
 * that rotates it, animates a set of secondary button containers in or out, and fades an optional
 * overlay and an optional Toolbar or AppBarLayout between their resting colors and a translucent
 * white. The instance is its own click listener, view-animation listener and value-animator
 * listener, so clicks, label visibility and color updates all come back through it and share the
 * opened and enabled flags. Clicks on secondary buttons or their labels go to the supplied
 * listener, and an optional OnFabButtonEvent hears every state change.
 */
package com.briravex.utilities;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;

import com.briravex.countdowns.R;

public class FabButtonManager implements OnClickListener, AnimationListener, ValueAnimator.AnimatorUpdateListener {
	/**
	 * Called after each open or close with the new state, where true means opened.
	 */
	public static interface OnFabButtonEvent {
		void onFabButtonEvent(boolean opened);
	}
	
	/**
	 * Alpha 0xcc is 204 of 255, so at full open the overlay is about 80% opaque white; both color
	 * fades last 300 ms.
	 */
	private static final int BACKGROUND_COLOR = 0xccffffff, BACKGROUND_COLOR_ANIMATION_DURATION = 300;

	private final FloatingActionButton iButton;
	/**
	 * Each entry is a container with an R.id.button child and optionally an R.id.text label; the
	 * container is what the listener receives.
	 */
	private final View[] iOtherButtons;
	private final View iBackground;
	/**
	 * Typed as Object so either a Toolbar or an AppBarLayout can be passed; onAnimationUpdate
	 * checks which at runtime, and any other type is never recolored.
	 */
	private final Object iToolbar;
	/**
	 * Color the toolbar starts from when opening and returns to when closing.
	 */
	private final int iToolbarColor;
	private final OnClickListener iListener;
	private final Animation iOpenAnimation, iCloseAnimation, iRotateForwardAnimation, iRotateBackwardAnimation;
	private boolean iOpened, iEnabled;
	private OnFabButtonEvent iOnFabButtonEventListener;
	/**
	 * Hold the most recent color animators; onAnimationUpdate matches by identity, so an older
	 * animator still running after a fast re-toggle no longer paints anything.
	 */
	private ValueAnimator iBackgroundAnimation, iToolbarAnimation;

	public FabButtonManager(Activity activity, FloatingActionButton button, View[] otherButtons, View background, Object toolbar , int toolbarColor, OnClickListener listener) {
		iOpened = false;
		iEnabled = true;
		iOnFabButtonEventListener = null;
		iBackgroundAnimation = iToolbarAnimation = null;
		iButton = button;
		iButton.setOnClickListener(this);
		// Both the round button and its label forward clicks, so a tap on either counts as a tap
		// on that entry.
		if ((iOtherButtons = otherButtons) != null) for (View other : iOtherButtons) {
			other.findViewById(R.id.button).setOnClickListener(this);
        	View text = other.findViewById(R.id.text);
	    	if (text != null) text.setOnClickListener(this);
		}
		iBackground = background;
		iToolbar = toolbar;
		iToolbarColor= toolbarColor;
		iListener = listener;
        // The four view animations are loaded once and reused for every toggle and every secondary
        // button.
        iOpenAnimation = AnimationUtils.loadAnimation(activity, com.briravex.countdowns.R.anim.fab_open);
        iCloseAnimation = AnimationUtils.loadAnimation(activity, com.briravex.countdowns.R.anim.fab_close);
        iRotateForwardAnimation = AnimationUtils.loadAnimation(activity, com.briravex.countdowns.R.anim.rotate_forward);
        iRotateBackwardAnimation = AnimationUtils.loadAnimation(activity, com.briravex.countdowns.R.anim.rotate_backward);
	}
	
	public FabButtonManager(Activity activity, FloatingActionButton button, View[] otherButtons, View background, Object toolbar , OnClickListener listener) {
		// Defaults the toolbar's resting color to the app's primary color resource.
		this(activity, button, otherButtons, background, toolbar, ColorUtilities.getColorFromResource(activity, com.briravex.countdowns.R.color.primary), listener);
	}
	
	public void onClick(View view) {
		// Only the main button toggles; every other view registered with this listener is a
		// secondary button or its label.
		if (view.getId() == iButton.getId()) animateFabButton();
		// Secondary buttons report their container view to the listener
		else if (iListener != null) iListener.onClick((View) view.getParent());
	}
	
	public void onAnimationUpdate(ValueAnimator animation) {
		if (animation == iBackgroundAnimation)iBackground.setBackgroundColor((Integer) animation.getAnimatedValue());
		else if ((animation == iToolbarAnimation) && (iToolbar instanceof Toolbar)) ((Toolbar) iToolbar).setBackgroundColor((Integer) animation.getAnimatedValue());
		else if ((animation == iToolbarAnimation) && (iToolbar instanceof AppBarLayout)) {
			// An AppBarLayout is recolored through each of its direct children rather than itself.
			int childsCount = ((AppBarLayout) iToolbar).getChildCount();
			for (int i = 0; i < childsCount; i++) ((AppBarLayout) iToolbar).getChildAt(i).setBackgroundColor((Integer) animation.getAnimatedValue());
		}
	}
	
	/**
	 * Each call builds a new animator and replaces the field, which is what lets onAnimationUpdate
	 * ignore the previous one.
	 */
	private void startBackgroundAnimation(int from, int to) {
		iBackgroundAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
		iBackgroundAnimation.setDuration(BACKGROUND_COLOR_ANIMATION_DURATION);
		iBackgroundAnimation.addUpdateListener(this);
		iBackgroundAnimation.start();
	}
	
	private void startToolbarAnimation(int from, int to) {
		iToolbarAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
		iToolbarAnimation.setDuration(BACKGROUND_COLOR_ANIMATION_DURATION);
		iToolbarAnimation.addUpdateListener(this);
		iToolbarAnimation.start();
	}
	
	/**
	 * Closing happens whatever iEnabled says, while opening is refused when disabled; either way
	 * the flag flips before the event listener runs, so the listener sees the new state.
	 */
	public void animateFabButton() {
		if (iOpened) {
			iButton.startAnimation(iRotateBackwardAnimation);
			if (iOtherButtons != null) {
				// Attaching this listener lets onAnimationStart hide the labels as soon as closing
				// begins.
				iCloseAnimation.setAnimationListener(this);
				for (View other : iOtherButtons) {
					other.findViewById(R.id.button).startAnimation(iCloseAnimation);
					// Turning clicks off keeps the closed entries from reacting to taps.
					other.findViewById(R.id.button).setClickable(false);
		        	View text = other.findViewById(R.id.text);
		        	if (text != null) text.setClickable(false);
				}
			}
			// Fades the overlay from the translucent white to fully transparent.
			if (iBackground != null) startBackgroundAnimation(BACKGROUND_COLOR, Color.TRANSPARENT);
			if (iToolbar != null) startToolbarAnimation(BACKGROUND_COLOR, iToolbarColor);
			iOpened = false;
			if (iOnFabButtonEventListener != null) iOnFabButtonEventListener.onFabButtonEvent(iOpened);
		} else if (iEnabled) {
			iButton.startAnimation(iRotateForwardAnimation);
			if (iOtherButtons != null) {
				// Labels stay hidden until onAnimationEnd for this open animation makes them
				// visible again.
				iOpenAnimation.setAnimationListener(this);
				for (View other : iOtherButtons) {
					other.findViewById(R.id.button).startAnimation(iOpenAnimation);
					other.findViewById(R.id.button).setClickable(true);
		        	View text = other.findViewById(R.id.text);
		        	if (text != null) text.setClickable(true);
				}
			}
			if (iBackground != null) startBackgroundAnimation(Color.TRANSPARENT, BACKGROUND_COLOR);
			if (iToolbar != null) startToolbarAnimation(iToolbarColor, BACKGROUND_COLOR);
			iOpened = true;
			if (iOnFabButtonEventListener != null) iOnFabButtonEventListener.onFabButtonEvent(iOpened);
		}
	}
	
	public boolean isOpened() { return iOpened; }
	
	public void open() {
		if (! isOpened()) animateFabButton();
	}
	
	public void close() {
		if (isOpened()) animateFabButton();
	}
	
	/**
	 * Closes at once if open, and blocks later opens until enable() is called.
	 */
	public void disable() {
		iEnabled = false;
		close();
	}
	
	public void enable() {
		iEnabled = true;
	}
	
	public void onAnimationStart(Animation animation) {
		// Labels vanish at the start of closing so they do not linger while the buttons animate
		// out.
		if ((iCloseAnimation == animation) && (iOtherButtons != null)) for (View other : iOtherButtons) {
    		View text = other.findViewById(R.id.text);
        	if (text != null) text.setVisibility(View.INVISIBLE);
		}
	}
	
	public void onAnimationRepeat(Animation animation) {}

	public void onAnimationEnd(Animation animation) {
		if ((iOpenAnimation == animation) && (iOtherButtons != null)) for (View other : iOtherButtons) {
    		View text = other.findViewById(R.id.text);
        	if (text != null) text.setVisibility(View.VISIBLE);
		}
	}
	
	public void setOnFabButtonEventListener(OnFabButtonEvent onFabButtonEvent) {
		iOnFabButtonEventListener = onFabButtonEvent;
	}
}
