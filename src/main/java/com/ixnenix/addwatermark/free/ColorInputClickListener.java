/*
 * Handles clicks by action code. Action 0 ignores the click. Action 1 turns a checkbox state into
 * the main screen's after-save option. Any higher action applies a typed hex color on the text
 * options screen, closes its dialog and rebuilds the color picker. The callback is cast to
 * CheckBox or Dialog and the activity to AddWatermarkMain or OptionsText by action, so callers
 * must pass the matching kinds.
 */
package com.ixnenix.addwatermark.free;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

final class ColorInputClickListener implements View.OnClickListener {
    final AppCompatActivity activity;
    final KeyEvent.Callback callback;
    public final int action;
    public ColorInputClickListener(AppCompatActivity activity, KeyEvent.Callback callback,
                            int action){
        this.action=action;this.activity=activity;this.callback=callback;
    }

    @Override
    public void onClick(View view) {
        switch (action){
            case 0:
                return;
            case 1:
                ((AddWatermarkMain)activity).afterSaveOption = ((CheckBox) callback).isChecked() ? 2 : 0;
            break;
            default: {
                OptionsText options = (OptionsText) activity;
                String codeTyped = options.colorCodeEdit.getText().toString();
                if (codeTyped.length() > 0) {
                    try {
                        // For six hex digits such as FF0000, parseInt gives 16711680, and
                        // subtracting 16777216 yields -65536, which is 0xFFFF0000 with full alpha;
                        // input that fails to parse leaves pickedColor as it was.
                        options.pickedColor = Integer.parseInt(codeTyped, 16);
                        options.pickedColor = options.pickedColor - 16777216;// make the color fully opaque
                    } catch (Exception e) {
                    }
                }
                ((Dialog) callback).dismiss();
                // The picker is rebuilt from pickedColor whether or not the input parsed.
                OptionsText.colorToHsv(options, options.pickedColor);
                options.updateHueMarker();
                options.updateGradientBitmap();
                options.updateSaturationValueMarker();
                options.updateColorSwatchMarkers();
            }
            return;
        }
    }

}
