/*
 * Turns touches on the colour picker's hue bar (action 0) or on the saturation/brightness square
 * (any other action) into HSV values on OptionsText, then recomputes pickedColor. Down, move and
 * up events are consumed, and any other event returns false.
 */
package com.ixnenix.addwatermark.free;

import android.view.MotionEvent;
import android.view.View;

final class OptionsTouchListener implements View.OnTouchListener {
    public final int action;
    final OptionsText target;

    public OptionsTouchListener(OptionsText target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (action) {
            case 0:
                if ((event.getAction() == MotionEvent.ACTION_MOVE) ||
                        (event.getAction() == MotionEvent.ACTION_DOWN) ||
                        (event.getAction() == MotionEvent.ACTION_UP) ) {
                    float x = event.getX();
                    if (x < 0) x = 0;
                    // x is clamped to [0, hueBarSize) so hue stays below 360. With hueBarSize 300,
                    // x 150 gives hue 180, and a touch past the end gives just under 360.
                    if (x > target.hueBarSize) x = target.hueBarSize-0.001f;
                    target.hue = (360f/target.hueBarSize)*x;
                    // Catches an exact 360 from float rounding, since 360 and 0 are the same hue.
                    if (target.hue==360) target.hue = 0;
                    target.pickedColor = OptionsText.hsvToColor(target);
                    target.updateHueMarker();
                    // A hue change rebuilds the gradient, while square touches skip that step.
                    target.updateGradientBitmap();
                    target.updateSaturationValueMarker();
                    target.updateColorSwatchMarkers();
                    return true;
                }
                break;

            default:
                if ((event.getAction() == MotionEvent.ACTION_MOVE) ||
                        (event.getAction() == MotionEvent.ACTION_DOWN) ||
                        (event.getAction() == MotionEvent.ACTION_UP) ) {
                    float x = event.getX();
                    float y = event.getY();

                    if (x < 0) x = 0;
                    if (x > target.gradientSize) x = target.gradientSize;
                    if (y < 0) y = 0;
                    if (y > target.gradientSize) y = target.gradientSize;

                    // Both axes are clamped to 0..gradientSize: the left edge gives saturation 0
                    // and the right edge 1, the top gives brightness 1 and the bottom 0. With
                    // gradientSize 200, a touch at (50, 150) gives saturation 0.25 and brightness
                    // 0.25.
                    target.saturation = (1f/target.gradientSize)*x;
                    target.brightness = 1f-(1f/target.gradientSize)*y;

                    target.pickedColor = OptionsText.hsvToColor(target);
                    target.updateSaturationValueMarker();
                    target.updateColorSwatchMarkers();
                    return true;
                }
                break;
        }
        return false;
    }
}
