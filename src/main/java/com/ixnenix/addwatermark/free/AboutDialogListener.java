/*
 * One click listener serves all three about-screen buttons: the action number fixed at
 * construction picks what a click does, and the DialogAbout supplies both the activity to act on
 * and the device summary sent with a report.
 */
package com.ixnenix.addwatermark.free;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Buttons of the about screen: 0 closes it, 1 sends a bug report with the device summary, 2 opens
 * the full version's store page.
 */
final class AboutDialogListener implements View.OnClickListener {

    public final int action;
    final DialogAbout about;

    public AboutDialogListener(DialogAbout about, int action) {
        this.action = action;
        this.about = about;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0:
                about.finish();
                break;
            case 1:
                OptionsDialogListener.sendBugReport(about, about.deviceInfo);
                break;
            // Any action other than 0 and 1 ends up here, and the empty catch keeps a device with
            // no app for the market: Uri from failing on the click.
            default:
                try {
                    about.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ixnenix.addwatermark")));
                } catch (Exception ex) {
                }
                break;
        }
    }
}
