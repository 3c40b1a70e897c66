/*
 * Rebuilds the grid with a new adapter rather than notifyDataSetChanged, so the grid asks for
 * count and view types afresh and drops cells left from the unreadable folder.
 */
package com.ixnenix.addwatermark.free;

import android.content.DialogInterface;

/**
 * OK of the "folder cannot be read" error: the grid is rebuilt from what browseFolder left, the
 * parent folder, so the user can go back up.
 */
final class PictureErrorOkListener implements DialogInterface.OnClickListener {

    final PictureBrowser browser;

    PictureErrorOkListener(PictureBrowser browser) {
        this.browser = browser;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        browser.gridView.setAdapter(new FileGridAdapter(browser, browser));
    }
}
