/*
 * Gives the error dialog's OK button a listener whose click changes nothing, so closing is left to
 * the dialog itself.
 */
package com.ixnenix.addwatermark.free;

import android.content.DialogInterface;

/**
 * OK of the "folder cannot be read" error: the dialog closes and the folder picker keeps its
 * listing.
 */
final class BrowseErrorOkListener implements DialogInterface.OnClickListener {

    final DialogBrowse browse;

    BrowseErrorOkListener(DialogBrowse browse) {
        this.browse = browse;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
