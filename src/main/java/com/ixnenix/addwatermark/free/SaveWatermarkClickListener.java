/*
 * Turns the save dialog's name field into a target file name after clamping the file counter and
 * choosing the extension from formatIndex.
 */
package com.ixnenix.addwatermark.free;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

/**
 * Confirms the save dialog: picks the extension, records the current image as the only one to save
 * and starts WatermarkTask. The downsize argument is not kept.
 */
final class SaveWatermarkClickListener implements View.OnClickListener {
    final AddWatermarkMain main;
    final Dialog dialog;
    final EditText targetNameInput;

    SaveWatermarkClickListener(AddWatermarkMain main, EditText downsizeInput, EditText targetNameInput, Dialog dialog){
        this.main=main;this.targetNameInput=targetNameInput;this.dialog=dialog;
    }

    @Override
    public void onClick(View view) {
        try {
            // The file counter is kept within 1 to 9999, so 0 becomes 1 and 12000 becomes 9999.
            if (main.fileCounter < 1) {
                main.fileCounter = 1;
            }
            if (main.fileCounter > 9999) {
                main.fileCounter = 9999;
            }
            // formatIndex 0 keeps the source extension, or .jpg when none is known; 1 gives .jpg,
            // 2 gives .png, and any other value leaves extension as it was.
            if (main.formatIndex == 0) {
                if (main.originalExtension == null) {
                    main.extension = ".jpg";
                } else {
                    main.extension = main.originalExtension;
                }
            } else if (main.formatIndex == 1) {
                main.extension = ".jpg";
            } else if (main.formatIndex == 2) {
                main.extension = ".png";
            }
            // The typed name gets the extension appended, so "photo" with .png gives "photo.png";
            // targetExtension receives the same value.
            main.targetFileName = targetNameInput.getText().toString() + (main.targetExtension = main.extension);
            main.sourceUris.clear();
            main.sourceUris.add(main.imageUri);
            main.sourcePaths.clear();
            main.sourcePaths.add(main.imageName);
            // Without storage access the dialog stays open after the message; any exception closes
            // it with nothing saved.
            if (!main.accessGranted) {
                main.showMessage(main.getString(R.string.access_not_granted));
            } else {
                main.releaseBitmaps();
                dialog.dismiss();
                new WatermarkTask(main).execute("");
            }
        } catch (Exception e) {
            dialog.dismiss();
        }
    }
}
