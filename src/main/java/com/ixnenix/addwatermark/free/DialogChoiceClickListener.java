/*
 * Closes a choice dialog, then opens either one image or the batch of selected images on the main
 * screen. Every action value takes the same path. Mode 1 opens the single uri, and any other mode
 * opens main.selectedUris and ignores uri.
 */
package com.ixnenix.addwatermark.free;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;

final class DialogChoiceClickListener implements View.OnClickListener {
    public final int action;
    final Dialog dialog;
    final Uri uri;
    final int mode;
    final AddWatermarkMain main;
    public DialogChoiceClickListener(AddWatermarkMain main, Dialog dialog, int mode,
                              Uri uri, int action){
        this.action=action;this.main=main;this.dialog=dialog;this.mode=mode;
        this.uri=uri;
    }

    @Override
    public void onClick(View view) {
        switch (action){
            case 0:
                // The dialog is dismissed first, so it is already closed when the open call runs.
                dialog.dismiss();
                if (mode == 1) {
                    main.openImage(uri);
                } else {
                    main.openImages(main.selectedUris);
                }
                return;
            default: {
                dialog.dismiss();

                if (mode == 1) {
                    main.openImage(uri);
                } else {
                    main.openImages(main.selectedUris);
                }
            }
        }
    }
}
