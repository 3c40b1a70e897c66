/*
 * Carries out the answer to a delete confirmation, acting on state owned by whichever object
 * asked: the font list of an OptionsText reached through its click listener, or the history list
 * of an OptionsHistory. The owner is held as an untyped Object and cast according to mode, so each
 * mode must be built with the matching owner or the click ends in a ClassCastException.
 */
package com.ixnenix.addwatermark.free;

import android.content.DialogInterface;
import android.net.Uri;

import java.io.File;

/**
 * Handles the yes and no buttons of the delete confirmations. Mode 0 deletes the imported fonts
 * and mode 1 keeps them (owner is the asking OptionsTextClickListener); mode 2 deletes the
 * selected history image (owner is the OptionsHistory).
 */
final class ConfirmDialogListener implements DialogInterface.OnClickListener {

    public final int mode;
    final Object owner;

    public ConfirmDialogListener(int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                OptionsText options = ((OptionsTextClickListener) owner).target;
                // The copies made on import in custom_fonts are deleted with their entries.
                for (int i = 0; i < options.userFontUris.size(); i++) {
                    try {
                        Uri fontUri = (Uri) options.userFontUris.get(i);
                        if ("file".equals(fontUri.getScheme()))
                            new File(fontUri.getPath()).delete();
                    } catch (Exception ex) {
                    }
                }
                options.userFontUris.clear();
                // The list is saved and the font table rebuilt before fontTypefaces is checked, so
                // the check below sees the table without the user fonts.
                options.savePreferences();
                options.reloadFontList();
                // A selected user font is gone, so the selection falls back to the first font.
                if (options.fontTypefaces[options.fontIndex] == null)
                    options.fontIndex = 0;
                options.fontSpinner.setSelection(options.fontIndex);
                options.redrawPreview();
                break;
            }
            case 1:
                break;
            default: {
                OptionsHistory history = (OptionsHistory) owner;
                // Errors such as a selectedIndex out of range or a failed delete are swallowed
                // here, and the slot is still cleared in the next step.
                try {
                    Uri fileUri = (Uri) history.historyUris.get(history.selectedIndex);
                    if ("file".equals(fileUri.getScheme()))
                        new File(fileUri.getPath()).delete();
                    else
                        history.getContentResolver().delete(fileUri, null, null);
                } catch (Exception ex) {
                }
                // The slot is emptied even when the image could not be deleted, and the list is
                // rebuilt as after clearing the history.
                try {
                    history.historyFileNames[history.selectedIndex] = "";
                    history.historyUris.set(history.selectedIndex, null);
                    // Clearing the adapter first makes the list drop its recycled rows, so the new
                    // HistoryAdapter draws every row from the updated names and Uris.
                    history.historyList.setAdapter(null);
                    history.historyList.setAdapter(new HistoryAdapter(history, history));
                } catch (Exception ex) {
                }
            }
        }
    }
}
