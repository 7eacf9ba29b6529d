/*
 * Shows a five-page tutorial until it is completed once, after which it opens MainActivity
 * directly. Each page change replaces the whole content view and rebuilds the row of dots. A dot
 * tap or a left or right swipe changes the page, and the start_app button marks the tutorial done.
 */
package com.briravex.countdowns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.OnSwipeTouchListener;
import com.briravex.utilities.StatusBarUtilities;

public class TutorialActivity extends Activity implements View.OnClickListener {
	private static final String TUTORIAL_DONE_KEY = "tutorial-done";
    private static final int[] LAYOUTS = {
			R.layout.tutorial_1,
			R.layout.tutorial_2,
			R.layout.tutorial_3,
			R.layout.tutorial_4,
			R.layout.tutorial_5
    };
	
	private int iPosition;
	private TutorialSwipeTouchListener iTutorialSwipeTouchListener;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		iTutorialSwipeTouchListener = new TutorialSwipeTouchListener(this);
		// A stored done flag skips straight to MainActivity without showing any page.
		if (ApplicationPreferences.getBoolean(TUTORIAL_DONE_KEY, false)) onFinish();
		else {
			setContentLayout (0);
			StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
		}
    }
    
	private void setContentLayout (int position) {
		iPosition = position;
		// Replacing the content view discards the previous dots, so the loop below rebuilds them.
		setContentView(LayoutInflater.from(this).inflate(LAYOUTS[position], null, false));
		
		ViewGroup layout = (ViewGroup) findViewById(R.id.dots_layout);
		for (int i = 0; i < LAYOUTS.length; i ++) {
			// The filled dot marks the current page. Each dot's tag is the page index that onClick
			// opens.
			View view = LayoutInflater.from(this).inflate(((i == position) ? R.layout.dot_primary_color : R.layout.dot_empty_primary_color), layout, false);
			view.setTag(i);
			view.setOnClickListener(this);
			layout.addView(view);
		}
		
		findViewById(R.id.main_layout).setOnTouchListener(iTutorialSwipeTouchListener);
		
		TextView textView = (TextView) findViewById(R.id.text);
        // Only pages that have a text view get scrolling.
        if (textView != null) textView.setMovementMethod(new ScrollingMovementMethod());
        
		View view = findViewById(R.id.start_app);
		// Only pages that have the start button can complete the tutorial.
		if (view != null) view.setOnClickListener(this);
	}
	
    @Override
	public void onClick(View v) {
    	if (v.getId() == R.id.start_app) onFinish();
    	else setContentLayout((int) v.getTag());
	}
    
    private void onFinish() {
    	LogUtilities.show(this, "Setup completed");
		ApplicationPreferences.putBoolean(TUTORIAL_DONE_KEY, true);
		// The zero transition together with NO_ANIMATION makes the switch to MainActivity without
		// animation.
		startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
		overridePendingTransition(0, 0);
		finish();
    }
	
    private class TutorialSwipeTouchListener extends OnSwipeTouchListener {
		TutorialSwipeTouchListener(Context context) {
			super(context);
		}

		@Override
		public void onSwipeLeft() {
			// Swiping left at the last page, or right at the first page, does nothing.
			if (iPosition + 1 < LAYOUTS.length) setContentLayout(iPosition + 1);
		}

		@Override
		public void onSwipeRight() {
			if (iPosition > 0) setContentLayout(iPosition - 1);
		}
    }
}
