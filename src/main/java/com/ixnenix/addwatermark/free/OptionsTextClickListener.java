/*
 * Handles clicks in the text-watermark options screen, with action selecting the control. The
 * codes cover colour-dialog openers and stroke and shadow toggles that show or hide their
 * settings. They also cover plus and minus steppers that keep values in range and echo them as
 * whole numbers, preset swatches that set pickedColor and refresh the picker, watermark-type
 * switches, context-menu buttons and font import. Toggles and steppers call redrawPreview after
 * each change, while presets only refresh the picker views.
 */
package com.ixnenix.addwatermark.free;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

final class OptionsTextClickListener implements View.OnClickListener {
    public final int action;
    final OptionsText target;

    public OptionsTextClickListener(OptionsText target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                // Dialog codes match ColorChooserListener's actions: 2 is stroke, 3 is shadow
                // (case 13), and anything else is text colour.
                target.showColorDialog(1);
                break;

            case 1:
                target.showColorDialog(2);
                break;

            case 2:
                // strokeEnabled
                target.strokeEnabled = target.strokeCheckBox.isChecked();
                if (target.strokeEnabled) {
                    target.strokeCheckBox.setText(target.getString(R.string.on));
                    target.strokeLayout.setVisibility(View.VISIBLE);
                }
                else {
                    target.strokeCheckBox.setText(target.getString(R.string.off));
                    target.strokeLayout.setVisibility(View.GONE);
                }
                target.redrawPreview();
                break;

            case 3:
                // shadowEnabled
                target.shadowEnabled = target.shadowCheckBox.isChecked();
                if (target.shadowEnabled) {
                    target.shadowCheckBox.setText(target.getString(R.string.on));
                    target.shadowLayout.setVisibility(View.VISIBLE);
                }
                else {
                    target.shadowCheckBox.setText(target.getString(R.string.off));
                    target.shadowLayout.setVisibility(View.GONE);
                }
                target.redrawPreview();
                break;

            case 4:  // strokeWidthPlus
                // Stepped by 1 within 1..50, the same bounds FieldTextWatcher applies to typed
                // values; the field shows the value cast to int.
                if (target.strokeWidth < 50) target.strokeWidth++;
                target.strokeWidthEdit.setText("" + (int)(target.strokeWidth));
                target.redrawPreview();
                break;

            case 5:  // strokeWidthMinus
                if (target.strokeWidth > 1) target.strokeWidth--;
                target.strokeWidthEdit.setText("" + (int)(target.strokeWidth));
                target.redrawPreview();
                break;

            case 6:  // shadowRadiusPlus
                // Shadow radius uses the range 1..50, like stroke width.
                if (target.shadowRadius < 50) target.shadowRadius++;
                target.shadowRadiusEdit.setText("" + (int)(target.shadowRadius));
                target.redrawPreview();
                break;

            case 7:  // shadowRadiusMinus
                if (target.shadowRadius > 1) target.shadowRadius--;
                target.shadowRadiusEdit.setText("" + (int)(target.shadowRadius));
                target.redrawPreview();
                break;

            case 8:  // cancel button
                // Cancel finishes the screen without the savePreferences call that case 21 makes.
                target.finish();
                break;

            case 9:  // shadowOffsetX plus
                // Shadow offsets range from -50 to 50 on both axes, matching FieldTextWatcher's
                // clamp for the Y offset.
                if (target.shadowOffsetX < 50) target.shadowOffsetX++;
                target.shadowOffsetXEdit.setText("" + (int)(target.shadowOffsetX));
                target.redrawPreview();
                break;

            case 10:  // shadowOffsetX minus
                if (target.shadowOffsetX > -50) target.shadowOffsetX--;
                target.shadowOffsetXEdit.setText("" + (int)(target.shadowOffsetX));
                target.redrawPreview();
                break;

            case 11:  // shadowOffsetY plus
                if (target.shadowOffsetY < 50) target.shadowOffsetY++;
                target.shadowOffsetYEdit.setText("" + (int)(target.shadowOffsetY));
                target.redrawPreview();
                break;

            case 12:  // shadowOffsetY minus
                if (target.shadowOffsetY > -50) target.shadowOffsetY--;
                target.shadowOffsetYEdit.setText("" + (int)(target.shadowOffsetY));
                target.redrawPreview();
                break;

            case 13:  // shadowColor
                target.showColorDialog(3);
                break;

            case 14:  // custom color
                target.showColorCodeDialog();
                break;

            case 15:  // white
                // Each preset sets an opaque ARGB colour and converts it to hue, saturation and
                // brightness on the target with colorToHsv. It then refreshes the hue marker,
                // gradient, saturation/value marker and swatch markers in that order. The gradient
                // is rebuilt because the hue may have changed. pickedColor is committed to a text,
                // stroke or shadow slot only when ColorChooserListener runs.
                target.pickedColor = 0xffffffff;
                OptionsText.colorToHsv(target, target.pickedColor);
                target.updateHueMarker();
                target.updateGradientBitmap();
                target.updateSaturationValueMarker();
                target.updateColorSwatchMarkers();
                break;

            case 16:  // light gray
                target.pickedColor = 0xffc0c0c0;
                OptionsText.colorToHsv(target, target.pickedColor);
                target.updateHueMarker();
                target.updateGradientBitmap();
                target.updateSaturationValueMarker();
                target.updateColorSwatchMarkers();
                break;

            case 17:  // dark gray
                target.pickedColor = 0xff808080;
                OptionsText.colorToHsv(target, target.pickedColor);
                target.updateHueMarker();
                target.updateGradientBitmap();
                target.updateSaturationValueMarker();
                target.updateColorSwatchMarkers();
                break;

            case 18:  // charcoal
                target.pickedColor = 0xff404040;
                OptionsText.colorToHsv(target, target.pickedColor);
                target.updateHueMarker();
                target.updateGradientBitmap();
                target.updateSaturationValueMarker();
                target.updateColorSwatchMarkers();
                break;

            case 19:  // black
                target.pickedColor = 0xff000000;
                OptionsText.colorToHsv(target, target.pickedColor);
                target.updateHueMarker();
                target.updateGradientBitmap();
                target.updateSaturationValueMarker();
                target.updateColorSwatchMarkers();
                break;

            case 20: // text watermark
                // Selecting the text type only sets the field, and this screen stays open.
                target.watermarkType = 1;
                break;

            case 21: // switch to image watermark
                // Preferences are saved before the image options screen starts and this screen
                // finishes.
                target.watermarkType = 2;
                target.savePreferences();
                target.startActivity(new Intent(target,OptionsImage.class));
                target.finish();
                break;

            case 22: // placeholder button clicked
                // These buttons open their context menus on a plain click rather than a long
                // press.
                target.placeholderButton.showContextMenu();
                break;

            case 23: // recentTextsButton clicked
                target.recentTextsButton.showContextMenu();
                break;

            case 24: // copyrightButton clicked
                target.copyrightButton.showContextMenu();
                break;

            default:
                // Any code above 24 lands here. If imported fonts exist, the user is asked about
                // deleting them; no and yes go to ConfirmDialogListener with codes 1 and 0 and
                // this listener. Otherwise the system document picker opens, allowing several
                // files of any type, and its result goes to fontsPickerLauncher.
                if (target.userFontUris.size()>0) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(target);
                    adb.setMessage(String.format(target.getString(R.string.confirmation_delete_imported_fonts) , target.userFontUris.size()));
                    adb.setNegativeButton(R.string.no, new ConfirmDialogListener(1, this));
                    adb.setPositiveButton(R.string.yes, new ConfirmDialogListener(0, this));
                    adb.show();
                }
                else {
                    // Show document picker
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    intent.setType("*/*");
                    target.fontsPickerLauncher.launch(intent);
                }
                break;
        }
    }
}
