/*
 * Copies the state of the clicked checkbox or radio button on the general options screen into the
 * OptionsGeneral field chosen by the action code.
 */
package com.ixnenix.addwatermark.free;

import android.view.View;

final class OptionsCheckListener implements View.OnClickListener
{
    final OptionsGeneral options;
    public final int action;

    public OptionsCheckListener (OptionsGeneral activity, int actionID)
    {
	this.action = actionID;
	this.options = activity;
    }

    @Override
    public void onClick (View vw)
    {
	switch (action)
	{
	   case 0:
			options.resizeEnabled = options.resizeCheck.isChecked();
	   break;
	   case 1:
			options.afterSaveOption = options.autoShareCheck.isChecked()? 2 : 0;
	   break;
	   case 2:
			options.use32Bits = options.bits32Radio.isChecked();
	   break;
	   default:
			// Either radio sets use32Bits the same way: true when 32 bits is chosen, false when 24
			// bits is.
			options.use32Bits = !options.bits24Radio.isChecked();
	   break;
	}
    }
}
