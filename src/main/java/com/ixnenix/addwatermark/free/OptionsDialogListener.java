/*
 * Serves dialog buttons whose action needs data fixed when the dialog was built: the mode chooses
 * the action, and first and second carry that data untyped. Mode 0 joins its two texts into one
 * report for sendBugReport, which AboutDialogListener also calls directly. Any other mode writes a
 * backup JsonObject into the default shared preferences and then has OptionsGeneral reload and
 * redisplay them.
 */
package com.ixnenix.addwatermark.free;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;

/**
 * Handles the buttons of dialogs that carry data. Mode 0 sends a bug report with the summary
 * (first) and the details (second). Mode 1 restores a settings backup: activity is the
 * OptionsGeneral, first the SettingsData checked before asking and second the backup JsonObject.
 */
final class OptionsDialogListener implements DialogInterface.OnClickListener {

    public final int mode;
    final Activity activity;
    final Object first;
    final Object second;

    public OptionsDialogListener(Activity activity, Object first, Object second, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    /**
     * Offers the text to an e-mail app. Nothing happens when no app can send it.
     */
    static void sendBugReport(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle e-mail, and the chooser
        // is shown even when one app is the default.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + ": " + activity.getString(R.string.bug_report));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.bug_report)));
        } catch (Exception ex) {
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                // A blank line separates the summary from the details in the message body.
                sendBugReport(activity, first + "\n\n" + second);
                break;
            default: {
                OptionsGeneral options = (OptionsGeneral) activity;
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(options).edit();
                // Every key goes back under its own name. A list becomes the indexed keys it was
                // read from, for example "WatermarkTextRecent[3]". Backups write floats with a
                // decimal point ("3.0") and ints without ("90"), which tells them apart.
                for (Map.Entry<String, JsonElement> entry : ((JsonObject) second).entrySet()) {
                    String key = entry.getKey();
                    JsonElement value = entry.getValue();
                    // A value that fits none of the cases, such as a JSON null, throws inside this
                    // try and is skipped without stopping the remaining keys.
                    try {
                        if (value.isJsonArray()) {
                            JsonArray list = value.getAsJsonArray();
                            for (int i = 0; i < list.size(); i++)
                                editor.putString(String.format(Locale.US, "%s[%d]", key, i), list.get(i).getAsString());
                        } else if (value.getAsJsonPrimitive().isBoolean())
                            editor.putBoolean(key, value.getAsBoolean());
                        else if (value.getAsJsonPrimitive().isString())
                            editor.putString(key, value.getAsString());
                        else if (value.getAsString().contains("."))
                            editor.putFloat(key, value.getAsFloat());
                        else
                            editor.putInt(key, value.getAsInt());
                    } catch (Exception ex) {
                    }
                }
                // commit writes before it returns, so loadSettings below reads the restored
                // values.
                editor.commit();
                // loadSettings applies the free version's fixed values again before the views
                // show the restored settings.
                options.loadSettings();
                options.updateViews();
            }
        }
    }
}
