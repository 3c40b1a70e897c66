/*
 * Ends the picture browser by turning the selection into its result, reading the grid's entries
 * and selectedFlags lists side by side, position for position.
 */
package com.ixnenix.addwatermark.free;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;

/**
 * Returns the selected pictures as an EXTRA_STREAM list of file Uris and closes the picture
 * browser. With nothing selected it closes as cancelled.
 */
final class PictureOkClickListener implements View.OnClickListener {

    final PictureBrowser browser;

    PictureOkClickListener(PictureBrowser browser) {
        this.browser = browser;
    }

    @Override
    public void onClick(View v) {
        // The Uris keep grid order: flags false, true, true over a.jpg, b.jpg, c.jpg return b.jpg
        // and then c.jpg as file Uris.
        ArrayList<Uri> selectedUris = new ArrayList<Uri>();
        for (int i = 0; i < browser.entries.size(); i++) {
            if (browser.selectedFlags.get(i))
                selectedUris.add(Uri.fromFile(browser.entries.get(i)));
        }
        if (selectedUris.size() > 0) {
            Intent result = new Intent();
            result.putParcelableArrayListExtra(Intent.EXTRA_STREAM, selectedUris);
            browser.setResult(Activity.RESULT_OK, result);
        } else {
            browser.setResult(Activity.RESULT_CANCELED);
        }
        browser.finish();
    }
}
