/*
 * Sends the picture browser to the path in its sdCardPath field through browseFolder, the same
 * route a folder tap in the grid takes.
 */
package com.ixnenix.addwatermark.free;

import android.view.View;

import java.io.File;

/**
 * Shows the folder found on the external SD card in the picture browser. Its button is hidden
 * when there is none.
 */
final class PictureSdCardClickListener implements View.OnClickListener {

    final PictureBrowser browser;

    PictureSdCardClickListener(PictureBrowser browser) {
        this.browser = browser;
    }

    @Override
    public void onClick(View v) {
        browser.browseFolder(new File(browser.sdCardPath));
    }
}
