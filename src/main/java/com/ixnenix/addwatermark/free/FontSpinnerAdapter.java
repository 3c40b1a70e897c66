/*
 * Draws each font name in its own typeface, read from OptionsText.fontTypefaces by row position,
 * so that array needs an entry for every item in the adapter.
 */
package com.ixnenix.addwatermark.free;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

final class FontSpinnerAdapter extends ArrayAdapter {

    final OptionsText text;

    public FontSpinnerAdapter(OptionsText text, Context context) {
        super(context, R.layout.font_spinner);
        this.text=text;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The drop-down row is built by getView, so it uses the same font_spinner layout as the
        // closed spinner; only the open list gets the selection color.
        TextView txt = (TextView) super.getView(position, convertView, parent);
        txt.setTypeface(text.fontTypefaces[position]);
        // highlight the currently selected font
        txt.setTextColor(text.fontIndex == position ? Color.BLACK : Color.GRAY);
        return txt;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        TextView txt = (TextView) super.getView(pos, convertView, parent);
        txt.setTypeface(text.fontTypefaces[pos]);
        return txt;
    }
}
