/*
 * Closes the dialog when run; the isShowing check makes a late or repeated run do nothing.
 */
package com.ixnenix.addwatermark.free;

import android.app.Dialog;

final class DismissDialogRunnable implements Runnable{
    final Dialog dialog;
    DismissDialogRunnable(Dialog dialog){this.dialog=dialog;}

    @Override
    public void run() {
        if (dialog.isShowing()) dialog.dismiss();
    }
}
