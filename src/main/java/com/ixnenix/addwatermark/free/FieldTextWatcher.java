/*
 * Reacts to edits in text fields, with mode picking the field. Modes 0-2 parse or copy the text
 * into an OptionsText value and redraw the preview. Any other mode warns when the rename field in
 * OptionsGeneral is empty. The target is cast per mode, so modes 0-2 need an OptionsText and the
 * others need an OptionsGeneral.
 */
package com.ixnenix.addwatermark.free;

import android.text.Editable;
import android.text.TextWatcher;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

final class FieldTextWatcher implements TextWatcher {
	public final int mode;
    final AppCompatActivity target;

	public FieldTextWatcher(AppCompatActivity target, int mode) {
		this.mode = mode;
        this.target = target;
    }

	@Override
	public final void afterTextChanged(Editable s) {
		switch (mode)
		{
		case 0:   // strokeWidth
			// Text that fails to parse, such as an empty field, throws and is swallowed, leaving
			// strokeWidth unchanged and skipping the redraw.
			try
			{
				((OptionsText)target).strokeWidth = Float.valueOf(((OptionsText)target).strokeWidthEdit.getText().toString());
				// Clamped to 1..50: typing 0 stores 1 and typing 80 stores 50, while the field
				// itself keeps what was typed.
				if (((OptionsText)target).strokeWidth < 1) ((OptionsText)target).strokeWidth = 1.0f;
				if (((OptionsText)target).strokeWidth > 50) ((OptionsText)target).strokeWidth = 50.0f;
				((OptionsText)target).redrawPreview();
			}
			catch (NumberFormatException ex) {}
			break;
		
		case 1:  // shadowOffsetY
			try
			{
				((OptionsText)target).shadowOffsetY = Float.valueOf(((OptionsText)target).shadowOffsetYEdit.getText().toString());
				// Range -50..50, the same bounds the plus and minus buttons in
				// OptionsTextClickListener use.
				if (((OptionsText)target).shadowOffsetY < -50) ((OptionsText)target).shadowOffsetY = -50.0f;
				if (((OptionsText)target).shadowOffsetY > 50) ((OptionsText)target).shadowOffsetY = 50.0f;
				((OptionsText)target).redrawPreview();
			}
			catch (NumberFormatException ex) {}
			break;
			
		// Copied as typed with no parsing, so an empty field gives an empty watermark text.
		case 2: // textEdit, watermark text
            ((OptionsText)target).watermarkText = ((OptionsText)target).textEdit.getText().toString();
			((OptionsText)target).redrawPreview();
			break;

		default: // case 3:   // empty filename edit
			String res = "";
			res += ((OptionsGeneral)target).renameEdit.getText().toString();
			// This only warns; the empty name is not replaced here, and the alert shows again on
			// every edit that leaves the field empty.
			if (res.isEmpty()) {
				AlertDialog.Builder adb = new AlertDialog.Builder(target);
				adb.setIcon(R.drawable.ic_action_warning);
				adb.setTitle(target.getString(R.string.tab_general_tv_rename));
				adb.setMessage(target.getString(R.string.tab_general_tv_rename_hint));
				adb.setPositiveButton(R.string.ok,null);
				adb.show();
			}
			break;
		}
	}        

	@Override
	public final void	beforeTextChanged (CharSequence s, int start, int count, int after) {		
	}
	@Override
	public final void	onTextChanged (CharSequence s, int start, int before, int count) {
	}
}
