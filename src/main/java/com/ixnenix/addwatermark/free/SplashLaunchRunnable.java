/*
 * Opens the main screen and then finishes the splash activity, so Back from the main screen does
 * not return to the splash.
 */
package com.ixnenix.addwatermark.free;

import android.content.Intent;

final class SplashLaunchRunnable implements Runnable{
    final SplashActivity activity;
    SplashLaunchRunnable(SplashActivity activity){
      this.activity=activity;
    }
    @Override
    public void run() {

        Intent goToHome = new Intent(activity, AddWatermarkMain.class);
        activity.startActivity(goToHome);
        activity.finish();
    }
}
