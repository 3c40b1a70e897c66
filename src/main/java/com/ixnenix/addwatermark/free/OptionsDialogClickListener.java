/*
 * Handles clicks in the dialogs opened from the main screen and dispatches on an action code fixed
 * at construction. Most actions close their dialog first and then work on fields of
 * AddWatermarkMain. They can open the image picker, pick a background color, roll back to the
 * previous image, or commit alignment, margin, size, transparency or rotation typed into the main
 * screen's inputs. Others open the tutorial, its video, the camera, the picture browser or the
 * history screen. Committed settings are written to main's fields and then shown through
 * updateControls and renderPreview.
 */
package com.ixnenix.addwatermark.free;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import java.text.DecimalFormat;

final class OptionsDialogClickListener implements View.OnClickListener {
    final Dialog dialog;
    final AddWatermarkMain main;
    /**
     * The same class serves many buttons; each is built with its own action code and with the
     * dialog that this action closes.
     */
    public final int action;
    public OptionsDialogClickListener(AddWatermarkMain main, Dialog dialog, int action){
        this.action=action;this.main=main;this.dialog=dialog;
    }
    @Override
    public void onClick(View view) {
        switch (action){
            case 0:{//show the tutorial dialog
                dialog.dismiss();
                // The tutorial is a full-screen dialog with no title and a transparent window
                // background, so only its layout shows.
                Dialog tutorial = new Dialog(main, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                tutorial.requestWindowFeature(Window.FEATURE_NO_TITLE);
                tutorial.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                tutorial.setContentView(R.layout.dialog_tutorial);
                tutorial.setCanceledOnTouchOutside(true);
                // A tap anywhere on the tutorial's root view runs action 16, which closes it; the
                // video link runs action 17.
                tutorial.findViewById(R.id.tutorial_master_view).setOnClickListener(new OptionsDialogClickListener(main, tutorial, 16));
                ((ImageView) tutorial.findViewById(R.id.video_link_1)).setOnClickListener(new OptionsDialogClickListener(main, tutorial, 17));
                tutorial.show();
            }
            return;
            case 1:
                dialog.dismiss();
                return;
            case 2:{//open image
                dialog.dismiss();
                // accessGranted is read after checkStorageAccess; when it is false, the dialog is
                // already closed and no picker opens.
                main.checkStorageAccess();
                if (main.accessGranted) {
                    // CATEGORY_OPENABLE limits the picker to images that can be opened as a
                    // stream. Several picked images are offered as one batch.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    // The chosen images come back through imagePickerLauncher, not through this
                    // listener.
                    main.imagePickerLauncher.launch(intent);
                }
            }
            return;
            // Actions 3, 6 and 7 run the same picker steps as action 2.
            case 3:{
                dialog.dismiss();
                main.checkStorageAccess();
                if (main.accessGranted) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    main.imagePickerLauncher.launch(intent);
                }
            }
            return;
            // Actions 4 and 5 both close the dialog and hand over to pickBackgroundColor.
            case 4:{
                dialog.dismiss();
                main.pickBackgroundColor();
            }
            return;
            case 5: {
                dialog.dismiss();
                main.pickBackgroundColor();
            }
            return;
            case 6:{
                dialog.dismiss();
                main.checkStorageAccess();
                if (main.accessGranted) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    main.imagePickerLauncher.launch(intent);
                }
            }
            return;
            case 7:{
                dialog.dismiss();
                main.checkStorageAccess();
                if (main.accessGranted) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    main.imagePickerLauncher.launch(intent);
                }
            }
            return;
            case 8: {//rollback new image, load previous image
                dialog.dismiss();
                // previousUris must hold at least one entry or get(0) throws; the first previous
                // image becomes the current one at index 0.
                main.imageUri = main.previousUris.get(0);
                main.imageName = main.previousNames[0];
                main.imageIndex = 0;
                // Old bitmaps are released before the source image is loaded again, and the
                // preview is rendered before the controls are updated.
                main.releaseBitmaps();
                main.loadSourceImage();
                main.renderPreview();
                main.updateControls();
            }
            return;
            // Actions 9, 20 and 21 repeat the rollback steps of action 8.
            case 9:{//rollback new image, load previous image
                dialog.dismiss();
                main.imageUri = main.previousUris.get(0);
                main.imageName = main.previousNames[0];
                main.imageIndex = 0;
                main.releaseBitmaps();
                main.loadSourceImage();
                main.renderPreview();
                main.updateControls();
            }
            return;
            case 10:{//apply the chosen alignment and margin
                // alignAtOpen and pendingMargin hold the choices made while the align dialog was
                // open; this action copies them into alignment and margin.
                main.alignment = main.alignAtOpen;
                main.margin = main.pendingMargin;
                dialog.dismiss();
                // Values 1 to 9 each choose their own button icon; 0 and any other value fall to
                // default and show the none icon.
                switch (main.alignment) {
                    default:
                        main.alignButton.setImageResource(R.drawable.ic_btn_align_none);
                        break;
                    case 1:
                        main.alignButton.setImageResource(R.drawable.ic_btn_align_mm);
                        break;
                    case 2:
                        main.alignButton.setImageResource(R.drawable.ic_btn_align_tl);
                        break;
                    case 3:
                        main.alignButton.setImageResource(R.drawable.ic_btn_align_tm);
                        break;
                    case 4:
                        main.alignButton.setImageResource(R.drawable.ic_btn_align_tr);
                        break;
                    case 5:
                        main.alignButton.setImageResource(R.drawable.ic_btn_align_mr);
                        break;
                    case 6:
                        main.alignButton.setImageResource(R.drawable.ic_btn_align_br);
                        break;
                    case 7:
                        main.alignButton.setImageResource(R.drawable.ic_btn_align_bm);
                        break;
                    case 8:
                        main.alignButton.setImageResource(R.drawable.ic_btn_align_bl);
                        break;
                    case 9:
                        main.alignButton.setImageResource(R.drawable.ic_btn_align_ml);
                }
                // The preview is rendered once the new alignment and margin are stored.
                main.renderPreview();
            }
            return;
            case 11:{
                String input = main.marginInput.getText().toString();
                // Input that fails to parse or lies outside 0 to 10 leaves pendingMargin as it
                // was; for example, "12" is ignored and the old value is shown again.
                if (input.length() > 0) {
                    try {
                        float margin = Float.parseFloat(input);
                        if ((margin >= 0) && (margin <= 10F)) {
                            main.pendingMargin = margin;
                        }
                    } catch (Exception e) {
                    }
                }
                // The align dialog stays open; its OK (action 10) applies the margin.
                // Label and seek bar are refreshed either way. "#.#" gives at most one decimal
                // (2.5 shows "2.5%", 3.0 shows "3%"), and the seek bar counts tenths, so 2.5 sets
                // progress 25.
                main.marginLabel.setText(new DecimalFormat("#.#").format(main.pendingMargin) +"%");
                main.marginSeekBar.setProgress((int) (main.pendingMargin * 10F));
            }
            return;
            case 12:{
                // Size must be a whole number from 1 to 100; anything else keeps relativeSize, and
                // the dialog closes either way.
                String input = main.sizeInput.getText().toString();
                if (input.length() > 0) {
                    try {
                        int size = Integer.parseInt(input);
                        if ((size >= 1) && (size <= 100)) {
                            main.relativeSize = size;
                        }
                    } catch (Exception e) {
                    }
                }
                dialog.dismiss();
                // Controls are updated before the preview is rendered, the same order that actions
                // 13 and 14 use.
                main.updateControls();
                main.renderPreview();
            }
            return;
            case 13:{
                // Transparency accepts 0 to 100; an empty, non-numeric or out-of-range value keeps
                // the old setting.
                String input = main.transparencyInput.getText().toString();
                if (input.length() > 0) {
                    try {
                        int transparency = Integer.parseInt(input);
                        if ((transparency >= 0) && (transparency <= 100)) {
                            main.transparency = transparency;
                        }
                    } catch (Exception e) {
                    }
                }
                dialog.dismiss();
                main.updateControls();
                main.renderPreview();
            }
            return;
            case 14:
                // This commits rotation, not pendingRotation, from the field that the step buttons
                // fill; values from -180 to 180 are accepted, so "-45" is stored and "270" is
                // ignored.
                String input = main.rotationInput.getText().toString();
                if (input.length() > 0) {
                    try {
                        int rotation = Integer.parseInt(input);
                        if ((rotation >= -180) && (rotation <= 180)) {
                            main.rotation = rotation;
                        }
                    } catch (Exception e) {
                    }
                }
                dialog.dismiss();
                main.updateControls();
                main.renderPreview();
                return;
            // Actions 1, 15, 16, 18 and 19 only close their dialog and change nothing else.
            case 15 ://cancel
                dialog.dismiss();
                return;
            case 16 ://cancel
                dialog.dismiss();
                return;
            case 17:{//open the tutorial video, in the YouTube app if possible
                // The app intent is tried first; if starting it throws, as when no app handles the
                // scheme, the web page intent is started instead.
                Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:pN3vr-W1HOA"));
                Intent webIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.youtube.com/watch?v=pN3vr-W1HOA"));
                try {
                    main.startActivity(appIntent);
                } catch (Exception e) {
                    main.startActivity(webIntent);
                }
                dialog.dismiss();
            }
            return;
            case 18 ://cancel
                dialog.dismiss();
                return;
            case 19:
                dialog.dismiss();
                return;
            case 20:{//rollback new image, load previous image
                dialog.dismiss();
                main.imageUri = main.previousUris.get(0);
                main.imageName = main.previousNames[0];
                main.imageIndex = 0;
                main.releaseBitmaps();
                main.loadSourceImage();
                main.renderPreview();
                main.updateControls();
            }
            return;
            case 21:{//rollback new image, load previous image
                dialog.dismiss();
                main.imageUri = main.previousUris.get(0);
                main.imageName = main.previousNames[0];
                main.imageIndex = 0;
                main.releaseBitmaps();
                main.loadSourceImage();
                main.renderPreview();
                main.updateControls();
            }
            return;
            // Actions 23 and 24 close the dialog before handing over to the camera or the picture
            // browser.
            case 23:{//take a photo
                dialog.dismiss();
                main.pickFromCamera();
            }
            return;
            case 24:{//select several images in the picture browser
                dialog.dismiss();
                main.openPictureBrowser();
            }
            return;
            // Action 22, and any code not listed, close the dialog and open the OptionsHistory
            // screen.
            case 22:{
                dialog.dismiss();
                Intent intent  =  new Intent(main, OptionsHistory.class);
                main.startActivity(intent);
            }
            return;
            default:
                dialog.dismiss();
                Intent intent  =  new Intent(main, OptionsHistory.class);
                main.startActivity(intent);

        }
    }
}
