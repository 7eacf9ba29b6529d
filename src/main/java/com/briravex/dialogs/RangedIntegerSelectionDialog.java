/*
 * Shows an alert dialog where the user picks an integer from min to max in fixed steps with a seek
 * bar, along with an optional subtitle and an optional check box that can lock the seek bar. The
 * public constructors chain down to a private one that picks the dialog theme. init then inflates
 * the layout from getLayout, maps the value range onto seek bar positions, and registers this
 * object as the listener for both the check box and the seek bar. onProgressChanged turns a
 * position back into a value for the label, and getProgress and isChecked read the final state.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briravex.countdowns.R;
import com.briravex.utilities.LogUtilities;

public class RangedIntegerSelectionDialog extends AlertDialog implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
	private View iView;
	private CheckBox iCheckBox;
	private boolean iDisableSeekBarIfCheckChecked;
	private SeekBar iSeekBar;
	private TextView iProgressView;
	/**
	 * Seek bar position p stands for the value iMin + p * iStepSize; iStepSize must not be zero,
	 * because init divides by it.
	 */
	private int iMin, iMax, iStepSize;
	/**
	 * Plurals resource used to format the shown value, or 0 to show the bare number.
	 */
	private int iValueResource;

	private RangedIntegerSelectionDialog(Context context) {
		// Before Lollipop the Holo light dialog theme is used and the window background is made
		// transparent; from Lollipop on, the app's own dialog theme applies.
		super(context, (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)?android.R.style.Theme_Holo_Light_Dialog:R.style.AppThemeDialog);
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public RangedIntegerSelectionDialog(Context context, String title, String subtitle, String checkText, boolean checked, boolean disableSeekBarIfCheckChecked, int min, int progress, int max, int stepSize, int valueResource) {
		this(context);
		init(title, subtitle, checkText, checked, disableSeekBarIfCheckChecked, min, progress, max, stepSize, valueResource);
		LogUtilities.show(this, "Class created");
	}

	public RangedIntegerSelectionDialog(Context context, String title, String subtitle, String checkText, boolean checked, boolean disableSeekBarIfCheckChecked, int min, int progress, int max, int stepSize) {
		this(context, title, subtitle, checkText, checked, disableSeekBarIfCheckChecked, min, progress, max, stepSize, 0);
	}
	
	public RangedIntegerSelectionDialog(Context context, String title, String subtitle, int min, int progress, int max, int stepSize, int valueResource) {
		this(context, title, subtitle, null, false, false, min, progress, max, stepSize, valueResource);
	}

	public RangedIntegerSelectionDialog(Context context, String title, String subtitle, int min, int progress, int max, int stepSize) {
		this(context, title, subtitle, min, progress, max, stepSize, 0);
	}

	public RangedIntegerSelectionDialog(Context context, String title, String subtitle, int min, int progress, int max) {
		this(context, title, subtitle, min, progress, max, 1);
	}
	
	private void init(String title, String subtitle, String checkText, boolean checked, boolean disableSeekBarIfCheckChecked, int min, int progress, int max, int stepSize, int valueResource) {
		// getLayout runs here, during construction, so a subclass override runs before that
		// subclass's own fields are initialised.
		iView = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(getLayout(), null);
		setTitle(title);
		
		iValueResource = valueResource;
		iCheckBox = (CheckBox)iView.findViewById(R.id.check);
		iCheckBox.setText(checkText);
		iCheckBox.setChecked(checked);
		// A null checkText hides the check box, and a hidden box never disables the seek bar.
		iCheckBox.setVisibility((checkText == null)?View.GONE:View.VISIBLE);
		iCheckBox.setOnCheckedChangeListener(this);
		((TextView)iView.findViewById(R.id.subtitle)).setText(subtitle);
		((TextView)iView.findViewById(R.id.subtitle)).setVisibility((subtitle == null)?View.GONE:View.VISIBLE);
		
		iDisableSeekBarIfCheckChecked = disableSeekBarIfCheckChecked;
		iMin = min;
		iMax = max;
		iStepSize = stepSize;
		
		iSeekBar = (SeekBar)iView.findViewById(R.id.seekbar);
		// Positions run from 0 to (max-min)/step with integer division; e.g. min 5, max 60 and
		// step 10 give a top position of 5, so the highest value offered is 55.
		iSeekBar.setMax((iMax-iMin)/iStepSize);
		// The start value is mapped to a position and clamped; e.g. progress 37 with min 5 and
		// step 10 gives position 3, shown as 35, and any progress below min gives 0.
		iSeekBar.setProgress(Math.max(0, Math.min(iSeekBar.getMax(), (progress-iMin)/iStepSize)));
		// The seek bar is disabled only when the box is visible, checked and set to disable the
		// seek bar.
		iSeekBar.setEnabled((iCheckBox.getVisibility() == View.GONE) || !iCheckBox.isChecked() || !iDisableSeekBarIfCheckChecked);
		iSeekBar.setOnSeekBarChangeListener(this);
		
		iProgressView = (TextView)iView.findViewById(R.id.value);
		iProgressView.setEnabled(iSeekBar.isEnabled());
		iProgressView.setTextColor(iSeekBar.isEnabled()?Color.BLACK:Color.GRAY);
		// Called once directly so the label shows the starting value before the user moves
		// anything.
		onProgressChanged(iSeekBar, iSeekBar.getProgress(), false);
		
		setView(iView);
	}
	
	protected View getView() { return iView; }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// This is the same mapping that getProgress uses; with a plurals resource, the value both
		// selects the quantity form and fills the format argument.
		int value = iMin + (progress * iStepSize);
		iProgressView.setText((iValueResource == 0)?Integer.toString(value):getContext().getResources().getQuantityString(iValueResource, value, value));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only when the seek bar is tied to the check box; the label is greyed together with the
		// seek bar.
		if (iDisableSeekBarIfCheckChecked) {
			iSeekBar.setEnabled(!isChecked);
			iProgressView.setEnabled(!isChecked);
			iProgressView.setTextColor(isChecked?Color.GRAY:Color.BLACK);
		}
	}

	public int getProgress() {
		// Returns the chosen value, not the raw seek bar position.
		return iMin + (iSeekBar.getProgress() * iStepSize);
	}
	
	public boolean isChecked() {
		return iCheckBox.isChecked();
	}

	/**
	 * Subclasses may return another layout, but it must still contain the check, subtitle, seekbar
	 * and value ids that init looks up.
	 */
	protected int getLayout() {
		return R.layout.ranged_integer_selection_dialog;
	}
}
