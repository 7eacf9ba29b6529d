/*
 * Shows an alert dialog with hour, minute and second number pickers for choosing a duration in
 * milliseconds. init splits the starting duration across the three pickers. Each picker change,
 * and show itself, rebuilds the title as HH:MM:SS after any stored title, and enables the positive
 * button only when the total reaches the minimum time. The caller must set a positive button
 * before show, since setButtonsState looks it up right after super.show.
 */
package com.briravex.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.briravex.countdowns.R;

public class SelectEventDurationDialog extends AlertDialog implements NumberPicker.OnValueChangeListener {
	/**
	 * Smallest duration, in milliseconds, for which the positive button is enabled.
	 */
	private long iMinTime;
	private NumberPicker iHours, iMinutes, iSeconds;
	/**
	 * Caller's title, kept separate from the time text that setButtonsState appends to it.
	 */
	private String iTitle = null;
	
	private SelectEventDurationDialog(Context context) {
		super(context, (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)?android.R.style.Theme_Holo_Light_Dialog:R.style.AppThemeDialog);
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public SelectEventDurationDialog(Context context, String title, long duration, long minTime) {
		this(context);
		init(title, duration, minTime);
	}
	
	public SelectEventDurationDialog(Context context, long duration, long minTime) {
		this(context, null, duration, minTime);
	}
	
	private NumberPicker initializeNumberPicker(NumberPicker picker, int min, int max, int value) {
		picker.setMinValue(min);
		picker.setMaxValue(max);
		picker.setValue(value);
		picker.setOnValueChangedListener(this);
		return picker;
	}

	@SuppressLint("InflateParams")
	private void init(String title, long duration, long minTime) {
		if (title != null) setTitle(title);
		View view = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.select_event_duration_dialog, null, false);
		
		long time = duration;
		// The duration is peeled into units by successive division and remainder; e.g. 3,725,000
		// ms gives 1 hour, then 125,000 ms left gives 2 minutes, then 5,000 ms gives 5 seconds.
		long hours = time / DateUtils.HOUR_IN_MILLIS;
		initializeNumberPicker(iHours = (NumberPicker)view.findViewById(R.id.hours), 0, 23, (int)hours);

	    time = time % DateUtils.HOUR_IN_MILLIS;
		long minutes = time / DateUtils.MINUTE_IN_MILLIS;
		initializeNumberPicker(iMinutes = (NumberPicker)view.findViewById(R.id.minutes), 0, 59, (int)minutes);
		
		// Milliseconds below a whole second are dropped, so getTime can return less than the
		// starting duration.
		time = time % DateUtils.MINUTE_IN_MILLIS;
		long seconds = time / DateUtils.SECOND_IN_MILLIS;
        initializeNumberPicker(iSeconds = (NumberPicker)view.findViewById(R.id.seconds), 0, 59, (int)seconds);

        setView(view);
    	iMinTime = minTime;
	}
	
	public long getTime() {
		// Casting to long before multiplying keeps the sum in long arithmetic; 23:59:59 gives
		// 86,399,000 ms.
		return ((long)iHours.getValue() * DateUtils.HOUR_IN_MILLIS) + ((long)iMinutes.getValue() * DateUtils.MINUTE_IN_MILLIS) + ((long)iSeconds.getValue() * DateUtils.SECOND_IN_MILLIS);
	}
	
	private void setButtonsState() {
		String title = String.format("%02d:%02d:%02d", iHours.getValue(), iMinutes.getValue(), iSeconds.getValue());
		// Calls super.setTitle so that iTitle keeps the caller's title; e.g. title Alarm with 1, 2
		// and 5 shows Alarm: 01:02:05.
		super.setTitle((iTitle != null)?String.format("%s: %s", iTitle, title):title);
		getButton(BUTTON_POSITIVE).setEnabled(iMinTime <= getTime());
	}
	
	public void setTitle(String title) {
        iTitle = title;
        // A null title clears iTitle and shows a single space.
        super.setTitle((title == null)?" ":title);
	}
	
	@Override
	public void setTitle(CharSequence title) {
		// Both overrides funnel into setTitle(String) so iTitle stays in step with the shown
		// title; a resource id of 0 counts as no title.
		setTitle((title == null)?null:title.toString());
	}

	@Override
	public void setTitle(int title) {
		setTitle((title == 0)?null:getContext().getString(title));
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
		setButtonsState();
	}

	@Override
	public void show() {
		super.show();
		setButtonsState();
	}
}
