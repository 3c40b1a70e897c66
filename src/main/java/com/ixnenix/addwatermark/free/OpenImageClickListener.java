package com.ixnenix.addwatermark.free;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

final class OpenImageClickListener implements View.OnClickListener {
    final Dialog dialog;
    final Uri uri;
    final AddWatermarkMain main;
    OpenImageClickListener(AddWatermarkMain main, Dialog dialog, Uri uri){
        this.main=main;this.dialog=dialog;this.uri=uri;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(uri,"image/*");
            // The read-permission flag is added only below Android 10 (API level 29); on later
            // versions the intent is sent without it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            main.startActivity(intent);
        } catch (Exception e) {
        }
    }
}
