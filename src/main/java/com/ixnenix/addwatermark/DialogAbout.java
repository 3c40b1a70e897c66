/*
 * Shows an About screen with a localized HTML text whose links can be clicked, a one-line summary
 * of the device and of image sizes stored in preferences, and OK, bug report and upgrade buttons.
 * All the work happens in onCreate, in this order: preferences are read first because the summary
 * uses them, then device details are gathered and formatted, then the locale's three-letter
 * country code picks the HTML asset. Each button gets its own listener object, which is handed
 * this activity, and the upgrade button is hidden when AddWatermarkMain.licensed is true.
 */
package com.ixnenix.addwatermark;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ixnenix.addwatermark.free.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class DialogAbout extends Activity {
	/**
	 * Summary built in onCreate and shown in the device info view; it stays null if gathering
	 * device details throws before it is assigned.
	 */
	String deviceInfo;
	private String deviceModel;
	private int apiLevel;
	/**
	 * The "???" default matches none of the localized country codes, so the English text is used
	 * when the locale lookup fails.
	 */
	private String isoCountry = "???";
	private int displayWidth;
	private int displayHeight;
	private float screenDensity;
	public boolean use32BitBitmaps;
	public int lastGoodImageWidth;
	public int lastGoodImageHeight;
	public int lastBadImageWidth;
	public int lastBadImageHeight;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
        // Main layout
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.dialog_about);
      setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_about);
      setTitle(getString(R.string.app_name_and_version));
        // Restore preferences
        try {
        	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        	// Missing keys fall back to 32-bit bitmaps and 0x0 sizes, so on a fresh install the
        	// summary contains "0x0/0x0@32bit".
        	use32BitBitmaps = settings.getBoolean("Use32BitsForBitmaps", true);
            lastGoodImageWidth = settings.getInt("LastGoodImageWidth", 0);
            lastGoodImageHeight = settings.getInt("LastGoodImageHeight", 0);
            lastBadImageWidth = settings.getInt("LastBadImageWidth", 0);
            lastBadImageHeight = settings.getInt("LastBadImageHeight", 0);
        } catch (Exception e) {}
        // Get device information
       try {
		deviceModel = android.os.Build.MODEL;
		apiLevel = android.os.Build.VERSION.SDK_INT;
		isoCountry = getResources().getConfiguration().locale.getISO3Country();
	      Display display = getWindowManager().getDefaultDisplay(); 
	      displayWidth = display.getWidth();
	      displayHeight = display.getHeight();
	      screenDensity = getResources().getDisplayMetrics().density;
	      File extStorPath = new File("" + Environment.getExternalStorageDirectory());
	      String bitsPerPixel = "24";
	      if (use32BitBitmaps) { bitsPerPixel ="32"; }
	      Runtime rt = Runtime.getRuntime();
	      // maxMemory is in bytes, and dividing by 1048576 (1024*1024) gives whole megabytes; for
	      // example, 268435456 bytes is reported as 256.
	      long heapSize = (rt.maxMemory()/1048576);
	      // Example with API 10, a 480x800 display at density 1.5, a 256 MB heap and default
	      // preferences: "…, API 10, Display 480x800, Density 1.5, Heap 256mb, Target g/b:
	      // 0x0/0x0@32bit, Locale: USA", followed by a second line with the storage path.
	      deviceInfo = "" + deviceModel + ", API " + apiLevel + ", Display " + displayWidth + "x" + displayHeight + ", Density " + screenDensity + ", Heap " + Long.toString(heapSize) + "mb, Target g/b: " + lastGoodImageWidth + "x" + lastGoodImageHeight + "/" + lastBadImageWidth + "x" + lastBadImageHeight + "@" + bitsPerPixel + "bit, Locale: " + isoCountry + "\nStorage: " + extStorPath.getAbsolutePath(); 
	   } catch (Exception e) {}
        
        // Load appropriate html file based on the locale's country
        try {
	    	InputStream english = getAssets().open("html_about-en.txt");
	    	InputStream in = english;  //initialize to English
	    	// For a three-letter code, lastIndexOf returns 0 only when the code equals the
	    	// literal, so each branch is an exact country match; any other country keeps the
	    	// English stream.
	    	if (isoCountry.lastIndexOf("DEU") == 0) {in = getAssets().open("html_about-de.txt");} 
	    	else if (isoCountry.lastIndexOf("RUS") == 0) {  in = getAssets().open("html_about-ru.txt");}
	        else if (isoCountry.lastIndexOf("FRA") == 0) {  in = getAssets().open("html_about-fr.txt");}
	        else if (isoCountry.lastIndexOf("NOR") == 0) {  in = getAssets().open("html_about-no.txt");}
	        else if (isoCountry.lastIndexOf("CHN") == 0) {  in = getAssets().open("html_about-zh.txt");}
	        // The English stream is closed here only when a localized one replaced it; otherwise
	        // it is the stream that is read and closed below.
	        if (in != english) english.close();
	        // The buffer is sized from available() and filled by a single read, and the bytes are
	        // then decoded with the platform default charset, which is UTF-8 on Android.
	        byte[] buffer = new byte[in.available()];
	        in.read(buffer); 
	        in.close(); 
	        Spanned html = Html.fromHtml(new String(buffer));
	        TextView tv = (TextView)findViewById(R.id.dialog_about_tv_1);
	        tv.setText(html); 
	        tv.setMovementMethod(LinkMovementMethod.getInstance());
        } catch	(IOException e) {}  
        ((TextView)findViewById(R.id.dialog_about_tv_device_info_text)).setText(deviceInfo);
        // OK button listener
        findViewById(R.id.dialog_about_btn_ok).setOnClickListener(new DialogAboutOkListener(DialogAbout.this));
     // Bug report button listener        
        findViewById(R.id.dialog_about_btn_bug_report).setOnClickListener(new DialogAboutBugReportListener(DialogAbout.this));
        // Upgrade button listener      
        Button upgradeButton = (Button)findViewById(R.id.dialog_about_btn_upgrade);
        if (AddWatermarkMain.licensed) { upgradeButton.setVisibility(View.GONE); } else  {upgradeButton.setVisibility(View.VISIBLE);}
        upgradeButton.setOnClickListener(new DialogAboutUpgradeListener(DialogAbout.this));
    }

}
