/*
 * Takes the root button's steps with the DialogBrowse's sdCardPath instead: list it, make it
 * targetFolder, then show it with a trailing slash in targetPathView.
 */
package com.ixnenix.addwatermark.free;

import android.view.View;

/**
 * Shows the folder found on the external SD card in the folder picker. Its button is hidden when
 * there is none.
 */
final class SdCardClickListener implements View.OnClickListener {

    final DialogBrowse browse;

    SdCardClickListener(DialogBrowse browse) {
        this.browse = browse;
    }

    @Override
    public void onClick(View v) {
        browse.listFolder(browse.sdCardPath);
        browse.targetFolder = browse.sdCardPath;
        browse.targetPathView.setText(browse.targetFolder + "/");
    }
}
