/*
 * Reacts to spinner selections by action code. Action 0 sets the output format on the main screen,
 * and any other code sets the font on the text options screen and redraws its preview.
 */
package com.ixnenix.addwatermark.free;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;

final class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener{public final int action;
    final AppCompatActivity activity;
    public SpinnerItemSelectedListener(AppCompatActivity activity, int action){
       this.action=action;this.activity=activity;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        switch (action){
            case 0:
                // The spinner lists .jpg, then .png (licensed only): formats 1 and 2.
                ((AddWatermarkMain)activity).formatIndex = position + 1;
                return;
            default: {
                OptionsText options = (OptionsText) activity;
                options.fontIndex = position;
                options.redrawPreview();
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView parent) {

    }
}
