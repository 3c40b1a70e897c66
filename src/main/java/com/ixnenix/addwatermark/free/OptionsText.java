/*
 * Edits the text-watermark settings (the text, its font, and the fill, stroke and shadow colors
 * and sizes) and shows a one-line preview of the result. onCreate fills the default recent texts,
 * calls loadPreferences to read every field from the default SharedPreferences, then binds views,
 * builds the font list with reloadFontList and attaches listener objects that call back into the
 * public fields and methods. Edits land in those fields, redrawPreview repaints the preview bitmap
 * from them, and savePreferences writes them back; onPause runs it every time and onResume
 * reloads. The color dialog shares hue, saturation, brightness and pickedColor with its marker and
 * gradient helpers, and a document picker copies TTF or OTF files into a private folder as user
 * fonts.
 */
package com.ixnenix.addwatermark.free;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Keeps every watermark text setting in fields so the separate listener classes, each built with
 * this activity and an integer code, can read and change them. The preview, the color swatches and
 * the saved preferences are all driven from these same fields.
 */
public class OptionsText extends AppCompatActivity {

    // General variables
    public boolean strokeEnabled;
    /**
     * Shadow and stroke flags decide both whether redrawPreview uses those effects and whether
     * their option layouts are visible.
     */
    public boolean shadowEnabled;
    /**
     * Position values are only stored, restored and copied from recent-text settings here, with a
     * default of 50 each; redrawPreview centers the text and does not use them.
     */
    public float xPos;
    public float yPos;
    /**
     * Margin, like the positions, round-trips through preferences and recent settings without
     * affecting the preview.
     */
    public float margin;
    /**
     * Stroke width, shadow radius and shadow offsets are percentages of the text size:
     * redrawPreview multiplies each by textSize / 100. savePreferences clamps width and radius to
     * 1..50 and both offsets to -50..50.
     */
    public float strokeWidth;
    public float shadowRadius;
    public float shadowOffsetX;
    public float shadowOffsetY;
    /**
     * Transparency, rotation, relative size and alignment are not used in drawing here; they are
     * loaded, saved and restored from recent-text settings.
     */
    public int transparency;
    public int rotation;
    public int relativeSize;
    public int alignment;
    /**
     * Index shared by fontTypefaces and the spinner: 0..72 are built-in fonts, and 73 onward are
     * imported fonts in userFontUris order.
     */
    public int fontIndex;
    /**
     * Value 1 checks the text-mode radio and 2 the image-mode radio in onResume.
     */
    public int watermarkType;
    public String watermarkText;
    /**
     * Colors are ARGB ints, and the hex captions assume the alpha byte is opaque.
     */
    public int textColor;
    public int shadowColor;
    public int strokeColor;
    /**
     * Working color of the open color dialog, seeded from the text, stroke or shadow color when
     * showColorDialog starts.
     */
    int pickedColor = 0xffffffff;
    /**
     * HSV parts of pickedColor: hue in degrees 0..360, saturation and brightness in 0..1. The
     * marker helpers place the dialog markers from these.
     */
    float hue;
    float saturation;
    float brightness;
    /**
     * Pixel sizes of the hue bar and the square gradient, set in showColorDialog from 256 and 192
     * density units.
     */
    float hueBarSize;
    float gradientSize;
    /**
     * Marker sizes in pixels and the offsets that center each marker image on its point.
     */
    private int hueMarkerSize;
    private float hueMarkerOffset;
    private int svMarkerSize;
    private float svMarkerOffset;
    /**
     * Scratch array for hsvToColor, colorToHsv and showColorDialog; each call overwrites it, so it
     * holds nothing between calls.
     */
    private float[] hsvValues = new float[3];
    /**
     * Separate scratch array used only by updateGradientBitmap, so drawing the fully saturated hue
     * leaves hsvValues untouched.
     */
    private float[] gradientHsvValues = new float[3];
    /**
     * Color-dialog views; showColorDialog reassigns them on every call, so they always refer to
     * the most recently opened dialog.
     */
    private Button colorCodeButton;
    private ImageView gradientView;
    private ImageView hueArrowView;
    private ImageView spyglassView;
    private TextView newColorBox;
    private TextView color1Box;
    private TextView color2Box;
    private TextView color3Box;
    private TextView color4Box;
    private TextView color5Box;
    /**
     * Typefaces indexed by spinner position. The 93 slots hold the 73 built-in fonts plus room for
     * 20 user fonts, and a null slot marks a font that is not loaded.
     */
    Typeface[] fontTypefaces = new Typeface[93];
    /**
     * Twenty recent-text slots, each stored under an indexed preference key; only the first ten
     * get resource defaults in onCreate.
     */
    private String[] recentTexts = new String[20];
    private String[] defaultRecentTexts = new String[20];
    /**
     * Settings string for each recent text, at the same index, parsed in onContextItemSelected as
     * semicolon-separated values.
     */
    private String[] recentTextSettings = new String[20];
    private String[] defaultRecentTextSettings = new String[20];
    /**
     * Raw list of Uri objects for imported fonts, in the order they follow the built-in fonts.
     * Entries can be set to null in reloadFontList before being removed.
     */
    public ArrayList userFontUris = new ArrayList();
    EditText textEdit;
    Button placeholderButton;
    Button recentTextsButton;
    Button copyrightButton;
    EditText colorCodeEdit;

    CheckBox shadowCheckBox;
    /**
     * Containers that hold the shadow and stroke options, hidden when the matching effect is off.
     */
    LinearLayout shadowLayout;
    EditText shadowRadiusEdit;
    EditText shadowOffsetXEdit;
    EditText shadowOffsetYEdit;
    FontSpinnerAdapter fontAdapter;
    Spinner fontSpinner;
    private Button importFontsButton;
    private TextView shadowColorCaption;
    private TextView fontColorCaption;
    private TextView shadowColorBox;
    private TextView fontColorBox;
    private TextView strokeColorCaption;
    private TextView strokeColorBox;
    /**
     * Mode radios, checked from watermarkType in onResume.
     */
    private RadioButton textModeRadio;
    private RadioButton imageModeRadio;
    LinearLayout strokeLayout;
    CheckBox strokeCheckBox;
    EditText strokeWidthEdit;
    /**
     * Offscreen 480x72 bitmap that redrawPreview paints through previewCanvas and previewView
     * displays.
     */
    private Bitmap previewBitmap;
    private Canvas previewCanvas;
    private int previewWidth;
    private int previewHeight;
    private ImageView previewView;
    private ImageButton shadowRadiusPlus;
    private ImageButton shadowRadiusMinus;
    private ImageButton shadowOffsetXPlus;
    private ImageButton shadowOffsetXMinus;
    private ImageButton shadowOffsetYPlus;
    private ImageButton shadowOffsetYMinus;
    private ImageButton strokeWidthPlus;
    private ImageButton strokeWidthMinus;
    /**
     * Handles the font document picker result. It collects each selected Uri, keeps only names
     * ending in .ttf or .otf, and copies accepted files into the app's custom_fonts folder. It
     * then appends them to userFontUris, saves and reloads the font list, and reports the outcome
     * in an alert.
     */
    ActivityResultLauncher<Intent> fontsPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        // A cancelled picker, or a result without data, shows no message at all.
        if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();
            if(data != null){
                ClipData clipData = data.getClipData();
                ArrayList<Uri> fontUris = new ArrayList();
                // A multi-selection arrives as ClipData items, while a single pick arrives only in
                // getData.
                if (clipData != null) {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        fontUris.add(clipData.getItemAt(i).getUri());
                    }
                } else {
                    fontUris.add(data.getData());
                }

                // Make sure imported files are TTF or OTF
                for(int i = fontUris.size() - 1; i >= 0; i--){
                    String name = getDisplayName(fontUris.get(i));
                    if (!(name.endsWith(".ttf") || name.endsWith(".otf")))
                        fontUris.remove(i);
                }

                // Import valid filenames
                String message;
                if (fontUris.size() > 0) {    // Font selected
                    // User fonts are capped at one: with one already imported, nothing is copied
                    // and the limit message is formatted with 1.
                    if (userFontUris.size() >= 1) {
                        message = String.format(getString(R.string.message_import_user_fonts_limit_reached), 1);
                    } else {
                        // Display names of fonts already imported; a selected file with a matching
                        // name is skipped.
                        ArrayList<String> filenames = new ArrayList();
                        for(int i = 0; i < userFontUris.size(); i++)
                            filenames.add(getDisplayName((Uri) userFontUris.get(i)));
                        int filesImported = 0, i;
                        for (i = 0; i < fontUris.size(); i++) {
                            String filename = getDisplayName(fontUris.get(i));
                            if (!filenames.contains(filename)) {
                                // Rechecked for each file, so when several valid files are picked
                                // only the first fills the single slot. Example: three valid files
                                // with none imported give filesImported 1, and the other two are
                                // skipped silently.
                                if (userFontUris.size() < 1) {

                                    // Copy the font to the app's internal folder
                                    Uri internalFontUri = null;
                                    try {
                                        ContentResolver resolver = getContentResolver();
                                        // The picked document is opened read-only and streamed in
                                        // 1024-byte chunks into files/custom_fonts, whose folder
                                        // is created if missing.
                                        ParcelFileDescriptor fileDescriptor = resolver.openFileDescriptor(fontUris.get(i), "r");
                                        FileDescriptor fd = fileDescriptor.getFileDescriptor();
                                        FileInputStream inputStream = new FileInputStream(fd);
                                        File dstFolder = new File(getFilesDir(), "custom_fonts");
                                        if (dstFolder.exists() || dstFolder.mkdirs()) {
                                            // Keep only the last path segment of the reported name
                                            File dstFile = new File(dstFolder, new File(filename).getName());
                                            java.io.FileOutputStream outputStream = new java.io.FileOutputStream(dstFile);
                                            byte[] buffer = new byte[1024];
                                            int length;
                                            // read returns -1 at end of stream, which ends the
                                            // loop; a zero-length read would also stop it.
                                            while ((length = inputStream.read(buffer)) > 0) {
                                                outputStream.write(buffer, 0, length);
                                            }
                                            outputStream.flush();
                                            outputStream.close();
                                            inputStream.close();
                                            // On success the stored Uri becomes a file Uri to the
                                            // private copy, which no longer depends on the picked
                                            // document.
                                            internalFontUri = Uri.fromFile(dstFile);
                                        }
                                        // Any failure while opening or copying is swallowed, and
                                        // internalFontUri stays null.
                                        fileDescriptor.close();
                                    } catch (Exception ex) {
                                    }
                                    // When copying failed, the picked Uri itself is kept and added
                                    // below.
                                    if (internalFontUri != null)
                                        fontUris.set(i, internalFontUri);

                                    // Grant permission for the files
                                    try {
                                        // Both permission calls are best effort; any exception is
                                        // ignored and the import still goes ahead.
                                        grantUriPermission(getPackageName(), fontUris.get(i), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        getContentResolver().takePersistableUriPermission(fontUris.get(i), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    } catch (Exception ex) {
                                    }

                                    // Add the file to user font uris
                                    filesImported++;
                                    // The font is counted and appended even if the copy failed;
                                    // reloadFontList later drops it if it cannot be opened.
                                    userFontUris.add(fontUris.get(i));
                                }
                            }
                        }

                        // Save new font uris to storage
                        savePreferences();

                        // Update font list adapter
                        reloadFontList();

                        // Fall back to the first font if the selected one is gone
                        if (fontTypefaces[fontIndex] == null)
                            fontIndex = 0;
                        // The adapter was cleared and refilled, so the selection is set again to
                        // keep the spinner in line with fontIndex.
                        fontSpinner.setSelection(fontIndex);

                        // Calculate remaining slots
                        int freeSlots = 0;
                        // Example: after one font is imported, userFontUris holds one entry, so
                        // freeSlots is 1 - 1 = 0 and the message reports 1 imported and 0 free.
                        freeSlots = 1 - userFontUris.size();

                        // Show success messages
                        message = String.format(getString(R.string.message_user_fonts_successful_imported), filesImported, freeSlots);
                    }
                } else {
                    // No valid font selected
                    message = getString(R.string.message_no_user_fonts_imported);
                }

                // The alert appears for every picker result that has data, with the limit,
                // imported-count or no-valid-font message.
                AlertDialog.Builder alert = new AlertDialog.Builder(OptionsText.this);
                alert.setMessage(message);
                alert.setPositiveButton(R.string.ok, null);
                alert.show();
            }
        }
    });

    /**
     * Builds an opaque ARGB color from the activity's hue, saturation and brightness through the
     * shared hsvValues array. Example: hue 0, saturation 1 and brightness 1 give 0xFFFF0000.
     */
    static int hsvToColor(OptionsText optionsText) {
        float[] hsv = optionsText.hsvValues;
        hsv[0] = optionsText.hue;
        hsv[1] = optionsText.saturation;
        hsv[2] = optionsText.brightness;
        return Color.HSVToColor(hsv);
    }

    /**
     * Inverse of hsvToColor: it splits color into hsvValues and copies the three parts into the
     * fields, dropping alpha. Example: 0xFF808080 gives hue 0, saturation 0 and brightness about
     * 0.5.
     */
    static void colorToHsv(OptionsText optionsText, int color) {
        Color.colorToHSV(color, optionsText.hsvValues);
        float[] hsv = optionsText.hsvValues;
        optionsText.hue = hsv[0];
        optionsText.saturation = hsv[1];
        optionsText.brightness = hsv[2];
    }

    // Call this after adding/removing custom fonts Uri
    public void reloadFontList(){

        // Clear any previous font types
        for(int i = 0; i < fontTypefaces.length - 1; i++)
            fontTypefaces[i] = null;

        // Update font list adapter
        fontAdapter.clear();
        // The 73 built-in names are added in the same order as the typefaces below, so spinner
        // position and fontTypefaces index match.
        fontAdapter.add(getString(R.string.font_name_00));
        fontAdapter.add(getString(R.string.font_name_01));
        fontAdapter.add(getString(R.string.font_name_02));
        fontAdapter.add(getString(R.string.font_name_03));
        fontAdapter.add(getString(R.string.font_name_04));
        fontAdapter.add(getString(R.string.font_name_05));
        fontAdapter.add(getString(R.string.font_name_06));
        fontAdapter.add(getString(R.string.font_name_07));
        fontAdapter.add(getString(R.string.font_name_08));
        fontAdapter.add(getString(R.string.font_name_09));
        fontAdapter.add(getString(R.string.font_name_10));
        fontAdapter.add(getString(R.string.font_name_11));
        fontAdapter.add(getString(R.string.font_name_12));
        fontAdapter.add(getString(R.string.font_name_13));
        fontAdapter.add(getString(R.string.font_name_14));
        fontAdapter.add(getString(R.string.font_name_15));
        fontAdapter.add(getString(R.string.font_name_16));
        fontAdapter.add(getString(R.string.font_name_17));
        fontAdapter.add(getString(R.string.font_name_18));
        fontAdapter.add(getString(R.string.font_name_19));
        fontAdapter.add(getString(R.string.font_name_20));
        fontAdapter.add(getString(R.string.font_name_21));
        fontAdapter.add(getString(R.string.font_name_22));
        fontAdapter.add(getString(R.string.font_name_23));
        fontAdapter.add(getString(R.string.font_name_24));
        fontAdapter.add(getString(R.string.font_name_25));
        fontAdapter.add(getString(R.string.font_name_26));
        fontAdapter.add(getString(R.string.font_name_27));
        fontAdapter.add(getString(R.string.font_name_28));
        fontAdapter.add(getString(R.string.font_name_29));
        fontAdapter.add(getString(R.string.font_name_30));
        fontAdapter.add(getString(R.string.font_name_31));
        fontAdapter.add(getString(R.string.font_name_32));
        fontAdapter.add(getString(R.string.font_name_33));
        fontAdapter.add(getString(R.string.font_name_34));
        fontAdapter.add(getString(R.string.font_name_35));
        fontAdapter.add(getString(R.string.font_name_36));
        fontAdapter.add(getString(R.string.font_name_37));
        fontAdapter.add(getString(R.string.font_name_38));
        fontAdapter.add(getString(R.string.font_name_39));
        fontAdapter.add(getString(R.string.font_name_40));
        fontAdapter.add(getString(R.string.font_name_41));
        fontAdapter.add(getString(R.string.font_name_42));
        fontAdapter.add(getString(R.string.font_name_43));
        fontAdapter.add(getString(R.string.font_name_44));
        fontAdapter.add(getString(R.string.font_name_45));
        fontAdapter.add(getString(R.string.font_name_46));
        fontAdapter.add(getString(R.string.font_name_47));
        fontAdapter.add(getString(R.string.font_name_48));
        fontAdapter.add(getString(R.string.font_name_49));
        fontAdapter.add(getString(R.string.font_name_50));
        fontAdapter.add(getString(R.string.font_name_51));
        fontAdapter.add(getString(R.string.font_name_52));
        fontAdapter.add(getString(R.string.font_name_53));
        fontAdapter.add(getString(R.string.font_name_54));
        fontAdapter.add(getString(R.string.font_name_55));
        fontAdapter.add(getString(R.string.font_name_56));
        fontAdapter.add(getString(R.string.font_name_57));
        fontAdapter.add(getString(R.string.font_name_58));
        fontAdapter.add(getString(R.string.font_name_59));
        fontAdapter.add(getString(R.string.font_name_60));
        fontAdapter.add(getString(R.string.font_name_61));
        fontAdapter.add(getString(R.string.font_name_62));
        fontAdapter.add(getString(R.string.font_name_63));
        fontAdapter.add(getString(R.string.font_name_64));
        fontAdapter.add(getString(R.string.font_name_65));
        fontAdapter.add(getString(R.string.font_name_66));
        fontAdapter.add(getString(R.string.font_name_67));
        fontAdapter.add(getString(R.string.font_name_68));
        fontAdapter.add(getString(R.string.font_name_69));
        fontAdapter.add(getString(R.string.font_name_70));
        fontAdapter.add(getString(R.string.font_name_71));
        fontAdapter.add(getString(R.string.font_name_72));

        // Update font typefaces
        fontTypefaces[0] = Typeface.DEFAULT;
        fontTypefaces[1] = Typeface.DEFAULT_BOLD;
        fontTypefaces[2] = Typeface.MONOSPACE;
        fontTypefaces[3] = Typeface.SERIF;
        // Slots 0 to 3 use system typefaces; from slot 4 on, each reload reads the bundled asset
        // files again.
        fontTypefaces[4] = Typeface.createFromAsset(getAssets(), "fonts/alegreya.otf");
        fontTypefaces[5] = Typeface.createFromAsset(getAssets(), "fonts/alexbrush.otf");
        fontTypefaces[6] = Typeface.createFromAsset(getAssets(), "fonts/amadeus.ttf");
        fontTypefaces[7] = Typeface.createFromAsset(getAssets(), "fonts/amaranth.otf");
        fontTypefaces[8] = Typeface.createFromAsset(getAssets(), "fonts/arimo.ttf");
        fontTypefaces[9] = Typeface.createFromAsset(getAssets(), "fonts/artbrush.ttf");
        fontTypefaces[10] = Typeface.createFromAsset(getAssets(), "fonts/arvoregular.ttf");
        fontTypefaces[11] = Typeface.createFromAsset(getAssets(), "fonts/avdiraj.otf");
        fontTypefaces[12] = Typeface.createFromAsset(getAssets(), "fonts/bergamostd.otf");
        fontTypefaces[13] = Typeface.createFromAsset(getAssets(), "fonts/blackjack.ttf");
        fontTypefaces[14] = Typeface.createFromAsset(getAssets(), "fonts/broken15.ttf");
        fontTypefaces[15] = Typeface.createFromAsset(getAssets(), "fonts/cambo.otf");
        fontTypefaces[16] = Typeface.createFromAsset(getAssets(), "fonts/carousel.ttf");
        fontTypefaces[17] = Typeface.createFromAsset(getAssets(), "fonts/cartogothic.otf");
        fontTypefaces[18] = Typeface.createFromAsset(getAssets(), "fonts/chunkfive.otf");
        fontTypefaces[19] = Typeface.createFromAsset(getAssets(), "fonts/chunky.ttf");
        fontTypefaces[20] = Typeface.createFromAsset(getAssets(), "fonts/creditvalley.ttf");
        fontTypefaces[21] = Typeface.createFromAsset(getAssets(), "fonts/cuprum.otf");
        fontTypefaces[22] = Typeface.createFromAsset(getAssets(), "fonts/days.otf");
        fontTypefaces[23] = Typeface.createFromAsset(getAssets(), "fonts/dejavuserif.ttf");
        fontTypefaces[24] = Typeface.createFromAsset(getAssets(), "fonts/distantgalaxy.ttf");
        fontTypefaces[25] = Typeface.createFromAsset(getAssets(), "fonts/eastmarket.ttf");
        fontTypefaces[26] = Typeface.createFromAsset(getAssets(), "fonts/edmunds.otf");
        fontTypefaces[27] = Typeface.createFromAsset(getAssets(), "fonts/england.ttf");
        fontTypefaces[28] = Typeface.createFromAsset(getAssets(), "fonts/erikaormig.ttf");
        fontTypefaces[29] = Typeface.createFromAsset(getAssets(), "fonts/flavorsregular.ttf");
        fontTypefaces[30] = Typeface.createFromAsset(getAssets(), "fonts/greenfuz.otf");
        fontTypefaces[31] = Typeface.createFromAsset(getAssets(), "fonts/harabara.ttf");
        fontTypefaces[32] = Typeface.createFromAsset(getAssets(), "fonts/hartingplain.ttf");
        fontTypefaces[33] = Typeface.createFromAsset(getAssets(), "fonts/journal.ttf");
        fontTypefaces[34] = Typeface.createFromAsset(getAssets(), "fonts/judson.otf");
        fontTypefaces[35] = Typeface.createFromAsset(getAssets(), "fonts/justoldfashion.ttf");
        fontTypefaces[36] = Typeface.createFromAsset(getAssets(), "fonts/kingthings.ttf");
        fontTypefaces[37] = Typeface.createFromAsset(getAssets(), "fonts/komtxtti.ttf");
        fontTypefaces[38] = Typeface.createFromAsset(getAssets(), "fonts/kulminoituva.ttf");
        fontTypefaces[39] = Typeface.createFromAsset(getAssets(), "fonts/leaguegothic.ttf");
        fontTypefaces[40] = Typeface.createFromAsset(getAssets(), "fonts/learningcurve.otf");
        fontTypefaces[41] = Typeface.createFromAsset(getAssets(), "fonts/lmmonolt.otf");
        fontTypefaces[42] = Typeface.createFromAsset(getAssets(), "fonts/luxiserif.ttf");
        fontTypefaces[43] = Typeface.createFromAsset(getAssets(), "fonts/magenta.ttf");
        fontTypefaces[44] = Typeface.createFromAsset(getAssets(), "fonts/metrophobic.otf");
        fontTypefaces[45] = Typeface.createFromAsset(getAssets(), "fonts/oldstamper.ttf");
        fontTypefaces[46] = Typeface.createFromAsset(getAssets(), "fonts/orbitron.otf");
        fontTypefaces[47] = Typeface.createFromAsset(getAssets(), "fonts/otfpoc.otf");
        fontTypefaces[48] = Typeface.createFromAsset(getAssets(), "fonts/paulmaul.ttf");
        fontTypefaces[49] = Typeface.createFromAsset(getAssets(), "fonts/piedraregular.otf");
        fontTypefaces[50] = Typeface.createFromAsset(getAssets(), "fonts/plainblack.ttf");
        fontTypefaces[51] = Typeface.createFromAsset(getAssets(), "fonts/playtime.ttf");
        fontTypefaces[52] = Typeface.createFromAsset(getAssets(), "fonts/pusab.otf");
        fontTypefaces[53] = Typeface.createFromAsset(getAssets(), "fonts/qlassiktb.otf");
        fontTypefaces[54] = Typeface.createFromAsset(getAssets(), "fonts/quicksand.otf");
        fontTypefaces[55] = Typeface.createFromAsset(getAssets(), "fonts/redressed.ttf");
        fontTypefaces[56] = Typeface.createFromAsset(getAssets(), "fonts/resagokr.otf");
        fontTypefaces[57] = Typeface.createFromAsset(getAssets(), "fonts/riesling.ttf");
        fontTypefaces[58] = Typeface.createFromAsset(getAssets(), "fonts/serifbeta.otf");
        fontTypefaces[59] = Typeface.createFromAsset(getAssets(), "fonts/sfarchery.ttf");
        fontTypefaces[60] = Typeface.createFromAsset(getAssets(), "fonts/snickles.ttf");
        fontTypefaces[61] = Typeface.createFromAsset(getAssets(), "fonts/spicyrice.otf");
        fontTypefaces[62] = Typeface.createFromAsset(getAssets(), "fonts/telegramaraw.otf");
        fontTypefaces[63] = Typeface.createFromAsset(getAssets(), "fonts/titanone.ttf");
        fontTypefaces[64] = Typeface.createFromAsset(getAssets(), "fonts/trocchi.otf");
        fontTypefaces[65] = Typeface.createFromAsset(getAssets(), "fonts/truecrimes.ttf");
        fontTypefaces[66] = Typeface.createFromAsset(getAssets(), "fonts/ukijkuyb.ttf");
        fontTypefaces[67] = Typeface.createFromAsset(getAssets(), "fonts/ukijqolyazma.ttf");
        fontTypefaces[68] = Typeface.createFromAsset(getAssets(), "fonts/vanilla.ttf");
        fontTypefaces[69] = Typeface.createFromAsset(getAssets(), "fonts/vollkorn.ttf");
        fontTypefaces[70] = Typeface.createFromAsset(getAssets(), "fonts/vtypewriter.ttf");
        fontTypefaces[71] = Typeface.createFromAsset(getAssets(), "fonts/wcmanonegrabta.otf");
        fontTypefaces[72] = Typeface.createFromAsset(getAssets(), "fonts/yiggivoo.otf");
        // A single descriptor variable serves every user font and is closed in the finally block
        // after each attempt.
        ParcelFileDescriptor fileDescriptor = null;
        // i walks userFontUris while j counts only fonts that loaded. Labels therefore read [1],
        // [2] and slots fill 73, 74 without gaps when an earlier entry is null.
        for(int i = 0, j = 0; i < userFontUris.size(); i++) {
            try {
                if (userFontUris.get(i) != null) {
                    fileDescriptor = getContentResolver().openFileDescriptor((Uri)(userFontUris.get(i)), "r");
                    // The typeface is built straight from the descriptor, so content Uris and file
                    // Uris load the same way.
                    Typeface typeface = new Typeface.Builder(fileDescriptor.getFileDescriptor()).build();
                    // User fonts follow the 73 built-in fonts
                    fontTypefaces[73 + j] = typeface;
                    // The label number is the loaded-font count, and the name comes from
                    // getDisplayName.
                    fontAdapter.add("[" + (j + 1) + "] " + getDisplayName(((Uri) userFontUris.get(i))));
                    j++;
                }
            } catch (Exception ex) {
                // A Uri that cannot be opened or built into a typeface is marked null here and
                // removed in the pass below.
                userFontUris.set(i, null);
            } finally {
                try { fileDescriptor.close(); } catch (Exception ex2) {}
            }
        }

        // Clear invalid references from custom fonts
        try {
            // Marked entries are removed from the end so earlier indices stay valid, and fontIndex
            // keeps pointing at the same font. Example: with two user fonts and entry 0 removed,
            // fontIndex 74 drops to 73, while fontIndex 73 resets to 0.
            int count = 0;
            for(int i = userFontUris.size() - 1; i >= 0; i--){
                if (userFontUris.get(i) == null) {
                    userFontUris.remove(i);
                    if (fontIndex == 73 + i)
                        fontIndex = 0;
                    if (fontIndex > 73 + i)
                        fontIndex--;
                    count++;
                }
            }
            // Preferences are rewritten only when at least one entry was removed.
            if (count > 0)
                savePreferences();
        } catch (Exception ex){}
    }

    /**
     * Returns the name shown for a Uri. For content Uris this is the provider's DISPLAY_NAME
     * column; otherwise, or when no name comes back, it is the part of the path after the last
     * slash. Example: a path ending in /fonts/a.ttf gives a.ttf.
     */
    public String getDisplayName(Uri uri) {
        String name = null;
        // Only content Uris are queried; file Uris go straight to the path fallback.
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    // Only the first row is read, and the cursor is closed in finally whether or
                    // not a name was found.
                    name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        // A path with no slash is returned whole.
        if (name == null) {
            name = uri.getPath();
            int cut = name.lastIndexOf('/');
            if (cut != -1) {
                name = name.substring(cut + 1);
            }
        }
        return name;
    }

    /**
     * Reads every setting into the fields, with defaults of text mode 1, transparency 50, size 50,
     * white text, a gray stroke of width 3, and a black shadow of radius 5 and offsets 3. Recent
     * texts fall back to the defaults filled in onCreate, so those must be set first.
     */
    public void loadPreferences(){
        SharedPreferences preferences;
        try {
            preferences = PreferenceManager.getDefaultSharedPreferences(OptionsText.this);
            watermarkType = preferences.getInt("WatermarkType", 1);
            watermarkText = preferences.getString("WatermarkText", "Sample text");
            transparency = preferences.getInt("WatermarkTransparency", 50);
            rotation = preferences.getInt("WatermarkRotation", 0);
            relativeSize = preferences.getInt("WatermarkRelativeSize", 50);
            textColor = preferences.getInt("WatermarkColor", Color.WHITE);
            fontIndex = preferences.getInt("WatermarkFont", 0);
            strokeColor = preferences.getInt("WatermarkStrokeColor", Color.GRAY);
            strokeEnabled = preferences.getBoolean("WatermarkStroked", true);
            strokeWidth = preferences.getFloat("WatermarkStrokeWidth", 3f);
            // Alignment defaults to -1 and is kept as read.
            alignment = preferences.getInt("WatermarkAlignment", -1);
            margin  = preferences.getFloat("WatermarkMargin", 3f);
            xPos  = preferences.getFloat("WatermarkXPos", 50f);
            yPos  = preferences.getFloat("WatermarkYPos", 50f);
            shadowEnabled = preferences.getBoolean("WatermarkShadowed", true);
            shadowRadius = preferences.getFloat("WatermarkShadowRadius", 5f);
            shadowOffsetX = preferences.getFloat("WatermarkShadowOffsetX", 3f);
            shadowOffsetY = preferences.getFloat("WatermarkShadowOffsetY", 3f);
            shadowColor = preferences.getInt("WatermarkShadowColor", Color.BLACK);
            for(int i = 0; i < recentTexts.length; i++) {
                // Locale.US keeps the digits in the key ASCII on any device locale, so
                // savePreferences and this method use identical keys.
                recentTexts[i] = preferences.getString(String.format(Locale.US, "WatermarkTextRecent[%d]", i), defaultRecentTexts[i]);
                recentTextSettings[i] = preferences.getString(String.format(Locale.US, "WatermarkTextSettingsRecent[%d]", i), defaultRecentTextSettings[i]);
            }
            // The font list is cleared only after every read above succeeds. If any read throws,
            // the method returns early and userFontUris keeps its previous content.
            userFontUris.clear();
        } catch(Exception ex){
            return;
        }
        // Font Uris come from 20 indexed keys; an empty string marks an unused slot, and a failure
        // skips just that slot.
        for(int i = 0; i < 20; i++) {
            try {
                String uri = preferences.getString(String.format(Locale.US, "UserFontUris[%d]", i), "");
                if (!uri.isEmpty())
                    userFontUris.add(Uri.parse(uri));
            } catch(Exception ex){}
        }
    }

    /**
     * Copies the edit fields into the model fields with clamping, then writes every setting and 20
     * font keys synchronously with commit. An empty or non-numeric field makes parsing throw,
     * which leaves that field and the later ones unchanged, but the write below still happens.
     */
    public void savePreferences(){
        // Validate fields
        try {
            // Save text as is
            String text = textEdit.getText().toString();
            text.replaceAll("\n"," ");
            watermarkText = text;

            // Example: a stroke width of 0 is saved as 1 and 80 as 50, while shadow offsets may go
            // as low as -50.
            strokeWidth = Float.valueOf(strokeWidthEdit.getText().toString());
            if (strokeWidth < 1) strokeWidth = 1;
            if (strokeWidth > 50) strokeWidth = 50;
            shadowRadius = Float.valueOf(shadowRadiusEdit.getText().toString());
            if (shadowRadius < 1) shadowRadius = 1;
            if (shadowRadius > 50) shadowRadius = 50;
            shadowOffsetX = Float.valueOf(shadowOffsetXEdit.getText().toString());
            if (shadowOffsetX < -50) shadowOffsetX = -50;
            if (shadowOffsetX > 50) shadowOffsetX = 50;
            shadowOffsetY = Float.valueOf(shadowOffsetYEdit.getText().toString());
            if (shadowOffsetY < -50) shadowOffsetY = -50;
            if (shadowOffsetY > 50) shadowOffsetY = 50;
        } catch(Exception ex){}
        try {
            // commit writes synchronously, so the values are stored before onPause returns or the
            // font list is reloaded.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(OptionsText.this).edit();
            editor.putInt("WatermarkType", watermarkType);
            editor.putString("WatermarkText", watermarkText);
            editor.putInt("WatermarkColor", textColor);
            editor.putBoolean("WatermarkShadowed", shadowEnabled);
            editor.putFloat("WatermarkShadowRadius", shadowRadius);
            editor.putFloat("WatermarkShadowOffsetX", shadowOffsetX);
            editor.putFloat("WatermarkShadowOffsetY", shadowOffsetY);
            editor.putInt("WatermarkShadowColor", shadowColor);
            editor.putInt("WatermarkFont", fontIndex);
            editor.putBoolean("WatermarkStroked", strokeEnabled);
            editor.putFloat("WatermarkStrokeWidth", strokeWidth);
            editor.putInt("WatermarkStrokeColor", strokeColor);
            editor.putInt("WatermarkTransparency", transparency);
            editor.putInt("WatermarkRotation", rotation);
            editor.putInt("WatermarkRelativeSize", relativeSize);
            editor.putInt("WatermarkAlignment", alignment);
            editor.putFloat("WatermarkMargin", margin);
            editor.putFloat("WatermarkXPos", xPos);
            editor.putFloat("WatermarkYPos", yPos);
            for(int i = 0; i < recentTexts.length; i++) {
                editor.putString(String.format(Locale.US, "WatermarkTextRecent[%d]", i), recentTexts[i]);
                editor.putString(String.format(Locale.US, "WatermarkTextSettingsRecent[%d]", i), recentTextSettings[i]);
            }
            // Twenty font keys are always written. Indices past the end of userFontUris throw
            // inside the inner try and store an empty string, which clears leftover entries.
            for(int i = 0; i < 20; i++) {
                String uri = "";
                try{
                    if (userFontUris.get(i) != null)
                        uri = ((Uri)(userFontUris.get(i))).toString();
                } catch (Exception ex){}
                editor.putString(String.format(Locale.US, "UserFontUris[%d]", i), uri);
            }
            editor.commit();
        } catch(Exception ex){
        }
    }

    /**
     * Shows the text color as the swatch background and as a six-digit caption. Example:
     * 0xFFFF8000 minus 0xFF000000 is 0x00FF8000, printed #FF8000.
     */
    public void updateFontColorView(){
        fontColorBox.setBackgroundColor(textColor);
        // Subtracting the opaque alpha byte leaves the RGB part
        fontColorCaption.setText(String.format("#%06X", (textColor - 0xFF000000)));
    }

    /**
     * Same swatch and caption refresh for the stroke color.
     */
    public void updateStrokeColorView(){
        strokeColorBox.setBackgroundColor(strokeColor);
        strokeColorCaption.setText(String.format("#%06X", (strokeColor - 0xFF000000)));
    }

    /**
     * Syncs the stroke checkbox, its on/off label and the visibility of the stroke options with
     * strokeEnabled, then shows the width truncated to an integer, so 3.7 appears as 3.
     */
    public void updateStrokeView(){
        strokeCheckBox.setChecked(strokeEnabled);
        if (strokeEnabled){
            strokeCheckBox.setText(getString(R.string.on));
            strokeLayout.setVisibility(View.VISIBLE);
        } else {
            strokeCheckBox.setText(getString(R.string.off));
            strokeLayout.setVisibility(View.GONE);
        }
        // After onCreate attaches the width watcher, this setText fires it as well.
        strokeWidthEdit.setText(((int)strokeWidth) + "");
    }

    /**
     * Same swatch and caption refresh for the shadow color.
     */
    public void updateShadowColorView(){
        shadowColorBox.setBackgroundColor(shadowColor);
        shadowColorCaption.setText(String.format("#%06X", (shadowColor - 0xFF000000)));
    }

    /**
     * Syncs the shadow checkbox, label and option visibility, then shows radius and offsets
     * truncated toward zero, so -2.6 appears as -2.
     */
    public void updateShadowView(){
        shadowCheckBox.setChecked(shadowEnabled);
        if (shadowEnabled){
            shadowCheckBox.setText(getString(R.string.on));
            shadowLayout.setVisibility(View.VISIBLE);
        } else {
            shadowCheckBox.setText(getString(R.string.off));
            shadowLayout.setVisibility(View.GONE);
        }
        shadowRadiusEdit.setText(((int)shadowRadius) + "");
        shadowOffsetXEdit.setText(((int)shadowOffsetX) + "");
        shadowOffsetYEdit.setText(((int)shadowOffsetY) + "");
    }

    public void redrawPreview(){
        if(previewCanvas == null) return;
        try{
            // The bitmap is cleared to transparent first, because each redraw paints over the same
            // bitmap.
            previewCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        } catch(Exception ex){}
        try{
            Paint textPaint = new Paint();
            textPaint.setAntiAlias(true);
            // Clears the preview bitmap and draws watermarkText at 75% of the preview height. The
            // text is centered horizontally, or starts at the left edge when wider than the
            // preview, with its baseline 25% above the bottom. The method does nothing before the
            // canvas exists, and drawing errors are ignored.
            Typeface typeface = fontTypefaces[fontIndex];
            if (typeface != null)
                textPaint.setTypeface(typeface);
            // Example: previewHeight 72 gives text size 54 and baseline y = 72 - 18 = 54. Text 200
            // pixels wide then starts at x = (480 - 200) / 2 = 140.
            float textSize = previewHeight * 0.75f;
            textPaint.setTextSize(textSize);
            Rect bounds = new Rect();
            textPaint.getTextBounds(watermarkText, 0, watermarkText.length(), bounds);
            int wm_width = bounds.width();
            int x = (int)((previewWidth - wm_width)/2.0f);
            if (x < 0) x = 0;
            int y = previewHeight - (int)(previewHeight * 25.0f/100);

            // draw the text shadow
            if (shadowEnabled) {
                // Shadow values scale with the text size: radius 5 at size 54 becomes 2.7 pixels.
                textPaint.setShadowLayer(shadowRadius * textSize / 100.0f, shadowOffsetX * textSize / 100.0f, shadowOffsetY * textSize / 100.0f, shadowColor);
            }

            // draw the text with the stroke
            if (strokeEnabled) {
                // Stroke width is also a percentage of text size, so 3 at size 54 is 1.62 pixels.
                // The outline is drawn first, so the fill drawn next covers its inner half.
                textPaint.setStrokeWidth(strokeWidth * textSize / 100.0f);
                textPaint.setColor(strokeColor);
                textPaint.setStyle(Paint.Style.STROKE);
                previewCanvas.drawText(watermarkText, x, y, textPaint);
            }

            // draw the main text
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(textColor);
            // With a stroke, the outline pass already cast the shadow, so it is cleared to avoid a
            // second shadow under the fill. Without a stroke, the fill carries the shadow.
            if (strokeEnabled)
                textPaint.setShadowLayer(0,0,0,0);
            previewCanvas.drawText(watermarkText, x, y, textPaint);
            // invalidate makes the ImageView redraw, because its bitmap was changed in place.
            previewView.invalidate();
        } catch(Exception ex){}
    }

    /**
     * Opens the color picker for colorType 2 (stroke), 3 (shadow) or any other value (text). It
     * rebinds the dialog view fields, computes marker geometry, seeds pickedColor and its HSV
     * parts, and positions the markers and gradient. The accept listener receives colorType and
     * the dialog.
     */
    public void showColorDialog(int colorType) {
        // Initialize dialog
        final Dialog dialog = new Dialog(this);

        // Initialize dialog components
        dialog.setContentView(R.layout.dialog_color);
        dialog.setTitle(R.string.dialog_color_title);
        dialog.setCancelable(true);

        // Initialize dialog views
        ImageView hueView = (ImageView) dialog.findViewById(R.id.dialog_color_iv_hue);
        gradientView = (ImageView)dialog.findViewById(R.id.dialog_color_iv_gradient);
        colorCodeButton = (Button)dialog.findViewById(R.id.dialog_color_btn_colorcode);
        newColorBox = (TextView)dialog.findViewById(R.id.dialog_color_tv_new_box);
        hueArrowView = (ImageView)dialog.findViewById(R.id.dialog_color_iv_arrow);
        spyglassView = (ImageView)dialog.findViewById(R.id.dialog_color_iv_spyglass);
        color1Box = (TextView)dialog.findViewById(R.id.dialog_color_tv_color_1);
        color2Box = (TextView)dialog.findViewById(R.id.dialog_color_tv_color_2);
        color3Box = (TextView)dialog.findViewById(R.id.dialog_color_tv_color_3);
        color4Box = (TextView)dialog.findViewById(R.id.dialog_color_tv_color_4);
        color5Box = (TextView)dialog.findViewById(R.id.dialog_color_tv_color_5);
        hueMarkerSize = 11;
        svMarkerSize = 15;
        // scale_factor is the pixel size of one density unit. Example: at 2 pixels per unit the
        // hue bar is 512, the gradient 384, the hue marker offset 20 - 5.5 = 14.5, and the
        // saturation marker offset 20 - 7.5 = 12.5.
        float scale_factor = getResources().getDimension(R.dimen.addwatermark_onedp);
        hueBarSize = 256 * scale_factor;
        gradientSize = 192 * scale_factor;
        hueMarkerOffset = 10 * scale_factor - hueMarkerSize/2.0f;
        svMarkerOffset = 10 * scale_factor - svMarkerSize/2.0f;

        // Save initial color
        switch(colorType){
            case 2:
                pickedColor = strokeColor;
                break;
            case 3:
                pickedColor = shadowColor;
                break;
            default:
                pickedColor = textColor;
                break;
        }

        // Set color
        Color.colorToHSV(pickedColor, hsvValues);
        hue = hsvValues[0];
        saturation = hsvValues[1];
        brightness = hsvValues[2];

        // Show specified cursor position
        updateHueMarker();
        // The gradient depends only on hue, so it is drawn after hue is set and before the markers
        // are placed on it.
        updateGradientBitmap();
        updateSaturationValueMarker();
        updateColorSwatchMarkers();
        // The caption strips the alpha byte, like the other hex captions.
        colorCodeButton.setText(String.format("#%06X", (pickedColor - 0xFF000000)));

        // Initialize dialog events
        colorCodeButton.setOnClickListener(new OptionsTextClickListener(OptionsText.this, 14));
        // Touch code 0 is attached to the hue bar and code 1 to the gradient square.
        hueView.setOnTouchListener(new OptionsTouchListener(OptionsText.this, 0));
        gradientView.setOnTouchListener(new OptionsTouchListener(OptionsText.this, 1));
        color1Box.setOnClickListener(new OptionsTextClickListener(OptionsText.this, 15));
        color2Box.setOnClickListener(new OptionsTextClickListener(OptionsText.this, 16));
        color3Box.setOnClickListener(new OptionsTextClickListener(OptionsText.this, 17));
        color4Box.setOnClickListener(new OptionsTextClickListener(OptionsText.this, 18));
        color5Box.setOnClickListener(new OptionsTextClickListener(OptionsText.this, 19));

        // Initialize dialog accept button
        ImageButton acceptButton = (ImageButton) dialog.findViewById(R.id.ib_accept);
        // The accept listener receives colorType, so the picked color goes back to the same field
        // it was seeded from.
        acceptButton.setOnClickListener(new ColorChooserListener(OptionsText.this, colorType, dialog));

        // Display dialog
        dialog.show();
    }

    protected void updateGradientBitmap() {
        try {
            Paint gradientPaint = new Paint();

            // Initialize bitmap and canvas
            Bitmap colorBitmap = Bitmap.createBitmap((int)gradientSize, (int)gradientSize, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(colorBitmap);

            // Add color and white linear gradient
            gradientHsvValues[1] = 1.0f;
            gradientHsvValues[2] = 1.0f;
            gradientHsvValues[0] = hue;
            int rgb = Color.HSVToColor(gradientHsvValues);
            // Example: at hue 120 the top-right corner is 0xFF00FF00, and the center blends to
            // about half saturation and half brightness.
            LinearGradient saturationGradient = new LinearGradient(0,0,gradientSize,0,Color.WHITE, rgb, Shader.TileMode.CLAMP);

            // Add black linear gradient
            LinearGradient brightnessGradient = new LinearGradient(0,0,0,gradientSize,Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);

            // Add composite layer
            gradientPaint.setShader(new ComposeShader(brightnessGradient, saturationGradient, PorterDuff.Mode.MULTIPLY));
            // MULTIPLY combines the vertical white-to-black ramp with the horizontal white-to-hue
            // ramp, so each pixel is the horizontal color darkened by its row.
            cv.drawRect(0, 0, gradientSize, gradientSize, gradientPaint);

            // Update color layer bitmap
            gradientView.setImageBitmap(colorBitmap);
        } catch(Exception ex){}
    }

    /**
     * Moves the hue arrow along the bar in proportion to hue; the expression reduces to hue *
     * hueBarSize / 360. Example: hue 90 on a 512-pixel bar gives 128, so the left margin is 14.5 +
     * 128, truncated to 142.
     */
    protected void updateHueMarker() {
        try {
            float xcross = hueBarSize - (360.0f - hue) * hueBarSize / 360.0f;
            float ycross = 0;
            // Hue 360 is the same color as 0, so the end of the bar wraps to the start.
            if (xcross == hueBarSize) xcross = 0;

            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) hueArrowView.getLayoutParams();
            param.leftMargin = (int)(hueMarkerOffset + xcross);
            param.topMargin = (int)ycross;
            hueArrowView.setLayoutParams(param);
        } catch(Exception ex){}
    }

    /**
     * Places the marker with saturation across and brightness down, inverted so full brightness
     * sits at the top. Example: saturation 0.25 and brightness 0.75 on a 384-pixel square give 96
     * and 96, so both margins are 108.5, truncated to 108.
     */
    protected void updateSaturationValueMarker() {
        try {
            float xcross = saturation * gradientSize;
            float ycross = (1.0f - brightness) * gradientSize;

            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) spyglassView.getLayoutParams();
            param.leftMargin = (int) (xcross + svMarkerOffset);
            param.topMargin = (int) (ycross + svMarkerOffset);
            spyglassView.setLayoutParams(param);
        } catch(Exception ex){}
    }

    protected void updateColorSwatchMarkers() {
        try {
            // Refreshes the new-color box and the hex code. A plus marks the swatch whose gray
            // matches pickedColor exactly; any other color clears all five swatches.
            newColorBox.setBackgroundColor(pickedColor);
            colorCodeButton.setText(String.format("#%06X", (pickedColor - 0xFF000000)));
            switch(pickedColor){
                case 0xFF000000: // Black
                    color1Box.setText("");
                    color2Box.setText("");
                    color3Box.setText("");
                    color4Box.setText("");
                    color5Box.setText("+");
                    break;
                case 0xFF404040: // Dark gray
                    color1Box.setText("");
                    color2Box.setText("");
                    color3Box.setText("");
                    color4Box.setText("+");
                    color5Box.setText("");
                    break;
                case 0xFF808080: // Gray
                    color1Box.setText("");
                    color2Box.setText("");
                    color3Box.setText("+");
                    color4Box.setText("");
                    color5Box.setText("");
                    break;
                case 0xFFC0C0C0: // 12/16 gray
                    color1Box.setText("");
                    color2Box.setText("+");
                    color3Box.setText("");
                    color4Box.setText("");
                    color5Box.setText("");
                    break;
                case 0xFFFFFFFF: // White
                    color1Box.setText("+");
                    color2Box.setText("");
                    color3Box.setText("");
                    color4Box.setText("");
                    color5Box.setText("");
                    break;
                default: // Colors
                    color1Box.setText("");
                    color2Box.setText("");
                    color3Box.setText("");
                    color4Box.setText("");
                    color5Box.setText("");
                    break;
            }
        } catch(Exception ex){}
    }

    /**
     * Opens a dialog for typing the color as six hex digits without a hash, prefilled from
     * pickedColor.
     */
    public void showColorCodeDialog() {
        // Initialize dialog
        final Dialog dialog = new Dialog(this);

        // Initialize dialog components
        dialog.setContentView(R.layout.dialog_colorcode);
        dialog.setTitle(R.string.dialog_colorcode_title);
        dialog.setCancelable(true);

        // Initialize dialog views
        colorCodeEdit = (EditText)dialog.findViewById(R.id.dialog_colorcode_et_code);

        // Set initial code
        colorCodeEdit.setText(String.format("%06X", (pickedColor - 0xFF000000)));

        // Initialize dialog accept button
        ImageButton acceptButton = (ImageButton) dialog.findViewById(R.id.ib_accept);
        // The accept listener gets this activity, the dialog and code 2.
        acceptButton.setOnClickListener(new ColorInputClickListener(OptionsText.this, dialog, 2));

        // Display dialog
        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    /**
     * Back finishes the activity, which leads to onPause and so a save; About opens DialogAbout.
     * Every item, even an unknown one, is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_back) {
            finish();
        } else if (id == R.id.menu_about) {
            startActivity(new Intent(this, DialogAbout.class));
        }

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == R.id.tab_text_btn_placeholder) {
            menu.setHeaderTitle(getString(R.string.tab_text_placeholder_contextmenu_title));
            menu.add(0, 0, 0, getString(R.string.tab_text_placeholder_contextmenu_0));
            menu.add(0, 1, 0, getString(R.string.tab_text_placeholder_contextmenu_1));
            menu.add(0, 2, 0, getString(R.string.tab_text_placeholder_contextmenu_2));
            menu.add(0, 3, 0, getString(R.string.tab_text_placeholder_contextmenu_3));
            menu.add(0, 4, 0, getString(R.string.tab_text_placeholder_contextmenu_4));
            menu.add(0, 5, 0, getString(R.string.tab_text_placeholder_contextmenu_5));
            menu.add(0, 6, 0, getString(R.string.tab_text_placeholder_contextmenu_6));
            menu.add(0, 7, 0, getString(R.string.tab_text_placeholder_contextmenu_7));
            menu.add(0, 8, 0, getString(R.string.tab_text_placeholder_contextmenu_8));
            menu.add(0, 9, 0, getString(R.string.tab_text_placeholder_contextmenu_9));
            menu.add(0, 10, 0, getString(R.string.tab_text_placeholder_contextmenu_10));
            menu.add(0, 11, 0, getString(R.string.tab_text_placeholder_contextmenu_11));
            menu.add(0, 12, 0, getString(R.string.tab_text_placeholder_contextmenu_12));
            menu.add(0, 13, 0, getString(R.string.tab_text_placeholder_contextmenu_13));
            menu.add(0, 14, 0, getString(R.string.tab_text_placeholder_contextmenu_14));
            menu.add(0, 15, 0, getString(R.string.tab_text_placeholder_contextmenu_15));
            menu.add(0, 16, 0, getString(R.string.tab_text_placeholder_contextmenu_16));
            menu.add(0, 17, 0, getString(R.string.tab_text_placeholder_contextmenu_17));
            menu.add(0, 18, 0, getString(R.string.tab_text_placeholder_contextmenu_18));
            menu.add(0, 19, 0, getString(R.string.tab_text_placeholder_contextmenu_19));
            menu.add(0, 20, 0, getString(R.string.tab_text_placeholder_contextmenu_20));
            menu.add(0, 21, 0, getString(R.string.tab_text_placeholder_contextmenu_21));
            menu.add(0, 22, 0, getString(R.string.tab_text_placeholder_contextmenu_22));
            menu.add(0, 23, 0, getString(R.string.tab_text_placeholder_contextmenu_23));
            menu.add(0, 24, 0, getString(R.string.tab_text_placeholder_contextmenu_24));
            menu.add(0, 25, 0, getString(R.string.tab_text_placeholder_contextmenu_25));
            menu.add(0, 26, 0, getString(R.string.tab_text_placeholder_contextmenu_26));
            menu.add(0, 27, 0, getString(R.string.tab_text_placeholder_contextmenu_27));
            menu.add(0, 28, 0, getString(R.string.tab_text_placeholder_contextmenu_28));
            menu.add(0, 29, 0, getString(R.string.tab_text_placeholder_contextmenu_29));
            menu.add(0, 30, 0, getString(R.string.tab_text_placeholder_contextmenu_30));
            menu.add(0, 31, 0, getString(R.string.tab_text_placeholder_contextmenu_31));
        } else if (v.getId() == R.id.tab_text_btn_recent_texts) {
            menu.setHeaderTitle(getString(R.string.tab_text_recent_texts_contextmenu_title));
            // Item ids are slot indexes rather than menu positions, so skipped empty slots leave
            // gaps but the matching settings string can still be found.
            int count = recentTexts.length;
            for(int i = 0; i < count; i++) {
                try {
                    String txt = recentTexts[i];
                    if (txt != null && !txt.isEmpty()){
                        menu.add(1, i, 0, txt);
                    }
                }
                catch(Exception ex) {}
            }
        } else if (v.getId() == R.id.tab_text_btn_copyright) {
            menu.setHeaderTitle(getString(R.string.tab_text_copyright_contextmenu_title));
            menu.add(2, 0, 0, getString(R.string.tab_text_copyright_contextmenu_0));
            menu.add(2, 1, 0, getString(R.string.tab_text_copyright_contextmenu_1));
            menu.add(2, 2, 0, getString(R.string.tab_text_copyright_contextmenu_2));
            menu.add(2, 3, 0, getString(R.string.tab_text_copyright_contextmenu_3));
            menu.add(2, 4, 0, getString(R.string.tab_text_copyright_contextmenu_4));
            menu.add(2, 5, 0, getString(R.string.tab_text_copyright_contextmenu_5));
            menu.add(2, 6, 0, getString(R.string.tab_text_copyright_contextmenu_6));
            menu.add(2, 7, 0, getString(R.string.tab_text_copyright_contextmenu_7));
            menu.add(2, 8, 0, getString(R.string.tab_text_copyright_contextmenu_8));
            menu.add(2, 9, 0, getString(R.string.tab_text_copyright_contextmenu_9));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String s;
        if (item.getGroupId() == 0) {
            // A space separates the token unless the text is empty or already ends in one.
            // Example: the text Photo with item 8 becomes Photo %year%.
            s = textEdit.getText().toString();
            if (!s.endsWith(" ") && s.length() > 0)
                s += " ";
            switch (item.getItemId()) {
                case 0:
                    watermarkText = new StringBuilder(s).append("%date%").toString();
                    break;
                case 1:
                    watermarkText = new StringBuilder(s).append("%date-usa%").toString();
                    break;
                case 2:
                    watermarkText = new StringBuilder(s).append("%date-bri%").toString();
                    break;
                case 3:
                    watermarkText = new StringBuilder(s).append("%date-iso%").toString();
                    break;
                case 4:
                    watermarkText = new StringBuilder(s).append("%date-ensfx%").toString();
                    break;
                case 5:
                    watermarkText = new StringBuilder(s).append("%day-dd%").toString();
                    break;
                case 6:
                    watermarkText = new StringBuilder(s).append("%month-mm%").toString();
                    break;
                case 7:
                    watermarkText = new StringBuilder(s).append("%month-long%").toString();
                    break;
                case 8:
                    watermarkText = new StringBuilder(s).append("%year%").toString();
                    break;
                case 9:
                    watermarkText = new StringBuilder(s).append("%time%").toString();
                    break;
                case 10:
                    watermarkText = new StringBuilder(s).append("%time-12%").toString();
                    break;
                case 11:
                    watermarkText = new StringBuilder(s).append("%time-hm-24%").toString();
                    break;
                case 12:
                    watermarkText = new StringBuilder(s).append("%time-hm-12%").toString();
                    break;
                case 13:
                    watermarkText = new StringBuilder(s).append("%filename%").toString();
                    break;
                case 14:
                    watermarkText = new StringBuilder(s).append("%filepath%").toString();
                    break;
                case 15:
                    watermarkText = new StringBuilder(s).append("%filename-x%").toString();
                    break;
                case 16:
                    watermarkText = new StringBuilder(s).append("%filepath-x%").toString();
                    break;
                case 17:
                    watermarkText = new StringBuilder(s).append("%dirpath%").toString();
                    break;
                case 18:
                    watermarkText = new StringBuilder(s).append("%dirname%").toString();
                    break;
                case 19:
                    watermarkText = new StringBuilder(s).append("%width%").toString();
                    break;
                case 20:
                    watermarkText = new StringBuilder(s).append("%height%").toString();
                    break;
                case 21:
                    watermarkText = new StringBuilder(s).append("%lat%").toString();
                    break;
                case 22:
                    watermarkText = new StringBuilder(s).append("%lat-dms%").toString();
                    break;
                case 23:
                    watermarkText = new StringBuilder(s).append("%lon%").toString();
                    break;
                case 24:
                    watermarkText = new StringBuilder(s).append("%lon-dms%").toString();
                    break;
                case 25:
                    watermarkText = new StringBuilder(s).append("%camera%").toString();
                    break;
                case 26:
                    watermarkText = new StringBuilder(s).append("%fnumber%").toString();
                    break;
                case 27:
                    watermarkText = new StringBuilder(s).append("%exptime%").toString();
                    break;
                case 28:
                    watermarkText = new StringBuilder(s).append("%iso%").toString();
                    break;
                case 29:
                    watermarkText = new StringBuilder(s).append("%foclen%").toString();
                    break;
                case 30:
                    watermarkText = new StringBuilder(s).append("%shutter%").toString();
                    break;
                case 31:
                    watermarkText = new StringBuilder(s).append("%aperture%").toString();
                    break;
            }
            // Besides the direct redraw, setText also fires the text watcher attached in onCreate.
            textEdit.setText(watermarkText);
            redrawPreview();
        } else if (item.getGroupId() == 1) {
            // The item id is the recent slot index assigned in onCreateContextMenu.
            textEdit.setText(recentTexts[item.getItemId()]);
            s = recentTextSettings[item.getItemId()];
            if (s != null && s.length() > 0){
                // Settings are semicolon-separated in a fixed order: transparency, size, rotation,
                // alignment, margin, x, y, text color, font, shadow on, radius, offset x, offset
                // y, shadow color, stroke on, width and stroke color. A shorter string sets only
                // the leading fields, and a bad value stops parsing there, keeping the fields
                // already set.
                String[] elems = s.split(";");
                try {
                    if (elems.length > 0) transparency = Integer.valueOf(elems[0]);
                    if (elems.length > 1) relativeSize = Integer.valueOf(elems[1]);
                    if (elems.length > 2) rotation = Integer.valueOf(elems[2]);
                    if (elems.length > 3) alignment = Integer.valueOf(elems[3]);
                    // Commas become dots so decimals written with a comma still parse; for
                    // example, 3,5 reads as 3.5.
                    if (elems.length > 4) margin = Float.parseFloat(elems[4].replace(',','.'));
                    if (elems.length > 5) xPos = Float.parseFloat(elems[5].replace(',','.'));
                    if (elems.length > 6) yPos = Float.parseFloat(elems[6].replace(',','.'));
                    if (elems.length > 7) textColor = Integer.valueOf(elems[7]);
                    if (elems.length > 8) fontIndex = Integer.valueOf(elems[8]);
                    if (elems.length > 9) shadowEnabled = Boolean.valueOf(elems[9]);
                    if (elems.length > 10) shadowRadius = Float.parseFloat(elems[10].replace(',','.'));
                    if (elems.length > 11) shadowOffsetX = Float.parseFloat(elems[11].replace(',','.'));
                    if (elems.length > 12) shadowOffsetY = Float.parseFloat(elems[12].replace(',','.'));
                    if (elems.length > 13) shadowColor = Integer.valueOf(elems[13]);
                    if (elems.length > 14) strokeEnabled = Boolean.valueOf(elems[14]);
                    if (elems.length > 15) strokeWidth = Float.parseFloat(elems[15].replace(',','.'));
                    if (elems.length > 16) strokeColor = Integer.valueOf(elems[16]);
                }
                catch(Exception ex){}
            }

            // Every view is refreshed from the restored fields so the spinner, swatches and the
            // stroke and shadow controls match them.
            fontSpinner.setSelection(fontIndex);
            redrawPreview();
            updateFontColorView();
            updateStrokeView();
            updateStrokeColorView();
            updateShadowView();
            updateShadowColorView();
        } else if (item.getGroupId() == 2) {
            s = this.textEdit.getText().toString();
            switch (item.getItemId()) {
                case 0:
                    s = new StringBuilder(s).append(getString(R.string.tab_text_copyright_contextmenu_0)).toString();
                    break;
                case 1:
                    s = new StringBuilder(s).append(getString(R.string.tab_text_copyright_contextmenu_1)).toString();
                    break;
                case 2:
                    s = new StringBuilder(s).append(getString(R.string.tab_text_copyright_contextmenu_2)).toString();
                    break;
                case 3:
                    s = new StringBuilder(s).append(getString(R.string.tab_text_copyright_contextmenu_3)).toString();
                    break;
                case 4:
                    s = new StringBuilder(s).append(getString(R.string.tab_text_copyright_contextmenu_4)).toString();
                    break;
                case 5:
                    s = new StringBuilder(s).append(getString(R.string.tab_text_copyright_contextmenu_5)).toString();
                    break;
                case 6:
                    s = new StringBuilder(s).append(getString(R.string.tab_text_copyright_contextmenu_6)).toString();
                    break;
                case 7:
                    s = new StringBuilder(s).append(getString(R.string.tab_text_copyright_contextmenu_7)).toString();
                    break;
                case 8:
                    s = new StringBuilder(s).append(getString(R.string.tab_text_copyright_contextmenu_8)).toString();
                    break;
                case 9:
                    s = new StringBuilder(s).append(getString(R.string.tab_text_copyright_contextmenu_9)).toString();
                    break;
            }
            textEdit.setText(s);
            redrawPreview();
        }
        return true;
    }

    /**
     * Steps are ordered: the recent-text defaults come before loadPreferences, which falls back on
     * them. The layout and textEdit come before reloadFontList, which may call savePreferences.
     */
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Make content container fullscreen by hiding the title and the status bar
        Window window = getWindow();
        // requestWindowFeature only takes effect before setContentView, which comes later in this
        // method.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Initialize default recent texts
        defaultRecentTexts[0] = getString(R.string.recent_text_default_0);
        defaultRecentTexts[1] = getString(R.string.recent_text_default_1);
        defaultRecentTexts[2] = getString(R.string.recent_text_default_2);
        defaultRecentTexts[3] = getString(R.string.recent_text_default_3);
        defaultRecentTexts[4] = getString(R.string.recent_text_default_4);
        defaultRecentTexts[5] = getString(R.string.recent_text_default_5);
        defaultRecentTexts[6] = getString(R.string.recent_text_default_6);
        defaultRecentTexts[7] = getString(R.string.recent_text_default_7);
        defaultRecentTexts[8] = getString(R.string.recent_text_default_8);
        defaultRecentTexts[9] = getString(R.string.recent_text_default_9);
        defaultRecentTextSettings[0] = getString(R.string.recent_text_settings_default_0);
        defaultRecentTextSettings[1] = getString(R.string.recent_text_settings_default_1);
        defaultRecentTextSettings[2] = getString(R.string.recent_text_settings_default_2);
        defaultRecentTextSettings[3] = getString(R.string.recent_text_settings_default_3);
        defaultRecentTextSettings[4] = getString(R.string.recent_text_settings_default_4);
        defaultRecentTextSettings[5] = getString(R.string.recent_text_settings_default_5);
        defaultRecentTextSettings[6] = getString(R.string.recent_text_settings_default_6);
        defaultRecentTextSettings[7] = getString(R.string.recent_text_settings_default_7);
        defaultRecentTextSettings[8] = getString(R.string.recent_text_settings_default_8);
        defaultRecentTextSettings[9] = getString(R.string.recent_text_settings_default_9);

        // Load saved preferences
        loadPreferences();

        // Load content view
        setContentView(R.layout.tab_text);

        // Capture our buttons from layout
        textModeRadio = (RadioButton)findViewById(R.id.tab_general_rb_text);
        // Every view below is looked up after setContentView, which the lookups require.
        imageModeRadio = (RadioButton)findViewById(R.id.tab_general_rb_image);
        previewView = (ImageView)findViewById(R.id.tab_text_iv_preview);
        textEdit = (EditText)findViewById(R.id.tab_text_et_text);
        placeholderButton = (Button)findViewById(R.id.tab_text_btn_placeholder);
        recentTextsButton = (Button)findViewById(R.id.tab_text_btn_recent_texts);
        copyrightButton = (Button)findViewById(R.id.tab_text_btn_copyright);
        importFontsButton = (Button)findViewById(R.id.tab_text_btn_import_fonts);
        fontColorCaption = (TextView)findViewById(R.id.tab_text_tv_fontcolor_caption);
        fontColorBox = (TextView)findViewById(R.id.tab_text_tv_fontcolor_box);
        shadowCheckBox = (CheckBox)findViewById(R.id.tab_text_cb_shadow);
        shadowRadiusEdit = (EditText)findViewById(R.id.tab_text_et_shadowradius);
        shadowOffsetXEdit = (EditText)findViewById(R.id.tab_text_et_shadowoffsetx);
        shadowOffsetYEdit = (EditText)findViewById(R.id.tab_text_et_shadowoffsety);
        shadowColorCaption = (TextView)findViewById(R.id.tab_text_tv_shadowcolor_caption);
        shadowColorBox = (TextView)findViewById(R.id.tab_text_tv_shadowcolor_box);
        shadowRadiusPlus = (ImageButton)findViewById(R.id.tab_text_ib_shadowradius_plus);
        shadowRadiusMinus = (ImageButton)findViewById(R.id.tab_text_ib_shadowradius_minus);
        shadowOffsetXPlus = (ImageButton)findViewById(R.id.tab_text_ib_shadowoffsetx_plus);
        shadowOffsetXMinus = (ImageButton)findViewById(R.id.tab_text_ib_shadowoffsetx_minus);
        shadowOffsetYPlus = (ImageButton)findViewById(R.id.tab_text_ib_shadowoffsety_plus);
        shadowOffsetYMinus = (ImageButton)findViewById(R.id.tab_text_ib_shadowoffsety_minus);
        shadowLayout = (LinearLayout)findViewById(R.id.tab_text_layout_shadow);
        strokeLayout = (LinearLayout)findViewById(R.id.tab_text_layout_stroke);
        strokeCheckBox = (CheckBox)findViewById(R.id.tab_text_cb_stroke);
        strokeColorCaption = (TextView)findViewById(R.id.tab_text_tv_strokecolor_caption);
        strokeColorBox = (TextView)findViewById(R.id.tab_text_tv_strokecolor_box);
        strokeWidthEdit = (EditText)findViewById(R.id.tab_text_et_strokewidth);
        strokeWidthPlus = (ImageButton)findViewById(R.id.tab_text_ib_strokewidth_plus);
        strokeWidthMinus = (ImageButton)findViewById(R.id.tab_text_ib_strokewidth_minus);
        fontSpinner = (Spinner)findViewById(R.id.tab_text_spn_font);

        // Initialize adapter for the spinner
        fontAdapter = new FontSpinnerAdapter(this, this);
        fontAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fontSpinner.setAdapter(fontAdapter);
        textEdit.setText(watermarkText); // savePreferences, run when a font is dropped, reads it
        reloadFontList();
        // A saved index that now points at an empty slot, such as a user font that failed to load,
        // falls back to the first font.
        if (fontTypefaces[fontIndex] == null)
            fontIndex = 0;
        fontSpinner.setSelection(fontIndex);

        // Accept
        ImageButton acceptButton = (ImageButton) findViewById(R.id.ib_accept);
        // Click code 8 is the accept button.
        acceptButton.setOnClickListener(new OptionsTextClickListener(OptionsText.this, 8));

        // Enable watermark font drop down selection
        fontSpinner.setOnItemSelectedListener(new SpinnerItemSelectedListener(OptionsText.this, 1));

        // Initialize watermark text preview
        previewWidth = 480;
        previewHeight = 72;
        // The preview bitmap is a fixed 480x72, and adjustViewBounds keeps that aspect ratio when
        // the ImageView scales it.
        previewView.setAdjustViewBounds(true);
        try{
            // If the bitmap or canvas cannot be created, previewCanvas stays null and
            // redrawPreview returns at once.
            previewBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
            previewCanvas = new Canvas(previewBitmap);
            previewView.setImageBitmap(previewBitmap);
        } catch(Exception ex){}

        // Display loaded preferences
        textEdit.setText(watermarkText);
        // The text is set before the watcher is attached, so this initial value does not fire it.
        textEdit.addTextChangedListener(new FieldTextWatcher(OptionsText.this, 2));

        // Radio buttons
        textModeRadio.setOnClickListener(new OptionsTextClickListener(OptionsText.this, 20));
        imageModeRadio.setOnClickListener(new OptionsTextClickListener(OptionsText.this, 21));

        // Placeholder button
        placeholderButton.setOnClickListener(new OptionsTextClickListener(OptionsText.this, 22));

        // Recent texts button
        recentTextsButton.setOnClickListener(new OptionsTextClickListener(OptionsText.this, 23));

        // Copyright button
        copyrightButton.setOnClickListener(new OptionsTextClickListener(OptionsText.this, 24));

        // Import fonts button
        importFontsButton.setOnClickListener(new OptionsTextClickListener(OptionsText.this, 25));

        // Setup context menus
        registerForContextMenu(placeholderButton);
        // The buttons are registered for context menus, but long clicks are switched off, so a
        // long press does not open the menus.
        registerForContextMenu(recentTextsButton);
        registerForContextMenu(copyrightButton);
        registerForContextMenu(importFontsButton);
        placeholderButton.setLongClickable(false);
        recentTextsButton.setLongClickable(false);
        copyrightButton.setLongClickable(false);
        importFontsButton.setLongClickable(false);

        // Initialize colors
        updateStrokeColorView();
        updateFontColorView();

        // Initialize stroke
        updateStrokeView();
        // The width watcher uses code 0, the shadow watcher is attached only to the Y offset field
        // with code 1, and the text field uses code 2.
        strokeWidthEdit.addTextChangedListener(new FieldTextWatcher(OptionsText.this, 0));

        // Initialize shadow
        updateShadowView();
        shadowOffsetYEdit.addTextChangedListener(new FieldTextWatcher(OptionsText.this, 1));
        updateShadowColorView();

        // Register for events
        fontColorBox.setOnClickListener(new OptionsTextClickListener(OptionsText.this, 0));
        strokeColorBox.setOnClickListener(new OptionsTextClickListener(OptionsText.this, 1));
        strokeCheckBox.setOnClickListener(new OptionsTextClickListener(OptionsText.this, 2));
        shadowCheckBox.setOnClickListener(new OptionsTextClickListener(OptionsText.this, 3));
        strokeWidthPlus.setOnClickListener(new OptionsTextClickListener(OptionsText.this, 4));
        strokeWidthMinus.setOnClickListener(new OptionsTextClickListener(OptionsText.this, 5));
        shadowRadiusPlus.setOnClickListener(new OptionsTextClickListener(OptionsText.this, 6));
        shadowRadiusMinus.setOnClickListener(new OptionsTextClickListener(OptionsText.this, 7));
        shadowOffsetXPlus.setOnClickListener(new OptionsTextClickListener(OptionsText.this, 9));
        shadowOffsetXMinus.setOnClickListener(new OptionsTextClickListener(OptionsText.this, 10));
        shadowOffsetYPlus.setOnClickListener(new OptionsTextClickListener(OptionsText.this, 11));
        shadowOffsetYMinus.setOnClickListener(new OptionsTextClickListener(OptionsText.this, 12));
        shadowColorBox.setOnClickListener(new OptionsTextClickListener(OptionsText.this, 13));
    }

    protected void onPause() {
        super.onPause();
        // Saves every time the screen leaves the foreground, including when it finishes.
        savePreferences();
    }

    protected void onResume() {
        super.onResume();
        // Fields are reloaded on every resume, including right after onCreate, and the radio for
        // the stored type is checked. A type other than 1 or 2 leaves both radios unchecked, and
        // the other views are not refreshed here.
        loadPreferences();
        textModeRadio.setChecked(watermarkType == 1);
        imageModeRadio.setChecked(watermarkType == 2);
    }
}
