/*
 * Ends the folder picker with RESULT_OK and hands the caller whatever path the DialogBrowse holds
 * in targetFolder, which the root and SD-card buttons update after listing a folder.
 */
package com.ixnenix.addwatermark.free;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * Returns the folder being shown as "CustomTargetFolder" and closes the folder picker.
 */
final class AcceptClickListener implements View.OnClickListener {

    final DialogBrowse browse;

    AcceptClickListener(DialogBrowse browse) {
        this.browse = browse;
    }

    @Override
    public void onClick(View v) {
        Intent result = new Intent();
        result.putExtra("CustomTargetFolder", browse.targetFolder);
        browse.setResult(Activity.RESULT_OK, result);
        browse.finish();
    }
}
