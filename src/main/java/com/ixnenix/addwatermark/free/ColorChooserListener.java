/*
 * Commits the colour picked in an OptionsText colour dialog to one of three colour slots, chosen
 * by action. It then refreshes that slot's swatch view and the preview, and closes the dialog.
 */
package com.ixnenix.addwatermark.free;

import android.app.Dialog;
import android.view.View;

final class ColorChooserListener implements View.OnClickListener {
    final int action;
    final OptionsText target;
    final Dialog dialog;

    ColorChooserListener(OptionsText target, int action, Dialog dialog) {
        this.target = target;
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // color chosen
        switch (action) {
            case 2:
                target.strokeColor = target.pickedColor;
                target.updateStrokeColorView();
                break;
            case 3:
                target.shadowColor = target.pickedColor;
                target.updateShadowColorView();
                break;
            // Any action other than 2 (stroke) or 3 (shadow) sets the text colour, including
            // action 1.
            default:
                target.textColor = target.pickedColor;
                target.updateFontColorView();
                break;
        }
        target.redrawPreview();
        // Dismissed only after the preview has been redrawn with the committed colour.
        dialog.dismiss();
    }
}
