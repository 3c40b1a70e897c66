/*
 * Dispatches clicks on the general options screen by an action code fixed at construction. Most
 * codes copy a control's state or a constant into an OptionsGeneral field, and many just open the
 * about screen. The others launch the history screen, the backup and restore pickers, or another
 * options screen, or close this one.
 */
package com.ixnenix.addwatermark.free;

import android.content.Intent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

final class OptionsClickListener implements View.OnClickListener
{
    final OptionsGeneral options;
    public final int action;

    public OptionsClickListener (OptionsGeneral activity, int actionID)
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
		// A checked box gives shareMenuOption 1, an unchecked one 0.
		options.shareMenuOption = options.autoSaveCheck.isChecked() ? 1 : 0;
	break;
	case 1:
		options.shareMenuConfirm = options.autoSaveConfirmCheck.isChecked();
	break;
	case 2:
		options.folderType = 1;
	break;
	case 3:
		options.folderType = 2;
	break;
	case 4:
		options.useExifRotation = options.exifCheck.isChecked();
	break;
	case 5:
		options.exifEnabled = options.exifEnabledCheck.isChecked();
	break;
	case 6:
		options.openAbout();
	break;
	case 7:
		options.openAbout();
	break;
	case 8:
		options.openAbout();
	break;
	case 9:
		options.openAbout();
	break;
	case 10:
		options.watermarkType = 1;
	break;
	case 11:
		options.openAbout();
	break;
	case 12:
		options.openAbout();
	break;
	case 13:
		options.openAbout();
	break;
	case 14:
		options.openAbout();
	break;
	case 15:
		options.openAbout();
	break;
	case 16:
		options.openAbout();
	break;
	case 17:
		options.openAbout();
	break;
	case 18:
		options.openAbout();
	break;
	case 19:
		options.saveSettings();
		Intent historyIntent = new Intent(options,OptionsHistory.class);
		options.startActivity(historyIntent);
	break;
	case 20:
		options.targetFormat = 0;
	break;
	case 21:
		options.watermarkType = 2;
	break;
	case 22:
		options.targetFormat = 1;
	break;
	case 23:
		options.targetFormat = 2;
	break;
	case 24:
	break;
	case 25:
			// The timestamp has 14 digits, year down to second, so the suggested name is
			// AW_Settings_ followed by those digits and .awbp, and it differs for backups made in
			// different seconds.
			String currentDate = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			String backupFileName = String.format("AW_Settings_%s.awbp", currentDate);

			// This launcher takes the suggested file name rather than an Intent.
			options.createBackupLauncher.launch(backupFileName);
			
	break;
	case 26:
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			// Any MIME type is offered, so the picker does not limit the choice to backup files.
			intent.setType("*/*");
			options.openBackupLauncher.launch(intent);
	break;
	case 27:
		options.finish();
	break;
	case 28:
		// For code 28 and every code above it, the new screen is started before this activity
		// finishes.
		options.startActivity(new Intent(options, OptionsText.class));
		options.finish();
	break;
	default:
		options.startActivity(new Intent(options, OptionsImage.class));
		options.finish();
		break;
	}
    }
}
