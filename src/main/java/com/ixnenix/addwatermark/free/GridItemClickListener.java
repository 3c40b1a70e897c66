/*
 * Turns a grid tap into either navigation or a selection change; showSelection is shared with
 * SelectAllClickListener so both paths recount and redraw the same way after selectedFlags
 * changes.
 */
package com.ixnenix.addwatermark.free;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;

/**
 * A tap on a folder opens it; a tap on a picture selects or deselects it.
 */
final class GridItemClickListener implements AdapterView.OnItemClickListener {

    final PictureBrowser browser;

    GridItemClickListener(PictureBrowser browser) {
        this.browser = browser;
    }

    /**
     * Shows the number of selected pictures (hidden while none is selected) and redraws the grid.
     */
    static void showSelection(PictureBrowser browser) {
        // The count walks all flags each time, so it stays right however the flags were changed;
        // flags true, false, true show "2".
        int count = 0;
        for (Boolean selected : browser.selectedFlags) {
            if (selected)
                count++;
        }
        browser.countView.setText(String.valueOf(count));
        browser.countView.setVisibility(count > 0 ? TextView.VISIBLE : TextView.INVISIBLE);
        ((BaseAdapter) browser.gridView.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        File entry = browser.entries.get(position);
        if (entry.isDirectory()) {
            browser.browseFolder(entry);
        } else {
            // The flag at the tapped position is flipped, so a second tap on the same picture
            // deselects it.
            browser.selectedFlags.set(position, !browser.selectedFlags.get(position));
            showSelection(browser);
        }
    }
}
