/*
 * Jumps the picture browser to the filesystem root by handing browseFolder a File for "/", the
 * same call a folder tap makes.
 */
package com.ixnenix.addwatermark.free;

import android.view.View;

import java.io.File;

/**
 * Shows the root folder "/" in the picture browser.
 */
final class PictureRootClickListener implements View.OnClickListener {

    final PictureBrowser browser;

    PictureRootClickListener(PictureBrowser browser) {
        this.browser = browser;
    }

    @Override
    public void onClick(View v) {
        browser.browseFolder(new File("/"));
    }
}
