/*
 * Lists the root folder first and only then makes it targetFolder and the shown path, so Accept
 * returns the folder that is on screen.
 */
package com.ixnenix.addwatermark.free;

import android.view.View;

/**
 * Shows the root folder "/" in the folder picker.
 */
final class RootClickListener implements View.OnClickListener {

    final DialogBrowse browse;

    RootClickListener(DialogBrowse browse) {
        this.browse = browse;
    }

    @Override
    public void onClick(View v) {
        browse.listFolder("/");
        browse.targetFolder = "/";
        browse.targetPathView.setText(browse.targetFolder + "/");
    }
}
