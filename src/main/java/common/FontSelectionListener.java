/*
 * Pairs an abstract callback contract for font loading, which subclasses implement to react to a
 * result, with static helpers the app calls without an instance. getSharedPreferences returns the
 * same default store that OptionsDialogListener writes a restored backup into.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * Receives the result of a font request: the typeface, or the reason it failed.
 * resolvedSynchronously is true when the result was final at once and false when it arrived later.
 * Also holds small shared helpers.
 */
public abstract class FontSelectionListener {

    public abstract void onFontRetrieved(Typeface typeface, boolean resolvedSynchronously);

    public abstract void onFontRetrievalFailed(int reason);

    /**
     * A colour resource at the index is resolved through AppCompatResources, so colour state lists
     * with theme attributes work too. An inline colour or a failed lookup falls back to the
     * TypedArray.
     */
    public static ColorStateList getColorStateList(Context context, TypedArray attributes, int index) {
        if (attributes.hasValue(index)) {
            // A resource id of 0 means the attribute holds a literal colour rather than a
            // reference, so only the TypedArray can supply it.
            int resourceId = attributes.getResourceId(index, 0);
            if (resourceId != 0) {
                ColorStateList value = AppCompatResources.getColorStateList(context, resourceId);
                if (value != null) {
                    return value;
                }
            }
        }
        // TypedArray returns null here when the attribute is not set at all.
        return attributes.getColorStateList(index);
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The storage line shown under the device summary, for example "Storage: /storage/emulated/0".
     */
    public static String getDeviceInfo(Context context) {
        return "Storage: " + Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
