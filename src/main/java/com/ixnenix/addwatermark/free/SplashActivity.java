/*
 * Shows the splash briefly: onCreate posts SplashLaunchRunnable on a Handler to run 500 ms later,
 * and sets no layout here.
 */
package com.ixnenix.addwatermark.free;

import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
	@Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Handler().postDelayed(new SplashLaunchRunnable(this), 500);
    }
}
