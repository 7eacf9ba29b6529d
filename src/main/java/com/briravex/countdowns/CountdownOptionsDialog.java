/*
 * Shows a dialog whose spinner lists the countdown options that MainService.getCountdownOptions
 * returns for an id, above a scrollable message. That call returns two parallel lists: entry 0
 * holds the labels shown in the spinner, and entry 1 holds the action values, matched by position.
 * The initial selection once shown, and each later selection, enables the positive button only
 * when the value at that position is not null. getSelectedAction hands that value to the caller.
 */
package com.briravex.countdowns;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.briravex.utilities.EnhancedSpinnerAdapter;

import java.util.List;

public class CountdownOptionsDialog extends AlertDialog implements AdapterView.OnItemSelectedListener {
	private Spinner iSpinner;
	private List<String> iValues;
	
	private CountdownOptionsDialog(Context context) {
		// Before Lollipop the stock Holo light dialog theme is used and the window background is
		// made transparent; later versions use the app's own dialog theme.
		super(context, (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
	
	public CountdownOptionsDialog(Context context, String message, int id) {
		this(context);
		init(context, message, id);
	}
	
	@SuppressLint("InflateParams")
	public void init(Context context, String message, int id) {
		View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.countdown_options_dialog, null, false);
        Object[] options = MainService.getCountdownOptions(context, id);
		iSpinner = (Spinner) view.findViewById(R.id.spinner);
		iSpinner.setOnItemSelectedListener(this);
		iSpinner.setAdapter(new EnhancedSpinnerAdapter(getContext(), (List<String>) options[0]));
		iValues = (List<String>) options[1];
		((TextView) view.findViewById(R.id.description)).setText(message);
		((TextView) view.findViewById(R.id.description)).setMovementMethod(new ScrollingMovementMethod());
		setView(view);
	}
	
	@Override
	public void show() {
		super.show();
		// Buttons exist only once the dialog is shown, so the initial selection is checked here,
		// after super.show, to set the positive button's enabled state.
		onItemSelected(iSpinner, iSpinner, iSpinner.getSelectedItemPosition(), iSpinner.getAdapter().getItemId(iSpinner.getSelectedItemPosition()));
	}	
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(getSelectedAction() != null);
	}
		
	public String getSelectedAction() {
		// Uses the spinner position as an index into the value list, so both lists must share the
		// same order and length.
		return iValues.get(iSpinner.getSelectedItemPosition());
	}

	public void setButtonVisibility(int button, boolean visible) {
		getButton(button).setVisibility(visible?View.VISIBLE:View.GONE);
	}
}
