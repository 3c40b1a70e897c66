/*
 * Handles main-screen alert buttons by action code. Action 1 confirms saving and starts
 * WatermarkTask, 2 declines and reloads the source image into the preview, and 6 opens the app's
 * store listing and closes the screen. Action 0 does nothing, and any other value just closes the
 * screen.
 */
package com.ixnenix.addwatermark.free;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class MainDialogClickListener implements DialogInterface.OnClickListener {

    public final int action;
    final AddWatermarkMain main;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                break;
            case 1:
        {
            main.showRateDialog();
            // Both flags are set before the task starts; without storage access only a message is
            // shown and no task runs.
            main.saveConfirmed = true;
            main.overwriteAllowed = true;
            if (!main.accessGranted) {
                main.showMessage(main.getString(R.string.access_not_granted));
            } else {
                new WatermarkTask(main).execute("");
            }
        }
        break;
            case 2: {
                main.showRateDialog();
                main.saveConfirmed = false;
                // The image is loaded first, then the info, the preview and the controls are
                // refreshed from it in that order.
                main.loadSourceImage();
                main.updateImageInfo();
                main.renderPreview();
                main.updateControls();
            }
            return;
            case 6:
                final String packageName = "com.ixnenix.addwatermark.free";
                Uri uri = Uri.parse("market://details?id=" + packageName);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                main.startActivity(goToMarket);
                main.finish();
                return;
            default:
                main.finish();
        }
    }

    public MainDialogClickListener(AddWatermarkMain main, int action){
       this.action=action;this.main=main;
    }
}
