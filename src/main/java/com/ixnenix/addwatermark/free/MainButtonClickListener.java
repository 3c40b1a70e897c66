/*
 * Handles main-screen buttons by action code. Actions 0 and 1 step the pending rotation, 2 shows
 * the image's GPS position in a map app, 3 opens the about screen, and any other value shows the
 * menu.
 */
package com.ixnenix.addwatermark.free;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class MainButtonClickListener implements View.OnClickListener {

    public final int action;
    final AddWatermarkMain main;

    public MainButtonClickListener(AddWatermarkMain main, int action){
       this.action=action;this.main=main;
    }

    @Override
    public void onClick(View view) {
        switch (action){
            case 0:
                // Each press moves one degree and stays within -180 to 180; at 180 a further press
                // keeps 180 and only rewrites the field.
                if (main.pendingRotation < 180)
                    main.pendingRotation++;
                main.rotationInput.setText("" + main.pendingRotation);
                return;
            case 1:
                if (main.pendingRotation > -180)
                    main.pendingRotation--;
                main.rotationInput.setText("" + main.pendingRotation);
                return;
            case 2:
                try {
                    // The geo URI asks for zoom level 18; if no app handles it, or the coordinates
                    // cannot be formatted, the exception is swallowed and nothing happens.
                    String geoUri = "geo:" +
                            AddWatermarkMain.formatCoordinate(main.gpsLatitude, main.gpsLatitudeRef) +
                            "," + AddWatermarkMain.formatCoordinate(main.gpsLongitude, main.gpsLongitudeRef) + "?z=18";
                    main.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri)));
                } catch (Exception e) {
                }
                return;
            case 3:
                Intent intent = new Intent(main,
                        DialogAbout.class);
                main.startActivity(intent);
                return;
            default:
                main.showMenu();
        }
    }
}
