/*
 * Dispatches clicks on the image-watermark screen by an action code fixed at construction, acting
 * on the shared OptionsImage activity. Depending on the code it closes the screen, switches to the
 * text screen, changes the watermark type or flip flags, picks an image, or opens the about,
 * recent-watermark or sticker views.
 */
package com.ixnenix.addwatermark.free;

import android.content.Intent;
import android.view.View;

final class ImageOptionsClickListener implements View.OnClickListener
{
    final OptionsImage image;
    public final int action;

    public ImageOptionsClickListener (OptionsImage activity, int actionID)
    {
	this.action = actionID;
	this.image = activity;
    }

    @Override
    public void onClick (View vw)
    {
	switch (action)
	{
	    case 0:
			image.finish();
		break;
	    case 1:
				image.watermarkType = 1;
				image.saveSettings();
				Intent intent = new Intent(image,OptionsText.class);
				image.startActivity(intent);
				image.finish();
		break;
		case 2:
			image.watermarkType = 2;
		break;
		case 3:
			// Without write permission the picker is never launched; an error dialog is shown
			// instead.
			if (!image.userHasGrantedWritePermission)
				image.showErrorDialog(image.getString(R.string.access_not_granted));
			else
			{
				Intent intentPickImage = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intentPickImage.addCategory(Intent.CATEGORY_OPENABLE);
				intentPickImage.setType("image/*");
				image.imagePickerLauncher.launch(intentPickImage);
			}
		break;

	    case 4:
			Intent aboutIntent = new Intent(image,DialogAbout.class);
			image.startActivity(aboutIntent);
		break;

		case 5:
			// aboutIntent is in scope from case 4, but its initializer runs only in that case, so
			// it must be assigned again here.
			aboutIntent = new Intent(image,DialogAbout.class);
			image.startActivity(aboutIntent);
		break;
		case 6:
			image.flipHorizontal = image.flipHorizontalCheckBox.isChecked();
			image.updateWatermarkPreview();
		break;
		case 7:
			image.flipVertical = image.flipVerticalCheckBox.isChecked();
			image.updateWatermarkPreview();
		break;
		case 8:
			image.recentWatermarksButton.showContextMenu();
		break;
	    // Any code outside 0 to 8 shows the sticker dialog.
	    default:
			image.showStickerDialog();
	    break;
	}
    }
}
