/*
 * Handles a click on one choice in the given dialog. The dialog is closed, and the OptionsImage
 * activity's fileName is set to a code chosen by the listener's fixed code. The activity then
 * loads that sticker and redraws the watermark preview. Every branch runs these same four steps;
 * only the assigned name differs.
 */
package com.ixnenix.addwatermark.free;

import android.app.Dialog;
import android.view.View;

final class WatermarkCodeClickListener implements View.OnClickListener
{
    final OptionsImage image;
	/**
	 * Dismissed on every click.
	 */
	final Dialog dialog;
    /**
     * Codes 0 to 9 give four-character names, "000" plus the digit, so 3 becomes "0003"; 10 and 11
     * give "00010" and "00011"; any other code gives "00012".
     */
    public final int code;

    public WatermarkCodeClickListener (OptionsImage activity, Dialog dialog, int actionID)
    {
	this.code = actionID;
	this.image = activity;
	this.dialog = dialog;
    }

	@Override
	public void onClick (View vw)
    {
		switch (code)
		{
			case 0:
				// The dialog is dismissed before the sticker loads, so it closes even if loading
				// throws.
				dialog.dismiss();
				image.fileName = "0000";
				image.setImageFromStickers();
				image.updateWatermarkPreview();
			break;
			case 1:
				dialog.dismiss();
				image.fileName = "0001";
				image.setImageFromStickers();
				image.updateWatermarkPreview();
			break;
			case 2:
				dialog.dismiss();
				image.fileName = "0002";
				image.setImageFromStickers();
				image.updateWatermarkPreview();
			break;
			case 3:
				dialog.dismiss();
				image.fileName = "0003";
				image.setImageFromStickers();
				image.updateWatermarkPreview();
			break;
			case 4:
				dialog.dismiss();
				image.fileName = "0004";
				image.setImageFromStickers();
				image.updateWatermarkPreview();
			break;
			case 5:
				dialog.dismiss();
				image.fileName = "0005";
				image.setImageFromStickers();
				image.updateWatermarkPreview();
			break;
			case 6:
				dialog.dismiss();
				image.fileName = "0006";
				image.setImageFromStickers();
				image.updateWatermarkPreview();
			break;
			case 7:
				dialog.dismiss();
				image.fileName = "0007";
				image.setImageFromStickers();
				image.updateWatermarkPreview();
			break;
			case 8:
				dialog.dismiss();
				image.fileName = "0008";
				image.setImageFromStickers();
				image.updateWatermarkPreview();
			break;
			case 9:
				dialog.dismiss();
				image.fileName = "0009";
				image.setImageFromStickers();
				image.updateWatermarkPreview();
			break;
			case 10:
				dialog.dismiss();
				image.fileName = "00010";
				image.setImageFromStickers();
				image.updateWatermarkPreview();
			break;
			case 11:
				dialog.dismiss();
				image.fileName = "00011";
				image.setImageFromStickers();
				image.updateWatermarkPreview();
			break;
			default:
				dialog.dismiss();
				image.fileName = "00012";
				image.setImageFromStickers();
				image.updateWatermarkPreview();
			break;
		}
    }
}
