/*
 * Maps seek bar progress either to watermark settings on AddWatermarkMain or to JPEG quality on
 * OptionsGeneral, with action choosing the setting. Each case converts the raw progress into its
 * unit, clamps it where needed and writes it to its label. Transparency, padding, rotation and
 * size also re-render the preview. Only progress changes are handled, and the tracking callbacks
 * do nothing.
 */
package com.ixnenix.addwatermark.free;

import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DecimalFormat;

/**
 * For actions 0-3, 5 and 6 the target must be an AddWatermarkMain and for any other action an
 * OptionsGeneral, or the cast throws.
 */
final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final int action;
    final AppCompatActivity target;

    public SeekBarListener(AppCompatActivity target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
        switch (action) {
            case 0:
                ((AddWatermarkMain)target).transparency = progress;
                if (((AddWatermarkMain)target).transparency > 100) ((AddWatermarkMain)target).transparency = 100;
                // Kept within 1..100, so progress 0 is shown as 1%.
                if (((AddWatermarkMain)target).transparency < 1) ((AddWatermarkMain)target).transparency = 1;
                ((AddWatermarkMain)target).transparencyLabel.setText((((AddWatermarkMain)target).transparency) + "%");
                ((AddWatermarkMain)target).renderPreview();
                break;
            case 1:
                ((AddWatermarkMain)target).padding = progress;
                if (((AddWatermarkMain)target).padding > 100) ((AddWatermarkMain)target).padding = 100;
                if (((AddWatermarkMain)target).padding < 0) ((AddWatermarkMain)target).padding = 0;
                ((AddWatermarkMain)target).paddingView.setText((((AddWatermarkMain)target).padding) + "%");
                ((AddWatermarkMain)target).renderPreview();
                break;
            case 2:
                ((AddWatermarkMain)target).rotation = progress - 180;
                if (((AddWatermarkMain)target).rotation > 180) ((AddWatermarkMain)target).rotation = 180;
                if (((AddWatermarkMain)target).rotation < -180) ((AddWatermarkMain)target).rotation = -180;
                ((AddWatermarkMain)target).rotationLabel.setText((((AddWatermarkMain)target).rotation) + "°");
                ((AddWatermarkMain)target).renderPreview();
                break;
            case 3:
                ((AddWatermarkMain)target).spacing = (progress/10f);
                ((AddWatermarkMain)target).spacingView.setText(new DecimalFormat("#.#").format((((AddWatermarkMain)target).spacing)) + "%");
                break;
            case 5: // watermark size, 1..100
                ((AddWatermarkMain)target).relativeSize = Math.max(1, progress);
                ((AddWatermarkMain)target).sizeLabel.setText((((AddWatermarkMain)target).relativeSize) + "%");
                ((AddWatermarkMain)target).renderPreview();
                break;
            case 6: // margin in the align dialog, in tenths of a percent
                ((AddWatermarkMain)target).pendingMargin = progress / 10f;
                ((AddWatermarkMain)target).marginLabel.setText(new DecimalFormat("#.#").format((((AddWatermarkMain)target).pendingMargin)) + "%");
                break;
            default:
                ((OptionsGeneral)target).jpegQuality = progress + 30;
                if (((OptionsGeneral)target).jpegQuality < 30) ((OptionsGeneral)target).jpegQuality = 30;
                if (((OptionsGeneral)target).jpegQuality > 100) ((OptionsGeneral)target).jpegQuality = 100;
                ((OptionsGeneral)target).jpegValueText.setText((((OptionsGeneral)target).jpegQuality) + "%");
                break;
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
