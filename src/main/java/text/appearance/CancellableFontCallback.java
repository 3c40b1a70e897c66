/*
 * Wraps a FontCallback so font results are forwarded only until cancel is called. A failed
 * retrieval forwards the fallback typeface, so the wrapped callback sees only onFontLoaded.
 */
package text.appearance;

import common.FontSelectionListener;

import android.graphics.Typeface;

public final class CancellableFontCallback extends FontSelectionListener {
    private final FontCallback callback;

    /**
     * Set by cancel and never cleared; every later result is dropped.
     */
    private boolean cancelled;
    private final Typeface fallbackTypeface;

    public CancellableFontCallback(FontCallback callback, Typeface fallbackTypeface) {
        this.fallbackTypeface = fallbackTypeface;
        this.callback = callback;
    }

    @Override
    public final void onFontRetrievalFailed(int reason) {
        if (!this.cancelled) {
            this.callback.onFontLoaded(this.fallbackTypeface);
        }
    }

    @Override
    public final void onFontRetrieved(Typeface typeface, boolean resolvedSynchronously) {
        if (!this.cancelled) {
            this.callback.onFontLoaded(typeface);
        }
    }

    public final void cancel() {
        this.cancelled = true;
    }
}
