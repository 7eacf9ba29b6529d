/*
 * Shows an alert dialog with a scrollable message and an optional check box. The two-argument
 * constructor hides the check box, while the three-argument one shows it with a given starting
 * state. The caller sets the box text and reads its state back after the dialog closes. A static
 * show helper builds a titled dialog with a single accept button and displays it.
 */
package com.briravex.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.briravex.countdowns.R;

public class ShowMessageDialog extends AlertDialog {
	private CheckBox iCheckBox;
	
	private ShowMessageDialog(Context context) {
		super(context, (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)?android.R.style.Theme_Holo_Light_Dialog:R.style.AppThemeDialog);
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public ShowMessageDialog(Context context, String message, boolean checked) {
		this(context);
		init(message, true, checked);
	}

	public ShowMessageDialog(Context context, String message) {
		this(context);
		init(message, false, false);
	}
	
	@SuppressLint("InflateParams")
	public void init(String message, boolean showCheck, boolean isChecked) {
		View view = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.show_message_dialog, null, false);
		((TextView)view.findViewById(R.id.description)).setText(message);
		((TextView)view.findViewById(R.id.description)).setMovementMethod(new ScrollingMovementMethod());
		// The check box is kept so the getters and setCheckText can reach it after setView.
		iCheckBox = ((CheckBox)view.findViewById(R.id.checkbox));
		iCheckBox.setVisibility(showCheck?View.VISIBLE:View.GONE);
		iCheckBox.setChecked(isChecked);
		setView(view);
	}

	public boolean isCheckChecked() {
		// A hidden box always reads as unchecked, whatever its checked state.
		return (iCheckBox.getVisibility() == View.VISIBLE) && iCheckBox.isChecked();
	}
	
	public boolean isNotShowAnymoreChecked() {
		// Gives the same result as isCheckChecked.
		return isCheckChecked();
	}
	
	public void setCheckText(String text) {
		iCheckBox.setText(text);
	}
		
	public void setCheckText(int resource) {
		iCheckBox.setText(resource);
	}
	
	public static void show(Activity activity, String title, String message) {
		ShowMessageDialog dialog = new ShowMessageDialog(activity, message);
		dialog.setTitle(title);
		// With a null click listener, the accept button only dismisses the dialog.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button), (DialogInterface.OnClickListener)null);
		dialog.show();
	}
	
	public static void show(Activity activity, int title, int message) {
		// Resolves both string resources, then delegates to the String overload.
		show(activity, activity.getString(title), activity.getString(message));
	}

	/**
	 * Free integer for the caller; this class never reads it.
	 */
	public int tag = 0;
}
