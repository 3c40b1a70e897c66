/*
 * Handles the camera capture result for AddWatermarkMain. On success it adopts the URI the
 * activity had already stored in cameraUri as the current image, resets rotation and runs the
 * load-and-render sequence. On a false result, or on any exception from that sequence, it shows
 * one alert with the reason.
 */
package com.ixnenix.addwatermark.free;

import androidx.activity.result.ActivityResultCallback;

final class CameraResultCallback implements ActivityResultCallback<Boolean> {
    final AddWatermarkMain target;

    CameraResultCallback(AddWatermarkMain target) {
        this.target = target;
    }

    @Override
    public final void onActivityResult(Boolean result) {
        String errorMessage;
        if (result) {
            target.log("cameraGetContent returned URI: " + target.cameraUri);
            try {
                // Runs while imageUri still points at the previous image, before it is replaced
                // two lines below.
                target.keepPreviousImage();
                target.cameraPending = false;
                target.imageUri = target.cameraUri;
                target.fileName = target.getFileNameFromUri(target.imageUri);
                target.log("Camera returned URI (filename): " + target.fileName);
                // A new capture starts unrotated, so a rotation chosen for the previous image is
                // not carried into the load sequence.
                target.sourceRotation = 0;
                // Same order as the rotate action in MainClickListener: source load, control
                // refresh, watermark load, then preview render.
                target.loadSourceImage();
                target.updateControls();
                target.loadWatermarkImage();
                target.renderPreview();
                return;
            } catch (Exception e) {
                errorMessage = "ActivityResult (TAKE_PICTURE): " + e.toString();
            }
        } else {
            // Both a false result and an exception end in a single showAlert call.
            errorMessage = "Camera didn't returned any URI";
        }
        target.showAlert(errorMessage);
    }
}
