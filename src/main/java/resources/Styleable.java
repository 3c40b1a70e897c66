/*
 * Holds int arrays of attribute ids to pass to obtainStyledAttributes, which returns each value at
 * its array position. Appending keeps the existing indices valid, while inserting or reordering
 * shifts every later index that TextAppearance reads. The private constructor leaves only the
 * constants.
 */
package resources;

/**
 * Attribute arrays read by text.appearance.TextAppearance. The order of TEXT_APPEARANCE is the
 * order of the indices that TextAppearance reads: 0 textSize, 1 typeface, 2 textStyle, 3 textColor,
 * 4 textColorHint, 5 textColorLink, 6 shadowColor, 7-9 shadowDx/Dy/Radius, 10 android:fontFamily,
 * 11 textFontWeight, 12 app:fontFamily, 13 fontVariationSettings, 14 textAllCaps, 15 textLocale.
 */
public final class Styleable {

    public static final int[] TEXT_APPEARANCE = {
            android.R.attr.textSize, android.R.attr.typeface, android.R.attr.textStyle,
            android.R.attr.textColor, android.R.attr.textColorHint, android.R.attr.textColorLink,
            android.R.attr.shadowColor, android.R.attr.shadowDx, android.R.attr.shadowDy,
            android.R.attr.shadowRadius, android.R.attr.fontFamily, android.R.attr.textFontWeight,
            androidx.appcompat.R.attr.fontFamily, androidx.appcompat.R.attr.fontVariationSettings,
            androidx.appcompat.R.attr.textAllCaps, androidx.appcompat.R.attr.textLocale };

    /**
     * Kept in its own array, so letterSpacing is read at index 0 of a separate lookup.
     */
    public static final int[] LETTER_SPACING_APPEARANCE = { android.R.attr.letterSpacing };

    private Styleable() {
    }
}
