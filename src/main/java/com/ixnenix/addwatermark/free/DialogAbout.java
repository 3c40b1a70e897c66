/*
 * Shows a full-screen about screen: onCreate reads stored preference values, the current locale
 * and device and display data into fields, then joins them into one device-info text. It picks a
 * localized HTML asset by the locale's ISO3 country code, falling back to English, and shows it
 * with clickable links. Each gathering step runs in its own try block with an empty catch, so a
 * failed step leaves its fields at their defaults and the later steps still run. Three buttons
 * share one listener class, told apart by an action code.
 */
package com.ixnenix.addwatermark.free;

import common.FontSelectionListener;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class DialogAbout extends Activity {
    /**
     * Stays empty unless the locale can be read; it appears in parentheses at the end of the
     * device-info line.
     */
    private String localeTag = "";
    /**
     * Filled from preferences in onCreate; on API 23 and later a false value adds a warning line
     * to the device info.
     */
    public boolean storagePermissionGranted;
    public boolean use32BitBitmaps;
    public int lastGoodImageWidth;
    public int lastGoodImageHeight;
    public int lastBadImageWidth;
    public int lastBadImageHeight;

    public int appBuild;
    /**
     * Kept as "???" if the locale lookup fails; then no country branch matches and the English
     * asset is shown.
     */
    private String countryIso3 = "???";
    /**
     * Package-private; built in onCreate and shown in the device-info text view even when the HTML
     * step fails.
     */
    String deviceInfo = "";
    private String deviceModel;
    private int sdkVersion;
    private int displayWidth;
    private int displayHeight;
    private float screenDensity;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        byte[] buffer;
        Spanned spanned;
        TextView tv;
        File sd_dir_test;
        super.onCreate(savedInstanceState);
        // Hides the status bar for this screen.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.dialog_about);
        try {
            SharedPreferences prefs = FontSelectionListener.getSharedPreferences(this);
            // Yields -1 when the key is missing; if getting the preferences throws, the field
            // keeps its Java default of 0.
            appBuild = prefs.getInt("ApplicationBuild", -1);

            // Defaults to true when absent, which shows up as "32bit" in the device info.
            use32BitBitmaps = prefs.getBoolean("Use32BitsForBitmaps", true);

            lastGoodImageWidth = prefs.getInt("LastGoodImageWidth", 0);
            lastGoodImageHeight = prefs.getInt("LastGoodImageHeight", 0);
            lastBadImageWidth = prefs.getInt("LastBadImageWidth", 0);
            lastBadImageHeight = prefs.getInt("LastBadImageHeight", 0);
            storagePermissionGranted = prefs.getBoolean("UserHasGrantedWritePermissionApi23", false);
        } catch (Exception e) {
        }

        try {
            localeTag = this.getResources().getConfiguration().locale.toString();
            // getISO3Country throws MissingResourceException when no three-letter code exists; the
            // empty catch then keeps "???".
            countryIso3 = this.getResources().getConfiguration().locale.getISO3Country();

        } catch (Exception e) {
        }

        try {
            deviceModel = android.os.Build.MODEL;
            sdkVersion = android.os.Build.VERSION.SDK_INT;
            Display display = this.getWindowManager().getDefaultDisplay();
            displayWidth = display.getWidth();
            displayHeight = display.getHeight();
            screenDensity = this.getResources().getDisplayMetrics().density;
            String sd_dir_str = "" + Environment.getExternalStorageDirectory();
            sd_dir_test = new File(sd_dir_str);

            String bitDepth;

            // Only labels the bit depth in the info text; 32 when the preference is set, 24
            // otherwise.
            if (use32BitBitmaps) {
                bitDepth = "32";
            } else {
                bitDepth = "24";
            }

            // Maximum heap in whole MiB by integer division, e.g. 268435456 bytes gives 256.
            long heap = Runtime.getRuntime().maxMemory() / (1024 * 1024);
            // Example result: "..., Display 1080x1920, Density 2.625, Heap 256mb, Target g/b:
            // 0x0/0x0@32bit, Locale: DEU (de_DE)".
            deviceInfo = deviceModel + ", API " + sdkVersion + ", Build " + appBuild + ", Display " + displayWidth
                    + "x" + displayHeight + ", Density " + screenDensity + ", Heap " + Long.toString(heap) + "mb, Target g/b: "
                    + lastGoodImageWidth + "x" + lastGoodImageHeight + "/" + lastBadImageWidth + "x" + lastBadImageHeight + "@"
                    + bitDepth + "bit, Locale: " + countryIso3 + " (" + localeTag + ")";
            deviceInfo = deviceInfo + "\n" + FontSelectionListener.getDeviceInfo(this.getApplicationContext());

            // VERSION_CODES.M is API 23, the level from which storage access needs a runtime
            // grant.
            if ((sdkVersion >= android.os.Build.VERSION_CODES.M) && !storagePermissionGranted) {
                deviceInfo = deviceInfo + "\nSTORAGE READ-WRITE PERMISSION NOT GRANTED!";
            }
        } catch (Exception e) {
        }

        try {
            // The English asset is always opened first and serves as the default choice.
            InputStream english = getAssets().open("html_about-en.txt");
            InputStream is = english;
            // For a three-letter code, lastIndexOf(x) == 0 holds only when the code equals x; PRT
            // and BRA share the pt-br file.
            if (countryIso3.lastIndexOf("DEU") == 0) {
                is = getAssets().open("html_about-de.txt");
            } else if (countryIso3.lastIndexOf("RUS") == 0) {
                is = getAssets().open("html_about-ru.txt");
            } else if (countryIso3.lastIndexOf("FRA") == 0) {
                is = getAssets().open("html_about-fr.txt");
            } else if (countryIso3.lastIndexOf("NOR") == 0) {
                is = getAssets().open("html_about-no.txt");
            } else if (countryIso3.lastIndexOf("CHN") == 0) {
                is = getAssets().open("html_about-zh.txt");
            } else if (countryIso3.lastIndexOf("ESP") == 0) {
                is = getAssets().open("html_about-es.txt");
            } else if (countryIso3.lastIndexOf("POL") == 0) {
                is = getAssets().open("html_about-pl.txt");
            } else if (countryIso3.lastIndexOf("IDN") == 0) {
                is = getAssets().open("html_about-in.txt");
            } else if (countryIso3.lastIndexOf("NLD") == 0) {
                is = getAssets().open("html_about-nl.txt");
            } else if (countryIso3.lastIndexOf("PRT") == 0 || countryIso3.lastIndexOf("BRA") == 0) {
                is = getAssets().open("html_about-pt-br.txt");
            }
            // Closes the English stream once another asset replaces it, so only the stream in use
            // stays open.
            if (is != english) english.close();
            // The buffer is sized from available() and filled by a single read call.
            buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            // Decodes the bytes with the platform default charset and parses the HTML into styled
            // text.
            spanned = Html.fromHtml(new String(buffer));
            tv = (TextView) findViewById(R.id.dialog_about_tv_1);
            tv.setText(spanned);
            // LinkMovementMethod makes links inside the HTML text respond to taps.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (IOException e) {
        }
        // END CODE TO DETERMINE LOCALE, READ HTML ABOUT
        tv = (TextView) findViewById(R.id.dialog_about_tv_device_info_text);
        tv.setText(deviceInfo);

        final Button btn_ok = (Button) findViewById(R.id.dialog_about_btn_ok);
        // Action codes 0, 1 and 2 tell the shared AboutDialogListener class which of the three
        // buttons was pressed.
        btn_ok.setOnClickListener(new AboutDialogListener(this,0));
        final Button btn_bug_report = (Button) findViewById(R.id.dialog_about_btn_bug_report);
        btn_bug_report.setOnClickListener(new AboutDialogListener(this,1));
        final Button btn_buy = (Button) findViewById(R.id.dialog_about_btn_upgrade);
        // The upgrade button is made visible here whatever its visibility in the layout.
        btn_buy.setVisibility(View.VISIBLE);
        btn_buy.setOnClickListener(new AboutDialogListener(this,2));

    } // END PUBLIC VOID ONCREATE

}  // END DIALOG_ABOUT CLASS
