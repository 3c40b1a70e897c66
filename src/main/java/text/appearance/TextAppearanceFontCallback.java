/*
 * Bridges ResourcesCompat font results to a FontSelectionListener for TextAppearance.fetchFont. On
 * success it stores the font, with the appearance's textStyle applied, into the TextAppearance and
 * marks it loaded before forwarding. On failure it marks it loaded, keeping the fallback typeface,
 * and forwards the reason.
 */
package text.appearance;

import common.FontSelectionListener;

import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

final class TextAppearanceFontCallback extends ResourcesCompat.FontCallback {
    final FontSelectionListener callback;
    final TextAppearance textAppearance;

    TextAppearanceFontCallback(TextAppearance textAppearance, FontSelectionListener callback) {
        this.textAppearance = textAppearance;
        this.callback = callback;
    }

    @Override
    public final void onFontRetrievalFailed(int reason) {
        // Marking the font loaded makes later fetchFont calls answer at once with the fallback
        // instead of fetching again.
        this.textAppearance.fontLoaded = true;
        this.callback.onFontRetrievalFailed(reason);
    }

    @Override
    public final void onFontRetrieved(Typeface typeface) {
        // Applies textStyle as loadFont does, so fetched and synchronously loaded fonts get the
        // same style.
        this.textAppearance.typeface = Typeface.create(typeface, this.textAppearance.textStyle);
        this.textAppearance.fontLoaded = true;
        // resolvedSynchronously is false for results that arrive through this callback.
        this.callback.onFontRetrieved(this.textAppearance.typeface, false);
    }
}
