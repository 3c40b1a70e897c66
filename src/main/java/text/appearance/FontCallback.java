/*
 * Receives one loaded Typeface; CancellableFontCallback forwards both fetched and fallback fonts
 * here.
 */
package text.appearance;

import android.graphics.Typeface;

public interface FontCallback {
    void onFontLoaded(Typeface typeface);
}
