/*
 * Dispatches clicks on the main screen to AddWatermarkMain, with one listener per control and an
 * action code picking the behaviour. Most codes either call a target method, or step a target
 * field within bounds and echo it into its text view. Several pairs of codes share one handler.
 * Position codes set positionIndex and call applyPosition, and rotation reruns the full
 * load-and-render sequence. Codes without a case, including 29, fall to the default, which
 * decrements marginY.
 */
package com.ixnenix.addwatermark.free;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

final class MainClickListener implements View.OnClickListener {
    public final int action;
    final AddWatermarkMain target;

    public MainClickListener(AddWatermarkMain target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:  // pick from camera
                // from camera
                target.pickFromCamera();
                break;

            case 1:
                target.pickFromGallery();
                break;

            case 2: // rotate
                // Steps by 90 degrees and wraps at 360, so 270 plus one click becomes 0. The
                // default icon covers 0 and any angle that is not 90, 180 or 270.
                target.sourceRotation += 90;
                if (target.sourceRotation >= 360) target.sourceRotation = 0;
                switch (target.sourceRotation)
                {
                    default:
                        target.rotationButton.setImageResource(R.drawable.ic_btn_rotation_0);
                        break;
                    case 90:
                        target.rotationButton.setImageResource(R.drawable.ic_btn_rotation_90);
                        break;
                    case 180:
                        target.rotationButton.setImageResource(R.drawable.ic_btn_rotation_180);
                        break;
                    case 270:
                        target.rotationButton.setImageResource(R.drawable.ic_btn_rotation_270);
                        break;
                }
                // The source image is reloaded for the new rotation, then controls, watermark and
                // preview are rebuilt in the same order CameraResultCallback uses.
                target.loadSourceImage();
                target.updateControls();
                target.loadWatermarkImage();
                target.renderPreview();
                break;

            case 3: // flip horizontal
                target.toggleFlipHorizontal();
                break;

            case 4: // flip vertical
                target.toggleFlipVertical();
                break;

            case 5: // options
                // Reads the static watermarkType: 1 opens text options, 2 opens image options, and
                // any other value opens nothing.
                if (AddWatermarkMain.watermarkType == 1)
                    target.startActivity(new Intent(target, OptionsText.class));
                if (AddWatermarkMain.watermarkType == 2)
                    target.startActivity(new Intent(target, OptionsImage.class));
                break;

            case 6: // general settings
                target.startActivity(new Intent(target, OptionsGeneral.class));
                break;

            // Codes 7/8, 9/10 and 11/12 are pairs with identical handling.
            case 7: // blend
                target.toggleBlend();
                break;

            case 8: // blend
                target.toggleBlend();
                break;

            case 9: // align
                target.toggleAlign();
                break;

            case 10: // align
                target.toggleAlign();
                break;

            case 11: // opacity
                target.toggleOpacityMode();
                break;

            case 12: // opacity
                target.toggleOpacityMode();
                break;

            case 13: // left alignment
                // Codes 13 to 21 each store a fixed positionIndex before calling applyPosition: 13
                // stores 2, 14 stores 3, 15 stores 4, 16 stores 9, 17 stores 1, 18 stores 5, 19
                // stores 8, 20 stores 7 and 21 stores 6.
                target.positionIndex = 2;
                target.applyPosition();
                break;

            case 14: // center alignment
                target.positionIndex = 3;
                target.applyPosition();
                break;

            case 15: // right alignment
                target.positionIndex = 4;
                target.applyPosition();
                break;

            case 16:
                target.positionIndex = 9;
                target.applyPosition();
                break;

            case 17: // top alignment
                target.positionIndex = 1;
                target.applyPosition();
                break;

            case 18: // bottom alignment
                target.positionIndex = 5;
                target.applyPosition();
                break;

            case 19: // right alignment vertical
                target.positionIndex = 8;
                target.applyPosition();
                break;

            case 20:
                target.positionIndex = 7;
                target.applyPosition();
                break;

            case 21: // left alignment vertical
                target.positionIndex = 6;
                target.applyPosition();
                break;

            case 22: // restart
                target.resetWatermark();
                break;

            case 23: // zoom plus
                // Steps by 0.1 within 0..10, and the second check clamps float overshoot: from
                // 9.95 one step gives 10.05, which is stored as 10.
                if (target.zoom < 10) target.zoom += 0.1f;
                if (target.zoom > 10) target.zoom = 10.0f;
                target.zoomView.setText("" + target.zoom);
                break;

            case 24: // zoom minus
                // Mirror of zoom plus: from 0.05 one step gives -0.05, which is clamped to 0.
                if (target.zoom > 0) target.zoom -= 0.1f;
                if (target.zoom < 0) target.zoom = 0.0f;
                target.zoomView.setText("" + target.zoom);
                break;

            case 25: // logo clicked: about
                target.startActivity(new Intent(target, DialogAbout.class));
                break;

            case 26: // marginPlus
                // marginX moves within 1..100 through these buttons, and the label is rewritten
                // even when the value sits at a bound.
                if (target.marginX < 100) target.marginX++;
                target.marginXView.setText("" + target.marginX);
                break;

            case 27: // marginMinus
                if (target.marginX > 1) target.marginX--;
                target.marginXView.setText("" + target.marginX);
                break;

            case 28: // marginYPlus
                // marginY ranges 0..100, since its minus button (the default case) stops at 0,
                // unlike marginX, which stops at 1.
                if (target.marginY < 100) target.marginY++;
                target.marginYView.setText("" + target.marginY);
                break;

            case 30: // size number dialog
                target.showSizeDialog();
                break;

            case 31: // rotation number dialog
                target.showRotationDialog();
                break;

            case 32: // image details
                target.showImageDetails();
                break;

            case 33: // source menu
                target.showSourceMenu();
                break;

            case 34: // browse for the target folder
                target.browseTargetFolder();
                break;

            case 35: // size plus, within 1..100
            case 36: // size minus
                try {
                    // Steps from the field's current text rather than a stored field, so "50" with
                    // plus gives 51. A result outside 1..100 is ignored. Non-numeric text throws
                    // and is swallowed, which leaves the field unchanged.
                    int size = Integer.parseInt(target.sizeInput.getText().toString()) + (action == 35 ? 1 : -1);
                    if (size >= 1 && size <= 100) target.sizeInput.setText("" + size);
                } catch (Exception e) {
                }
                break;

            case 37: // transparency plus, within 0..100
            case 38: // transparency minus
                try {
                    // Same pattern with the range 0..100: "0" with minus gives -1, which is
                    // dropped.
                    int transparency = Integer.parseInt(target.transparencyInput.getText().toString()) + (action == 37 ? 1 : -1);
                    if (transparency >= 0 && transparency <= 100) target.transparencyInput.setText("" + transparency);
                } catch (Exception e) {
                }
                break;

            case 39: // default target folder
            case 40: // custom target folder
                // Code 40 selects the custom folder and 39 the source folder. The path label and
                // browse button are visible only for the custom folder.
                target.customFolderEnabled = action == 40;
                target.targetFolder = target.customFolderEnabled ? target.customFolder : target.sourceFolder;
                target.targetPathLabel.setVisibility(target.customFolderEnabled ? View.VISIBLE : View.GONE);
                target.browseButton.setVisibility(target.customFolderEnabled ? View.VISIBLE : View.GONE);
                break;

            case 41: // resize the saved image
                // The clicked view must be a CheckBox. Its state is read after the click has
                // toggled it.
                target.resizeTarget = ((CheckBox) v).isChecked();
                break;

            default: // marginYMinus
                // Reached by code 29 and by any other code without a case.
                if (target.marginY > 0) target.marginY--;
                target.marginYView.setText("" + target.marginY);
                break;
        }
    }
}
