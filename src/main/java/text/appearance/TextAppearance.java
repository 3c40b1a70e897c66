/*
 * Reads text style attributes from a style resource into fields and resolves a Typeface for them.
 * A font can come from a synchronous load of the font resource (loadFont), a fallback built from
 * the family name or typeface index (resolveTypeface), or an asynchronous fetch whose result
 * TextAppearanceFontCallback writes back into typeface and fontLoaded. Once fontLoaded is true,
 * loadFont returns the stored typeface and fetchFont answers synchronously. updateDrawState runs
 * updateTextPaint, which calls applyFontToPaint, and then sets the text and shadow colors.
 */
package text.appearance;

import common.FontSelectionListener;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.provider.FontsContractCompat.FontRequestCallback;

public final class TextAppearance {

    public final String fontFamily;
    private final int fontFamilyResId;
    public final ColorStateList shadowColor;
    public final float shadowDx;
    public final float shadowDy;
    public final float shadowRadius;
    /**
     * Package-private so TextAppearanceFontCallback can store a fetched font; null until resolved.
     */
    Typeface typeface;

    /**
     * 1 means sans-serif, 2 serif, 3 monospace, anything else the default face; a missing
     * attribute reads as 1.
     */
    public final int typefaceIndex;

    private float textSize;
    private ColorStateList textColor;
    public final int textStyle;

    public final boolean hasLetterSpacing;
    public final float letterSpacing;
    /**
     * Written by TextAppearanceFontCallback too; true means no further fetch is attempted.
     */
    boolean fontLoaded = false;

    public TextAppearance(Context context, int styleResId) {
        TypedArray attributes = context.obtainStyledAttributes(styleResId, resources.Styleable.TEXT_APPEARANCE);
        this.textSize = attributes.getDimension(0, 0.0f);
        this.textColor = FontSelectionListener.getColorStateList(context, attributes, 3);
        FontSelectionListener.getColorStateList(context, attributes, 4);
        FontSelectionListener.getColorStateList(context, attributes, 5);
        this.textStyle = attributes.getInt(2, 0);
        this.typefaceIndex = attributes.getInt(1, 1);
        // Index 12 is preferred over 10 when it has a value; the resource id and the name come
        // from the same index, and the id is 0 when the attribute is no resource reference.
        int fontFamilyIndex = attributes.hasValue(12) ? 12 : 10;
        this.fontFamilyResId = attributes.getResourceId(fontFamilyIndex, 0);
        this.fontFamily = attributes.getString(fontFamilyIndex);
        attributes.getBoolean(14, false);
        // Null when unset, which updateDrawState turns into a transparent shadow; offsets and
        // radius default to 0.
        this.shadowColor = FontSelectionListener.getColorStateList(context, attributes, 6);
        this.shadowDx = attributes.getFloat(7, 0.0f);
        this.shadowDy = attributes.getFloat(8, 0.0f);
        this.shadowRadius = attributes.getFloat(9, 0.0f);
        attributes.recycle();
        TypedArray letterSpacingAttributes = context.obtainStyledAttributes(styleResId, resources.Styleable.LETTER_SPACING_APPEARANCE);
        // Records whether the attribute is present, so applyFontToPaint changes letter spacing
        // only when the style sets it, even to 0.
        this.hasLetterSpacing = letterSpacingAttributes.hasValue(0);
        this.letterSpacing = letterSpacingAttributes.getFloat(0, 0.0f);
        letterSpacingAttributes.recycle();
    }

    /**
     * Keeps any typeface already held. Otherwise it tries the family name, then the typeface
     * index, e.g. index 2 with textStyle 1 gives Typeface.create(SERIF, BOLD).
     */
    private void resolveTypeface() {
        if (this.typeface == null && this.fontFamily != null) {
            this.typeface = Typeface.create(this.fontFamily, this.textStyle);
        }
        if (this.typeface == null) {
            this.typeface = this.typefaceIndex != 1 ? this.typefaceIndex != 2 ? this.typefaceIndex != 3 ? Typeface.DEFAULT : Typeface.MONOSPACE : Typeface.SERIF : Typeface.SANS_SERIF;
            this.typeface = Typeface.create(this.typeface, this.textStyle);
        }
    }

    public final Typeface getTypeface() {
        resolveTypeface();
        return this.typeface;
    }

    /**
     * Loads the font resource synchronously unless the context is restricted. Unsupported or
     * missing fonts are ignored silently and other errors are logged. A null or failed load falls
     * back through resolveTypeface, so the result is never left unresolved.
     */
    public final Typeface loadFont(Context context) {
        if (this.fontLoaded) {
            return this.typeface;
        }
        if (!context.isRestricted()) {
            try {
                // Replaces any typeface held so far, including a fallback from an earlier
                // resolveTypeface.
                this.typeface = ResourcesCompat.getFont(context, this.fontFamilyResId);
                if (this.typeface != null) {
                    this.typeface = Typeface.create(this.typeface, this.textStyle);
                }
            } catch (UnsupportedOperationException | Resources.NotFoundException unused) {
            } catch (Exception e) {
                Log.d("TextAppearance", "Error loading font " + this.fontFamily, e);
            }
        }
        resolveTypeface();
        // Set even when only a fallback was found, so later calls return it without retrying.
        this.fontLoaded = true;
        return this.typeface;
    }

    public final void fetchFont(Context context, FontSelectionListener callback) {

        int resId = this.fontFamilyResId;
        // A zero resource id never reaches ResourcesCompat.getCachedFont.
        if ((resId != 0 ? ResourcesCompat.getCachedFont(context, resId) : null) != null) {
            loadFont(context);
        } else {
            // The fallback is resolved up front so typeface is usable while an asynchronous fetch
            // is pending.
            resolveTypeface();
        }
        if (resId == 0) {
            this.fontLoaded = true;
        }
        // A final result goes to the callback synchronously, with resolvedSynchronously true.
        if (this.fontLoaded) {
            callback.onFontRetrieved(this.typeface, true);
            return;
        }
        try {
            // The result arrives through TextAppearanceFontCallback, which stores it and sets
            // fontLoaded before notifying the listener.
            ResourcesCompat.getFont(context, resId, new TextAppearanceFontCallback(this, callback), null);
        } catch (Resources.NotFoundException e) {
            // Failures also set fontLoaded, so later calls reuse the fallback. The reason is
            // FAIL_REASON_FONT_NOT_FOUND for a missing resource and FAIL_REASON_FONT_LOAD_ERROR for
            // any other error.
            this.fontLoaded = true;
            callback.onFontRetrievalFailed(FontRequestCallback.FAIL_REASON_FONT_NOT_FOUND);
        } catch (Exception e) {
            Log.d("TextAppearance", "Error loading font " + this.fontFamily, e);
            this.fontLoaded = true;
            callback.onFontRetrievalFailed(FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);
        }
    }

    public final ColorStateList getTextColor() {
        return this.textColor;
    }

    public final float getTextSize() {
        return this.textSize;
    }

    public final void setTextColor(ColorStateList colorStateList) {
        this.textColor = colorStateList;
    }

    public final void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public final void updateDrawState(Context context, TextPaint textPaint, FontSelectionListener callback) {
        updateTextPaint(context, textPaint, callback);
        // The color is looked up for the paint's drawableState, using the list's default color for
        // unmatched states and black when no text color is set.
        textPaint.setColor(this.textColor != null ? this.textColor.getColorForState(textPaint.drawableState, this.textColor.getDefaultColor()) : Color.BLACK);
        // Without a shadow color the shadow is fully transparent.
        textPaint.setShadowLayer(this.shadowRadius, this.shadowDx, this.shadowDy, this.shadowColor != null ? this.shadowColor.getColorForState(textPaint.drawableState, this.shadowColor.getDefaultColor()) : Color.TRANSPARENT);
    }

    /**
     * Applies a cached font at once without notifying the listener. Otherwise it applies the
     * fallback now and lets fetchFont reapply the real font through PaintFontCallback, which can
     * happen synchronously inside this call.
     */
    public final void updateTextPaint(Context context, TextPaint textPaint, FontSelectionListener callback) {

        int resId = this.fontFamilyResId;
        if ((resId != 0 ? ResourcesCompat.getCachedFont(context, resId) : null) != null) {
            applyFontToPaint(textPaint, loadFont(context));
            return;
        }
        resolveTypeface();
        applyFontToPaint(textPaint, this.typeface);
        fetchFont(context, new PaintFontCallback(this, textPaint, callback));
    }

    public final void applyFontToPaint(TextPaint textPaint, Typeface typeface) {
        textPaint.setTypeface(typeface);
        // Styles requested but missing from the typeface are simulated on the paint.
        int typefaceStyle = (~typeface.getStyle()) & this.textStyle;
        textPaint.setFakeBoldText((typefaceStyle & Typeface.BOLD) != 0);
        // A skew of -0.25 slants the glyphs to imitate italic; 0 removes any earlier skew.
        textPaint.setTextSkewX((typefaceStyle & Typeface.ITALIC) != 0 ? -0.25f : 0.0f);
        textPaint.setTextSize(this.textSize);
        if (this.hasLetterSpacing) {
            textPaint.setLetterSpacing(this.letterSpacing);
        }
    }
}
