package com.ixnenix.addwatermark.free;

import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DecimalFormat;

/**
 * For actions 0-3 the target must be an AddWatermarkMain and for any other action an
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
                ((AddWatermarkMain)target).opacity = progress;
                if (((AddWatermarkMain)target).opacity > 100) ((AddWatermarkMain)target).opacity = 100;
                if (((AddWatermarkMain)target).opacity < 1) ((AddWatermarkMain)target).opacity = 1;
                ((AddWatermarkMain)target).opacityView.setText((((AddWatermarkMain)target).opacity) + "%");
                ((AddWatermarkMain)target).updatePreview();
                break;
            case 1:
                ((AddWatermarkMain)target).padding = progress;
                if (((AddWatermarkMain)target).padding > 100) ((AddWatermarkMain)target).padding = 100;
                if (((AddWatermarkMain)target).padding < 0) ((AddWatermarkMain)target).padding = 0;
                ((AddWatermarkMain)target).paddingView.setText((((AddWatermarkMain)target).padding) + "%");
                ((AddWatermarkMain)target).updatePreview();
                break;
            case 2:
                ((AddWatermarkMain)target).rotationAngle = progress - 180;
                if (((AddWatermarkMain)target).rotationAngle > 180) ((AddWatermarkMain)target).rotationAngle = 180;
                if (((AddWatermarkMain)target).rotationAngle < -180) ((AddWatermarkMain)target).rotationAngle = -180;
                ((AddWatermarkMain)target).rotationView.setText((((AddWatermarkMain)target).rotationAngle) + "°");
                ((AddWatermarkMain)target).updatePreview();
                break;
            case 3:
                ((AddWatermarkMain)target).spacing = ((float)progress/10f);
                ((AddWatermarkMain)target).spacingView.setText(new DecimalFormat("#.#").format((((AddWatermarkMain)target).spacing)) + "%");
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
