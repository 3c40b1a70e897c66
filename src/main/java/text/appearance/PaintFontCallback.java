/*
 * Applies a retrieved typeface to one TextPaint through TextAppearance.applyFontToPaint, then
 * passes the result to the wrapped listener. Failures pass on unchanged and leave the paint alone.
 * TextAppearance.updateTextPaint creates it when handing work to fetchFont.
 */
package text.appearance;

import common.FontSelectionListener;

import android.graphics.Typeface;
import android.text.TextPaint;

final class PaintFontCallback extends FontSelectionListener {
    final FontSelectionListener callback;
    final TextPaint paint;
    final TextAppearance textAppearance;

    PaintFontCallback(TextAppearance textAppearance, TextPaint textPaint, FontSelectionListener callback) {
        this.textAppearance = textAppearance;
        this.paint = textPaint;
        this.callback = callback;
    }

    @Override
    public final void onFontRetrievalFailed(int reason) {
        this.callback.onFontRetrievalFailed(reason);
    }

    @Override
    public final void onFontRetrieved(Typeface typeface, boolean resolvedSynchronously) {
        // The paint is updated first, so the wrapped listener already sees the new font on the
        // paint.
        this.textAppearance.applyFontToPaint(this.paint, typeface);
        this.callback.onFontRetrieved(typeface, resolvedSynchronously);
    }
}
