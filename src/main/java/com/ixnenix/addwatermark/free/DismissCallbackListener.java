/*
 * When the dialog is dismissed, removes any pending posts of task from the handler, so a delayed
 * task does not run after the dialog has closed.
 */
package com.ixnenix.addwatermark.free;

import android.content.DialogInterface;
import android.os.Handler;

final class DismissCallbackListener implements DialogInterface.OnDismissListener{
    final Handler handler;
    final Runnable task;
    DismissCallbackListener(Handler handler, Runnable task){
        this.handler=handler;this.task=task;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        handler.removeCallbacks(task);
    }
}
