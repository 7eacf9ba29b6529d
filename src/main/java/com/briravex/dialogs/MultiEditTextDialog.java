/*
 * Collects one to three text entries in an alert dialog, each with an optional label and its own
 * rule on whether it may be left empty. init fills the first entries of three fixed edit fields
 * and hides the rest, and the dialog watches the text of each field it fills. Every edit, and the
 * first show, re-runs the empty-field check. An optional listener may override the result before
 * it enables or disables the positive button. Showing focuses the first field with the cursor at
 * the end and raises the soft keyboard, and dismissing hides it again.
 */
package com.briravex.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.briravex.countdowns.R;
import com.briravex.utilities.LogUtilities;

public class MultiEditTextDialog extends AlertDialog implements TextWatcher {
    /**
     * Lets a caller override the computed state; the value it returns, not the argument, is
     * applied to the button.
     */
    public interface OnButtonStateChanged {
        boolean onButtonStateChanged(MultiEditTextDialog dialog, boolean enabled);
    }

    /**
     * Parallel to iTextEditViews: entry i says whether field i may be left empty.
     */
    private Boolean[] iAcceptEmptyValues;
	private EditText[] iTextEditViews;
    private OnButtonStateChanged iOnButtonStateChangedListener = null;
	
    private MultiEditTextDialog(Context context) {
        super(context, ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public MultiEditTextDialog(Context context, String text1, String text2, String text3, boolean acceptEmptyText1, boolean acceptEmptyText2, boolean acceptEmptyText3, String label1, String label2, String label3) {
		super(context);
		init(new String[] {text1, text2, text3}, new Boolean[] {acceptEmptyText1, acceptEmptyText2, acceptEmptyText3}, new String[] {label1, label2, label3});
		LogUtilities.show(this, "Class created");
	}

	public MultiEditTextDialog(Context context, String text1, String text2, boolean acceptEmptyText1, boolean acceptEmptyText2, String label1, String label2) {
		super(context);
		init(new String[] {text1, text2}, new Boolean[] {acceptEmptyText1, acceptEmptyText2}, new String[] {label1, label2});
		LogUtilities.show(this, "Class created");
	}

	public MultiEditTextDialog(Context context, String text, boolean acceptEmptyText, String label) {
		this(context);
        init(new String[] {text}, new Boolean[] {acceptEmptyText}, new String[] {label});
		LogUtilities.show(this, "Class created");
	}

	/**
	 * A label resource of 0 means no label; init then hides the label view for the null text.
	 */
	public MultiEditTextDialog(Context context, String text, boolean acceptEmptyText, int labelResource) {
		this(context, text, acceptEmptyText, ((labelResource == 0) ? null : context.getString(labelResource)));
	}

	public MultiEditTextDialog(Context context, String text, boolean acceptEmptyText) {
		this(context, text, acceptEmptyText, (String)null);
	}

	public MultiEditTextDialog(Context context, String text1, String text2, boolean acceptEmptyText1, boolean acceptEmptyText2, int labelResource1, int labelResource2) {
		this(context, text1, text2, acceptEmptyText1, acceptEmptyText2, ((labelResource1 == 0) ? null : context.getString(labelResource1)), ((labelResource2 == 0) ? null : context.getString(labelResource2)));
	}

	public MultiEditTextDialog(Context context, String text1, String text2, String text3, boolean acceptEmptyText1, boolean acceptEmptyText2, boolean acceptEmptyText3, int labelResource1, int labelResource2, int labelResource3) {
		this(context, text1, text2, text3, acceptEmptyText1, acceptEmptyText2, acceptEmptyText3, ((labelResource1 == 0) ? null : context.getString(labelResource1)), ((labelResource2 == 0) ? null : context.getString(labelResource2)), ((labelResource3 == 0) ? null : context.getString(labelResource3)));
	}

	@SuppressLint("InflateParams")
	public void init(String[] textContents, Boolean[] acceptEmptyTexts, String[] labels) {
		// Ids of the three slots in order, which limits the dialog to three fields.
		int[] textEditIds = new int[] {R.id.name_1, R.id.name_2, R.id.name_3};
		int[] labelIds = new int[] {R.id.label_1, R.id.label_2, R.id.label_3};
		View v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.multi_edit_text_dialog, null);
		iTextEditViews = new EditText[textContents.length];
		iAcceptEmptyValues = new Boolean[textContents.length];
		// For each supplied value the label is set and hidden when null or empty, and the field
		// gets its text and this dialog as its text watcher.
		for (int i=0;i<textContents.length;i++) {
			((TextView)v.findViewById(labelIds[i])).setText(labels[i]);
			((TextView)v.findViewById(labelIds[i])).setVisibility(((labels[i] == null) || (labels[i].length() == 0) ? View.GONE : View.VISIBLE));
			iTextEditViews[i] = (EditText) v.findViewById(textEditIds[i]);
			iTextEditViews[i].setText(textContents[i]);
			iTextEditViews[i].addTextChangedListener(this);
			iAcceptEmptyValues[i] = acceptEmptyTexts[i];
		}
		// Slots past the supplied count are hidden with their labels, so a one-field dialog shows
		// only name_1.
		for (int i=textContents.length;i<textEditIds.length;i++) {
			v.findViewById(textEditIds[i]).setVisibility(View.GONE);
			v.findViewById(labelIds[i]).setVisibility(View.GONE);
		}
		
		setView(v);
	}

	public String getText(int index) {
        // An index past the supplied fields returns null instead of throwing.
        return ((index < iTextEditViews.length) ? iTextEditViews[index].getText().toString() : null);
	}

    public void setInputType(int index, int inputType) {
        iTextEditViews[index].setInputType(inputType);
    }

    public void setInputType(int inputType) {
        setInputType(0, inputType);
    }

    public void setMaxLines(int index, int maxLines) {
        // A value of 1 switches to single-line mode, while the IME flag keeps the enter key from
        // being turned into an action for any value.
        iTextEditViews[index].setSingleLine(maxLines == 1);
        iTextEditViews[index].setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        iTextEditViews[index].setMaxLines(maxLines);
    }

    public void setMaxLines(int maxLines) {
        setMaxLines(0, maxLines);
    }

    public String getText() {
        return getText(0);
	}

    private void onButtonStateChanged(boolean enabled) {
        // The listener's answer replaces the computed state; before the dialog is shown there is
        // no button yet, so only the listener is told.
        if (iOnButtonStateChangedListener != null) enabled = iOnButtonStateChangedListener.onButtonStateChanged(this, enabled);
        Button button = getButton(DialogInterface.BUTTON_POSITIVE);
        if (button != null) button.setEnabled(enabled);
    }

	private void setAcceptButtonState() {
        // The first required field found empty disables the button. For example, with a required
        // field holding "abc" and an empty optional field the button is enabled, but an empty
        // required field disables it.
        for (int i=0;i<iTextEditViews.length;i++) {
            if (! iAcceptEmptyValues[i] && (iTextEditViews[i].length() == 0)) {
                onButtonStateChanged(false);
                return;
            }
		}
        onButtonStateChanged(true);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The field already holds the new text here, so the length check sees this edit.
		setAcceptButtonState();
	}

	@Override
	public void show() {
		// super.show must come first, because the positive button only exists once the dialog is
		// shown and the check needs it.
		super.show();
		setAcceptButtonState();
		iTextEditViews[0].requestFocus();
		Editable content = iTextEditViews[0].getText();
		// The cursor goes to the end of any preset text so that typing adds to it.
		if ((content != null) && (content.length() > 0)) iTextEditViews[0].setSelection(content.length());
		KeyboardUtilities.showVirtualKeyboard(getContext());
	}

    @Override
    public void dismiss() {
        // The focused view is taken before super.dismiss, while it still has a window token to
        // hide the keyboard from.
        KeyboardUtilities.hideVirtualKeyboard(getContext(), getCurrentFocus());
        super.dismiss();
    }

    public void setOnButtonStateChanged(OnButtonStateChanged listener) {
        iOnButtonStateChangedListener = listener;
    }

    private static class KeyboardUtilities {
		private static void showVirtualKeyboard(Context context) {
			try {
				InputMethodManager ipmgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Exceptions from the input method service are swallowed so a keyboard failure
				// does not stop the dialog from showing.
				ipmgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}catch(Exception e) {
			}
		}

		private static void hideVirtualKeyboard(Context context, View currentFocus) {
			if (currentFocus != null) {
				try {
					InputMethodManager ipmgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					ipmgr.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
				}catch(Exception e) {
				}
			}
		}
	}
}
