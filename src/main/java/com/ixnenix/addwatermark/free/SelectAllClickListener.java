/*
 * Drives the whole selection from one toggle, allSelected, rather than from the flags themselves:
 * with two of five pictures picked by hand and allSelected false, one press selects all five and
 * the next clears them. showSelection then recounts and redraws the grid.
 */
package com.ixnenix.addwatermark.free;

import android.view.View;

import java.io.File;

/**
 * Selects every picture of the folder, or deselects them all when they already are; folders are
 * never selected. The button then offers the opposite.
 */
final class SelectAllClickListener implements View.OnClickListener {

    final PictureBrowser browser;

    SelectAllClickListener(PictureBrowser browser) {
        this.browser = browser;
    }

    @Override
    public void onClick(View v) {
        browser.allSelected = !browser.allSelected;
        for (int i = 0; i < browser.entries.size(); i++) {
            File entry = browser.entries.get(i);
            if (!entry.isDirectory())
                browser.selectedFlags.set(i, browser.allSelected);
        }
        browser.selectAllButton.setText(browser.getString(browser.allSelected ? R.string.dialog_browse_btn_deselect_all : R.string.dialog_browse_btn_select_all));
        GridItemClickListener.showSelection(browser);
    }
}
