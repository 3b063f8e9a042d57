/*
 * Shows a text message in a themed dialog with up to two optional checkboxes, where the second box
 * is enabled only while the first is checked. Every public constructor chains to the private one,
 * which picks the theme, and then calls init to inflate the layout and set up both boxes.
 * onCheckedChanged keeps the second box's enabled state in step with the first. isCheckChecked
 * reads a box only when it is visible and enabled.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.briravex.telephonydatabackup.R;

public class ShowMessageDialog extends AlertDialog implements CompoundButton.OnCheckedChangeListener {
	/**
	 * Index 0 is the primary box and index 1 the secondary one; init fills this array, and every
	 * public constructor calls init.
	 */
	private CheckBox [] iCheckBox;

	public int tag;

	private ShowMessageDialog(Context context) {
		super(context, (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
		// The transparent window background is set only on the Holo theme path, matching the theme
		// choice above.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.tag = 0;
	}

	public ShowMessageDialog(Context context, String message) {
		this(context);
		init(message, false, false, false, false, false);
	}

	public ShowMessageDialog(Context context, String message, boolean checked) {
		this(context);
		// Shows the primary box with the given state and hides the secondary one.
		init(message, true, checked, false, false, false);
	}

	public ShowMessageDialog(Context context, String message, boolean checked_visible, boolean checked_checked, boolean large) {
		this(context);
		init(message, checked_visible, checked_checked, false, false, large);
	}

	public ShowMessageDialog(Context context, String message, boolean checked, boolean secondary_checked) {
		this(context);
		// Both boxes are visible here; the secondary stays disabled unless the primary starts
		// checked.
		init(message, true, checked, true, secondary_checked, false);
	}

	public ShowMessageDialog(Context context, String message, boolean checked_visible, boolean checked_checked, boolean secondary_checked_visible, boolean secondary_checked_checked, boolean large) {
		this(context);
		init(message, checked_visible, checked_checked, secondary_checked_visible, secondary_checked_checked, large);
	}

	public void init(String message, boolean checked_visible, boolean checked_checked, boolean secondary_checked_visible, boolean secondary_checked_checked, boolean large) {
		View v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate((large ? R.layout.show_message_dialog_large : R.layout.show_message_dialog), null, false);
		((TextView) v.findViewById(R.id.description)).setText(message);
		iCheckBox = new CheckBox [] {(CheckBox) v.findViewById(R.id.checkbox), (CheckBox) v.findViewById(R.id.checkbox2)};
		iCheckBox[0].setVisibility(checked_visible ? View.VISIBLE : View.GONE);
		iCheckBox[0].setChecked(checked_checked);
		iCheckBox[0].setOnCheckedChangeListener(this);
		iCheckBox[1].setVisibility(secondary_checked_visible ? View.VISIBLE : View.GONE);
		iCheckBox[1].setChecked(secondary_checked_checked);
		// This sets only the starting state; after that, onCheckedChanged toggles it as the
		// primary box changes.
		iCheckBox[1].setEnabled(checked_checked);
		iCheckBox[1].setOnCheckedChangeListener(this);
		setView(v);
	}

	public boolean isCheckChecked(int id) {
		// A box that is hidden or disabled counts as unchecked, so a checked secondary box under
		// an unchecked primary returns false; an index of 2 or more also returns false.
		if ((id < iCheckBox.length) && (iCheckBox[id].getVisibility() == View.VISIBLE) && iCheckBox[id].isEnabled()) return iCheckBox[id].isChecked();
		return false;
	}

	public boolean isCheckChecked() {
		return isCheckChecked(0);
	}

	public boolean isNotShowAnymoreChecked() {
		return isCheckChecked();
	}

	public void setCheckText(int id, String text) {
		if (id < iCheckBox.length) iCheckBox[id].setText(text);
	}

	public void setCheckText(int id, int text_id) {
		if (id < iCheckBox.length) iCheckBox[id].setText(text_id);
	}

	public void setCheckText(String text) {
		setCheckText(0, text);
	}

	public void setCheckText(int text_id) {
		setCheckText(0, text_id);
	}

	public static void show(Context context, String title, String message, String close_message) {
		ShowMessageDialog d = new ShowMessageDialog(context, message);
		d.setTitle(title);
		// With a null listener the button only closes the dialog.
		d.setButton(AlertDialog.BUTTON_POSITIVE, close_message, (DialogInterface.OnClickListener) null);
		d.show();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The bound stops one short so that i + 1 stays in range; with two boxes only a change on
		// box 0 affects box 1, and a change on box 1 matches nothing.
		for (int i = 0; i < (iCheckBox.length - 1); i++) {
			if (iCheckBox[i] == buttonView) {
				// A hidden follower keeps its current enabled state.
				if (iCheckBox[i + 1].getVisibility() == View.VISIBLE) iCheckBox[i + 1].setEnabled(isChecked);
				break;
			}
		}
	}
}
