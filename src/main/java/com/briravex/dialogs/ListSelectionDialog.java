/*
 * Presents a titled list of options in an alert dialog, as checkboxes for multiple choice or radio
 * buttons for a single choice. The constructors turn arrays or lists into parallel description and
 * value lists plus lists of checked and disabled values. init builds one item per value and binds
 * them to the ListView through an adapter. Row taps and button toggles both reach the adapter's
 * onClick, which updates the stored checked flags, redraws the rows and decides again whether the
 * positive button may be pressed. Callers read the result as checked values in list order.
 */
package com.briravex.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.briravex.countdowns.R;
import com.briravex.utilities.LogUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListSelectionDialog extends AlertDialog {
	/**
	 * Row model whose checked flag is the only mutable state; row widgets are redrawn from it, not
	 * read back.
	 */
	private class ListViewItem {
		private final String iDescription;
		private final String iValue;
		private boolean iChecked;
		private final boolean iEnabled;

		ListViewItem(String description, String value, boolean checked, boolean enabled) {
			iDescription = description;
			iValue = value;
			iChecked = checked;
			iEnabled = enabled;
		}

		public String getDescription() {
			return iDescription;
		}

		public String getValue() {
			return iValue;
		}

		public boolean isChecked() {
			return iChecked;
		}

		public void setChecked(boolean value) {
			iChecked = value;
		}

		public void swapChecked() {
			iChecked = ! iChecked;
		}

		public boolean isEnabled() {
			return iEnabled;
		}
	}

	/**
	 * Supplies the rows and also listens to every row and button; each view's tag holds its row
	 * position so a callback can find its item.
	 */
	private class ListViewAdapter extends ArrayAdapter<ListViewItem> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
		private final boolean iMultiSelect;

		ListViewAdapter(Context context, boolean multiSelect) {
			super(context, 0, new ArrayList<ListViewItem>());
			iMultiSelect = multiSelect;
		}

		@SuppressLint("InflateParams")
		private View getMultiSelectView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ListViewItem item = getItem(position);
			// Both modes share one row layout, so each bind sets the visibility of both the radio
			// and the checkbox.
			if (v == null) v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_selection_dialog_item, null);
			((TextView) v.findViewById(R.id.description)).setText(item.getDescription());
			((TextView) v.findViewById(R.id.description)).setEnabled(item.isEnabled());
			v.findViewById(R.id.radio).setVisibility(View.GONE);
			CheckBox checkBox = (CheckBox)v.findViewById(R.id.check);
			checkBox.setVisibility(View.VISIBLE);
			checkBox.setEnabled(item.isEnabled());
			// The listener is detached while a recycled box is set to the stored state, otherwise
			// setChecked would fire onCheckedChanged and toggle the item a second time.
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setChecked(item.isChecked());
			checkBox.setOnCheckedChangeListener(this);
			// The tag is refreshed on every bind because recycled views move between positions,
			// and onClick relies on it to find the item.
			checkBox.setTag(position);
			v.setTag(position);
			v.setOnClickListener(this);
			return v;
		}

		@SuppressLint("InflateParams")
		private View getSingleSelectView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ListViewItem item = getItem(position);
			if (v == null) v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_selection_dialog_item, null);
			((TextView) v.findViewById(R.id.description)).setText(item.getDescription());
			((TextView) v.findViewById(R.id.description)).setEnabled(item.isEnabled());
			v.findViewById(R.id.check).setVisibility(View.GONE);
			RadioButton radioButton = (RadioButton)v.findViewById(R.id.radio);
			radioButton.setVisibility(View.VISIBLE);
			radioButton.setEnabled(item.isEnabled());
			radioButton.setOnCheckedChangeListener(null);
			radioButton.setChecked(item.isChecked());
			radioButton.setOnCheckedChangeListener(this);
			radioButton.setTag(position);
			v.setTag(position);
			v.setOnClickListener(this);
			return v;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return (iMultiSelect ? getMultiSelectView(position, convertView, parent) : getSingleSelectView(position, convertView, parent));
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Checking a radio goes through onClick so the previously checked item is cleared
			// first, and so does any checkbox change so the positive button follows it; radio
			// unchecks are just stored.
			if (iMultiSelect || isChecked) onClick(buttonView);
			else getItem((Integer) buttonView.getTag()).setChecked(isChecked);
		}

		@Override
		public void onClick(View v) {
			ListViewItem item = getItem((Integer) v.getTag());
			// Disabled items ignore taps even though their rows still receive clicks.
			if (! item.isEnabled()) return;
			// In single-select mode a tap on the already checked item does nothing, so a choice
			// cannot be cleared. Otherwise the first checked item is unchecked before the tapped
			// one is checked; with A checked, tapping C clears A and checks C.
			if (! iMultiSelect && ! item.isChecked()) {
				for (int i=0;i<getCount();i++) {
					ListViewItem checkedItem = getItem(i);
					if (checkedItem.isChecked()) {
						checkedItem.swapChecked();
						break;
					}
				}
				item.swapChecked();
				onSelectionChange();
				notifyDataSetChanged();
			}else if (iMultiSelect) {
				item.swapChecked();
				onSelectionChange();
				notifyDataSetChanged();
			}
		}

		/**
		 * Values come back in list order, not in the order they were checked, and checked disabled
		 * items are included.
		 */
		public List<String> getSelection() {
			List<String> results = new ArrayList<>();
			for (int i=0;i<getCount();i++) {
				ListViewItem item = getItem(i);
				if (item.isChecked()) results.add(item.getValue());
			}
			return results;
		}

		/**
		 * Unlike getSelection, a checked item that is disabled does not count, so if the only
		 * checked items are disabled the positive button stays off.
		 */
		public boolean checkExists() {
			for (int i=0;i<getCount();i++) {
				if (getItem(i).isEnabled() && getItem(i).isChecked()) return true; 
			}
			return false;
		}
	}

	private ListViewAdapter iAdapter;
	private boolean iMultiSelect;
	/**
	 * Only takes effect in multi-select mode; setAcceptEmptySelection ignores calls otherwise.
	 */
	private boolean iAcceptEmptySelection = false;

	private ListSelectionDialog(Context context) {
		super(context, ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog));
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * Multi-select entry point that the other list-based multi-select overloads lead to; a null
	 * disabled list becomes empty so init can call contains on it.
	 */
	public ListSelectionDialog(Context context, String title, List<String> descriptions, List<String> values, List<String> checkedValues, List<String> disabledItems) {
		this(context);
		init(title, descriptions, values, true, checkedValues, ((disabledItems == null) ? new ArrayList<String>() : disabledItems));
		LogUtilities.show(this, "Class created");
	}

	public ListSelectionDialog(Context context, String title, List<String> descriptions, List<String> values, List<String> checkedValues, String[] disabledItems) {
		this(context, title, descriptions, values, checkedValues, ((disabledItems == null) ? null : Arrays.asList(disabledItems)));
	}

	public ListSelectionDialog(Context context, String title, List<String> descriptions, List<String> values, String[] checkedValues, String[] disabledItems) {
		this(context, title, descriptions, values, ((checkedValues == null) ? null : Arrays.asList(checkedValues)), disabledItems);
	}

	/**
	 * Arrays are wrapped with Arrays.asList, and null checked or disabled arrays pass on as null.
	 */
	public ListSelectionDialog(Context context, String title, String[] descriptions, String[] values, String[] checkedValues, String[] disabledItems) {
		this(context, title, Arrays.asList(descriptions), Arrays.asList(values), ((checkedValues == null) ? null : Arrays.asList(checkedValues)), disabledItems);
	}

	public ListSelectionDialog(Context context, String title, List<String> descriptions, List<String> values, List<String> checkedValues) {
		this(context, title, descriptions, values, checkedValues, (List<String>)null);
	}

	/**
	 * Single-select entry point; the one checked value is wrapped in a list so init handles both
	 * modes the same way.
	 */
	public ListSelectionDialog(Context context, String title, List<String> descriptions, List<String> values, String checkedValue, List<String> disabledItems) {
		this(context);
		List<String> tmpList = new ArrayList<String>();
		tmpList.add(checkedValue);
		init(title, descriptions, values, false, tmpList, ((disabledItems == null) ? new ArrayList<String>() : disabledItems));
		LogUtilities.show(this, "Class created");
	}

	public ListSelectionDialog(Context context, String title, List<String> descriptions, List<String> values, String checkedValue, String[] disabledItems) {
		this(context, title, descriptions, values, checkedValue, ((disabledItems == null) ? null : Arrays.asList(disabledItems)));
	}

	public ListSelectionDialog(Context context, String title, String[] descriptions, String[] values, String checkedValue, String[] disabledItems) {
		this(context, title, Arrays.asList(descriptions), Arrays.asList(values), checkedValue, disabledItems);
	}

	public ListSelectionDialog(Context context, String title, List<String> descriptions, List<String> values, String checkedValue) {
		this(context, title, descriptions, values, checkedValue, (List<String>)null);
	}

	@SuppressLint("InflateParams")
	private void init(String title, List<String> descriptions, List<String> values, boolean multiSelect, List<String> checkedValues, List<String> disabledItems) {
		View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_selection_dialog, null);
		setTitle(title);
		Context context = getContext();
		iMultiSelect = multiSelect;
		iAdapter = new ListViewAdapter(context, multiSelect);
		// Runs over values, so descriptions needs at least as many entries; an item is checked
		// when its value is in checkedValues, and enabled unless its value is in disabledItems.
		for (int i=0;i<values.size();i++) {
			iAdapter.add(new ListViewItem(descriptions.get(i), values.get(i), ((checkedValues == null) ? false : checkedValues.contains(values.get(i))), ! disabledItems.contains(values.get(i))));
		}
		((ListView) view.findViewById(R.id.list)).setAdapter(iAdapter);
		setView(view);
	}
	
	private void onSelectionChange() {
		// Enabled when empty selection is accepted in multi-select mode or some enabled item is
		// checked; a single-select list with nothing checked stays disabled until a radio is
		// tapped.
		getButton(BUTTON_POSITIVE).setEnabled((iMultiSelect && iAcceptEmptySelection) || (iAdapter.checkExists()));
	}
	
	public List<String> getSelection() {
		return iAdapter.getSelection();
	}

	public String getSelected() {
		List<String> tmpList = getSelection();
		// With nothing checked this falls back to the first item's value, so single-select callers
		// still get a value when the user chose nothing.
		return (tmpList.isEmpty() ? iAdapter.getItem(0).getValue() : tmpList.get(0));
	}

	public void setAcceptEmptySelection(boolean value) {
		if (iMultiSelect) iAcceptEmptySelection = value;
	}
}
