/*
 * Robolectric tests that walk the options screens, history, options tabs and about screen through
 * their own listeners, and the static helpers that OptionsRulesTest imports as well. The helpers
 * open an activity fully set up, read the latest dialog, its message or a menu's entries, press
 * alert buttons, take the next started activity and copy assets into files. DocsProvider serves
 * named files from a temp folder under a content URI, so the backup and restore flows have a real
 * document to write and read. Each test changes a screen through its views, checks fields and
 * dialogs, then pauses the activity and checks the stored preferences.
 */
package com.ixnenix.addwatermark.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

/** Jobs 23-35: options screens, history, options tabs and about, through their own listeners. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsScreensTest {

    // ---- helpers shared with OptionsRulesTest ----

    static SharedPreferences prefs() {
        // The app's default shared preferences, the store the screens load from and save to.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static <T extends Activity> ActivityController<T> open(Class<T> type) {
        // setup runs the activity through create, start, resume and becoming visible, so views,
        // listeners and loaded settings are all in place.
        return Robolectric.buildActivity(type).setup();
    }

    static Dialog dialog() {
        // The latest shown dialog, so a caller must read it right after the click that opens it.
        return ShadowDialog.getLatestDialog();
    }

    static String message(Dialog dialog) {
        // Reads the standard message view of an alert dialog; the cast in text fails if the view
        // is not a TextView.
        return text(dialog.findViewById(android.R.id.message));
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the latest alert, framework or AppCompat. */
    static void press(int which) {
        // The latest dialog may be a framework or an AppCompat AlertDialog; both are checked
        // because they share no type that offers getButton.
        Dialog d = dialog();
        View button = d instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which);
        button.performClick();
        // Idling the main looper runs work the button posted, so its effects are visible when
        // press returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the context menu a button shows on click and picks the entry at index. */
    static CharSequence[] pick(View button, int index) {
        button.performClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        CharSequence[] items = new CharSequence[menu.getAdapter().getCount()];
        // Entries are copied out as strings before any click, so the caller still has them after
        // the menu has closed.
        for (int i = 0; i < items.length; i++) items[i] = String.valueOf(menu.getAdapter().getItem(i));
        // A negative index only lists the entries and leaves the menu open without choosing
        // anything.
        if (index >= 0) menu.clickOnItem(index);
        return items;
    }

    static Intent next(Activity activity) {
        // Takes the next started activity off the shadow's queue, so each call returns a different
        // start, or null once none are left.
        return shadowOf(activity).getNextStartedActivity();
    }

    static String nextScreen(Activity activity) {
        return next(activity).getComponent().getClassName();
    }

    static IntentForResult nextForResult(Activity activity) {
        // Like next, but returns a start made for a result, whose intent receiveResult then takes
        // to deliver the result.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    static File copyAsset(String asset, File target) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(asset);
             FileOutputStream out = new FileOutputStream(target)) {
            // Streams the bundled asset into the target file so it can be picked as a file URI.
            in.transferTo(out);
        }
        return target;
    }

    static Bitmap shown(ImageView view) {
        // Fails with ClassCastException unless the view shows a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** Documents by name, as a document provider gives them: a display name and a file. */
    public static class DocsProvider extends ContentProvider {
        /**
         * Authority under which uri registers the provider before tests hand its URIs to the app.
         */
        static final String AUTHORITY = "com.ixnenix.addwatermark.free.test.docs";
        /**
         * One shared folder; the document named in a URI is the file of that name here.
         */
        static final File DIR = new File(System.getProperty("java.io.tmpdir"), "aw-docs");

        static Uri uri(String name) {
            // Registers the provider every time a URI is made, so a test only needs uri to make
            // the document reachable; mkdirs creates the folder on first use.
            Robolectric.setupContentProvider(DocsProvider.class, AUTHORITY);
            DIR.mkdirs();
            return Uri.parse("content://" + AUTHORITY + "/" + name);
        }

        static File file(Uri uri) {
            return new File(DIR, uri.getLastPathSegment());
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Reports the last path segment as the display name, so the app sees the same name the
            // test wrote the file under.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The file need not exist for a write-mode open, since parseMode includes creation for
            // such modes.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public String getType(Uri uri) { return "application/octet-stream"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    // ---- jobs ----

    /** Job 23: typing redraws the preview; a placeholder from the context menu is appended. */
    @Test
    public void textIsEditedWithLivePreviewAndPlaceholders() {
        ActivityController<OptionsText> controller = open(OptionsText.class);
        OptionsText text = controller.get();
        // The preview bitmap is fetched once and read again after typing, so the test expects the
        // redraw to paint into that same bitmap.
        Bitmap preview = shown((ImageView) text.findViewById(R.id.tab_text_iv_preview));
        int before = preview.getPixel(240, 40);
        text.textEdit.setText("MMMMMMMMMMMMMMMMMM");
        assertEquals("MMMMMMMMMMMMMMMMMM", text.watermarkText);
        assertNotEquals(before, preview.getPixel(240, 40));

        text.textEdit.setText("Photo");
        // Entry 9 of the 32 placeholders is appended after a space, giving "Photo %time%".
        CharSequence[] tokens = pick(text.placeholderButton, 9);
        assertEquals(32, tokens.length);
        assertEquals("Photo %time%", text.textEdit.getText().toString());
        controller.pause();
        assertEquals("Photo %time%", prefs().getString("WatermarkText", null));
    }

    /** Job 24: a recent text brings its settings; a copyright preset is appended. */
    @Test
    public void recentTextsBringTheirSettingsAndCopyrightPresetsAreAppended() {
        ActivityController<OptionsText> controller = open(OptionsText.class);
        OptionsText text = controller.get();
        // Recent entry 2 brings not only its text but also colour, font, shadow and, once paused,
        // transparency, rotation and outline colour.
        CharSequence[] recent = pick(text.recentTextsButton, 2);
        assertEquals(10, recent.length); // the ten defaults, no empty slots
        assertEquals("Protected", text.textEdit.getText().toString());
        assertEquals(0xFFFF0000, text.textColor);
        assertEquals(13, text.fontIndex);
        assertFalse(text.shadowEnabled);
        assertEquals("#FF0000", text(text.findViewById(R.id.tab_text_tv_fontcolor_caption)));

        pick(text.copyrightButton, 4);
        assertEquals("Protected© Copyright", text.textEdit.getText().toString());
        controller.pause();
        assertEquals(40, prefs().getInt("WatermarkTransparency", 0));
        assertEquals(-30, prefs().getInt("WatermarkRotation", 0));
        // -1 is 0xFFFFFFFF read as a signed int, opaque white.
        assertEquals(-1, prefs().getInt("WatermarkStrokeColor", 0));
    }

    /** Job 25: a picked TTF is copied in and listed after the 73 built-in fonts, then deleted. */
    @Test
    public void importedFontIsListedSelectedAndDeleted() throws Exception {
        OptionsText text = open(OptionsText.class).get();
        // The file name MyFont.ttf carries through to the copy in custom_fonts, the stored URI and
        // the list label.
        File picked = copyAsset("fonts/arimo.ttf", new File(text.getCacheDir(), "MyFont.ttf"));
        text.findViewById(R.id.tab_text_btn_import_fonts).performClick();
        IntentForResult picker = nextForResult(text);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(text).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        assertEquals("1 font(s) imported. Free font slots left: 0.", message(dialog()));
        File copy = new File(text.getFilesDir(), "custom_fonts/MyFont.ttf");
        assertTrue(copy.exists());
        assertEquals(Uri.fromFile(copy).toString(), prefs().getString("UserFontUris[0]", ""));
        // Index 73 is the first entry after the 73 built-in fonts; the label puts the slot number
        // in brackets.
        assertEquals("[1] MyFont.ttf", text.fontAdapter.getItem(73));
        text.fontSpinner.setSelection(73);
        // The spinner's selection callback is posted to the main looper, so it is idled before the
        // index is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(73, text.fontIndex);

        // With a font imported the same button asks to remove it instead of opening the picker.
        text.findViewById(R.id.tab_text_btn_import_fonts).performClick();
        assertEquals("Remove the 1 imported font(s)?", message(dialog()));
        press(Dialog.BUTTON_POSITIVE);
        assertFalse(copy.exists());
        // Removing the font deletes the copy, resets the index to 0, trims the list back to 73 and
        // stores slot 0 empty.
        assertEquals(0, text.fontIndex);
        assertEquals(73, text.fontAdapter.getCount());
        assertEquals("", prefs().getString("UserFontUris[0]", "x"));
    }

    /** Job 26: outline colour by hex code, text colour by preset, shadow colour by touch. */
    @Test
    public void coloursComeFromHexCodePresetAndColourSquare() {
        ActivityController<OptionsText> controller = open(OptionsText.class);
        OptionsText text = controller.get();
        text.findViewById(R.id.tab_text_tv_strokecolor_box).performClick();
        Dialog colours = dialog();
        colours.findViewById(R.id.dialog_color_btn_colorcode).performClick();
        Dialog code = dialog();
        ((EditText) code.findViewById(R.id.dialog_colorcode_et_code)).setText("00FF00");
        code.findViewById(R.id.ib_accept).performClick();
        // A hex code needs no "#", is shown with one, and gets full alpha once accepted: 00FF00
        // becomes 0xFF00FF00.
        assertEquals("#00FF00", text(colours.findViewById(R.id.dialog_color_btn_colorcode)));
        colours.findViewById(R.id.ib_accept).performClick();
        assertEquals(0xFF00FF00, text.strokeColor);
        assertEquals("#00FF00", text(text.findViewById(R.id.tab_text_tv_strokecolor_caption)));

        text.findViewById(R.id.tab_text_tv_fontcolor_box).performClick();
        colours = dialog();
        colours.findViewById(R.id.dialog_color_tv_color_5).performClick();
        // The tapped preset is marked with "+" while it is the picked colour.
        assertEquals("+", text(colours.findViewById(R.id.dialog_color_tv_color_5)));
        colours.findViewById(R.id.ib_accept).performClick();
        assertEquals(0xFF000000, text.textColor);

        text.findViewById(R.id.tab_text_tv_shadowcolor_box).performClick();
        colours = dialog();
        View square = colours.findViewById(R.id.dialog_color_iv_gradient);
        long now = SystemClock.uptimeMillis();
        // Both coordinates lie far outside the square, so the touch is held to the square's edge
        // instead of being dropped.
        square.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10000, -5, 0));
        colours.findViewById(R.id.ib_accept).performClick();
        assertEquals(0xFFFF0000, text.shadowColor); // black's hue 0 at full saturation and brightness
        controller.pause();
        assertEquals(0xFF00FF00, prefs().getInt("WatermarkStrokeColor", 0));
        assertEquals(0xFF000000, prefs().getInt("WatermarkColor", 0));
        assertEquals(0xFFFF0000, prefs().getInt("WatermarkShadowColor", 0));
    }

    /** Job 27: outline off and wider, shadow radius and offsets by buttons and typing. */
    @Test
    public void outlineAndShadowAreSwitchedAndSized() {
        ActivityController<OptionsText> controller = open(OptionsText.class);
        OptionsText text = controller.get();
        text.findViewById(R.id.tab_text_ib_strokewidth_plus).performClick();
        // Plus adds 1 to the width; the widened 4 is still stored after the outline is switched
        // off, as pause shows.
        assertEquals("4", text.strokeWidthEdit.getText().toString());
        text.strokeCheckBox.performClick();
        assertFalse(text.strokeEnabled);
        // Switching the outline off hides all its controls with GONE, not just disabling them.
        assertEquals(View.GONE, text.strokeLayout.getVisibility());
        text.findViewById(R.id.tab_text_ib_shadowradius_minus).performClick();
        text.findViewById(R.id.tab_text_ib_shadowoffsetx_plus).performClick();
        // Typing updates the field at once, before any pause.
        text.shadowOffsetYEdit.setText("-7");
        assertEquals(-7f, text.shadowOffsetY, 0f);
        controller.pause();
        SharedPreferences p = prefs();
        assertFalse(p.getBoolean("WatermarkStroked", true));
        assertEquals(4f, p.getFloat("WatermarkStrokeWidth", 0), 0f);
        assertEquals(4f, p.getFloat("WatermarkShadowRadius", 0), 0f);
        assertEquals(4f, p.getFloat("WatermarkShadowOffsetX", 0), 0f);
        assertEquals(-7f, p.getFloat("WatermarkShadowOffsetY", 0), 0f);
    }

    /** Job 28: the type radios store the type and switch between the text and image screens. */
    @Test
    public void typeRadiosSwitchBetweenTextAndImageScreens() {
        OptionsText text = open(OptionsText.class).get();
        text.findViewById(R.id.tab_general_rb_image).performClick();
        // Type 2 is image and type 1 is text; each radio stores the type, starts the other screen
        // and finishes the current one.
        assertEquals(2, prefs().getInt("WatermarkType", 0));
        assertEquals(OptionsImage.class.getName(), nextScreen(text));
        assertTrue(text.isFinishing());

        OptionsImage image = open(OptionsImage.class).get();
        image.findViewById(R.id.tab_general_rb_text).performClick();
        assertEquals(1, prefs().getInt("WatermarkType", 0));
        assertEquals(OptionsText.class.getName(), nextScreen(image));
        assertTrue(image.isFinishing());
    }

    /** Job 29: a sticker becomes the watermark and flips; the own file stays disabled. */
    @Test
    public void stickerBecomesTheImageWatermarkAndFlips() {
        ActivityController<OptionsImage> controller = open(OptionsImage.class);
        OptionsImage image = controller.get();
        // In the free version the own-file button is disabled, and the trial warning leads to the
        // about screen.
        assertFalse(image.findViewById(R.id.tab_image_ib_browse).isEnabled());
        image.findViewById(R.id.tab_image_trial_warning).performClick();
        assertEquals(DialogAbout.class.getName(), nextScreen(image));

        image.findViewById(R.id.tab_image_btn_predefined_watermarks).performClick();
        Dialog stickers = dialog();
        stickers.findViewById(R.id.iv_sticker_5).performClick();
        // Choosing a sticker closes the sticker dialog by itself.
        assertFalse(stickers.isShowing());
        ImageView preview = image.findViewById(R.id.tab_image_iv_image);
        Bitmap plain = shown(preview);
        assertEquals(256, plain.getWidth());
        // The caption adds the image size, here 256 by 256.
        assertTrue(text(image.findViewById(R.id.tab_image_tv_filename)).endsWith("(256x256)"));

        image.flipHorizontalCheckBox.performClick();
        Bitmap flipped = shown(preview);
        // Every 15th column of the middle row must equal its mirror column 255 - x, which proves a
        // horizontal flip.
        for (int x = 0; x < 256; x += 15)
            assertEquals(plain.getPixel(x, 128), flipped.getPixel(255 - x, 128));
        controller.pause();
        // Sticker 5 is saved as the file name "0005".
        assertEquals("0005", prefs().getString("WatermarkFileName", null));
        assertTrue(prefs().getBoolean("ImageWatermarkFlipHorizontal", false));
        assertEquals(2, prefs().getInt("WatermarkType", 0));
    }

    /** Job 30: general settings are stored with the free restrictions in place. */
    @Test
    public void generalSettingsAreStoredWithTheFreeRestrictions() {
        ActivityController<OptionsGeneral> controller = open(OptionsGeneral.class);
        OptionsGeneral general = controller.get();
        // PNG cannot be chosen, and JPEG with resizing starts selected.
        assertFalse(general.pngFormatRadio.isEnabled());
        assertTrue(general.jpegFormatRadio.isChecked());
        assertTrue(general.resizeCheck.isChecked());

        general.jpegSeekBar.setProgress(50);
        // Seek bar progress 50 shows and stores 80 percent; the bar position and the percentage
        // differ.
        assertEquals("80%", general.jpegValueText.getText());
        // Each of these clicks turns off a setting that starts on, as the stored false values and
        // option 0 show.
        general.bits24Radio.performClick();
        general.exifCheck.performClick();
        general.exifEnabledCheck.performClick();
        general.autoShareCheck.performClick();
        general.findViewById(R.id.tab_general_rb_custom_folder).performClick();
        general.renameEdit.setText("_mark");
        ((EditText) general.findViewById(R.id.tab_general_et_sharing_subject)).setText("Look");
        controller.pause();

        SharedPreferences p = prefs();
        assertEquals(80, p.getInt("TargetJpegQuality", 0));
        assertFalse(p.getBoolean("Use32BitsForBitmaps", true));
        assertFalse(p.getBoolean("UseExifRotation", true));
        assertFalse(p.getBoolean("TargetExifEnabled", true));
        assertEquals(0, p.getInt("TargetAfterSaveOption", -1));
        assertEquals(2, p.getInt("TargetFolderType", 0));
        assertEquals("_mark", p.getString("TargetNameAddition", null));
        assertEquals("Look", p.getString("ShareIntentSubject", null));
        assertTrue(p.getBoolean("TargetResized", false));
        // Resizing, 1024 px and format 1 stay stored whatever else was changed.
        assertEquals(1024, p.getInt("TargetDownsizeTo", 0));
        assertEquals(1, p.getInt("TargetFileFormat", 0));
    }

    /** Job 31: the backup button writes the settings as JSON into the created .awbp document. */
    @Test
    public void backupWritesTheSettingsToTheCreatedDocument() throws Exception {
        prefs().edit().putInt("TargetJpegQuality", 77).putString("WatermarkText", "Mine")
                .putFloat("WatermarkMargin", 4.5f).commit();
        OptionsGeneral general = open(OptionsGeneral.class).get();
        general.findViewById(R.id.tab_general_btn_backup).performClick();
        IntentForResult create = nextForResult(general);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        String name = create.intent.getStringExtra(Intent.EXTRA_TITLE);
        // The suggested name is AW_Settings_ followed by 14 digits and .awbp.
        assertTrue(name, name.matches("AW_Settings_\\d{14}\\.awbp"));

        // The result points at a DocsProvider document, so the JSON the app writes can be read
        // back from its file.
        Uri document = DocsProvider.uri(name);
        shadowOf(general).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(document));
        JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(DocsProvider.file(document).toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals(77, json.get("TargetJpegQuality").getAsInt());
        assertEquals("Mine", json.get("WatermarkText").getAsString());
        assertEquals(4.5f, json.get("WatermarkMargin").getAsFloat(), 0f);
        // The recent texts are written as a 20-entry array that includes the defaults, such as
        // "Company logo" at index 1.
        assertEquals(20, json.getAsJsonArray("WatermarkTextRecent").size());
        assertEquals("Company logo", json.getAsJsonArray("WatermarkTextRecent").get(1).getAsString());
        assertEquals("The settings were saved to " + name + ".", message(dialog()));
    }

    /** Job 32: restore, behind its disabled button, writes a backup back after confirmation. */
    @Test
    public void restoreWritesABackupBackAfterConfirmation() throws Exception {
        Uri backup = DocsProvider.uri("AW_Settings_20240101120000.awbp");
        // The backup asks for PNG and no resize, which the free version must refuse, besides plain
        // values it may take.
        Files.write(DocsProvider.file(backup).toPath(), ("{\"ApplicationBuild\":3,\"TargetJpegQuality\":60,"
                + "\"TargetFileFormat\":2,\"TargetResized\":false,\"WatermarkMargin\":7.5,\"WatermarkText\":\"Restored\","
                + "\"WatermarkTextRecent\":[\"Restored\",\"\",\"\"]}").getBytes(StandardCharsets.UTF_8));
        ActivityController<OptionsGeneral> controller = open(OptionsGeneral.class);
        OptionsGeneral general = controller.get();
        View restore = general.findViewById(R.id.tab_general_btn_restore);
        assertFalse(restore.isEnabled());
        // The click listener is fetched and called directly, so the test does not depend on how a
        // disabled view treats clicks.
        shadowOf(restore).getOnClickListener().onClick(restore);
        IntentForResult picker = nextForResult(general);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(general).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(backup));
        assertEquals("Replace all current settings with the ones from the backup?", message(dialog()));
        // Only confirming applies the backup; the screen fields and preferences update at once.
        press(Dialog.BUTTON_POSITIVE);

        assertEquals(60, general.jpegQuality);
        assertEquals("60%", general.jpegValueText.getText());
        assertEquals(1, general.targetFormat); // the free version keeps JPEG and 1024 px
        assertTrue(general.resizeEnabled);
        assertEquals(7.5f, prefs().getFloat("WatermarkMargin", 0), 0f);
        assertEquals("Restored", prefs().getString("WatermarkText", null));
        controller.pause();
        // The refused format and resize values are still kept after the screen saves on pause.
        assertEquals(1, prefs().getInt("TargetFileFormat", 0));
        assertTrue(prefs().getBoolean("TargetResized", false));

        OptionsText text = open(OptionsText.class).get();
        assertEquals("Restored", text.textEdit.getText().toString());
        // Index -1 lists the recent texts without choosing one.
        CharSequence[] recent = pick(text.recentTextsButton, -1);
        assertEquals("Restored", recent[0]);
        assertEquals("© Copyright", recent[1]); // the emptied slots are not offered
    }

    /** Job 33: history rows, view, re-edit and share from the menu, delete, clear. */
    @Test
    public void historyListsViewsReeditsSharesDeletesAndClears() throws Exception {
        File saved = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo_wm.jpg");
        Files.write(saved.toPath(), new byte[] {1});
        Uri uri = Uri.fromFile(saved);
        // an empty slot as read back from storage: another instance than the literal ""
        prefs().edit().putString("HistoryFileName0", "photo_wm.jpg").putString("HistoryFileUris[0]", uri.toString())
                .putString("HistoryFileName1", new String("")).commit();
        ActivityController<OptionsHistory> controller = open(OptionsHistory.class);
        OptionsHistory history = controller.get();
        ListView list = history.historyList;
        // The list always has 50 rows, filled or not; each label is the 1-based position, a dot
        // and the name or "[empty]".
        assertEquals(50, list.getAdapter().getCount());
        assertEquals("1. photo_wm.jpg", rowText(list, 0));
        assertEquals("2. [empty]", rowText(list, 1));

        // Nothing has opened an alert before this in the test, so the null proves the empty row
        // opened no menu.
        shadowOf(list).performItemClick(1); // an empty row opens no menu
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(list).performItemClick(0);
        // Menu entries 0, 1 and 2 view, re-edit and share the image; each is checked through the
        // intent it starts.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent view = next(history);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData());
        shadowOf(list).performItemClick(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent edit = next(history);
        assertEquals(AddWatermarkMain.class.getName(), edit.getComponent().getClassName()); // job 5
        // Re-editing starts the main screen with the saved image as the stream extra and the
        // ReopenFromHistory extra set to 22.
        assertEquals(22, edit.getIntExtra("ReopenFromHistory", 0));
        assertEquals(uri, edit.getParcelableExtra(Intent.EXTRA_STREAM));
        shadowOf(list).performItemClick(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Sharing starts a chooser, which wraps the real SEND intent as its EXTRA_INTENT.
        Intent share = next(history).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));

        // The delete acts on row 0, the row last clicked, and asks first; confirming removes the
        // file and empties the row.
        history.onContextItemSelected(new RoboMenuItem(3));
        assertEquals("Do you really want to delete this image?", message(dialog()));
        press(Dialog.BUTTON_POSITIVE);
        assertFalse(saved.exists());
        assertEquals("1. [empty]", rowText(list, 0));

        // The field is set directly so that clearing has a second entry to empty, which the stored
        // name4 then shows.
        history.historyFileNames[4] = "other.jpg";
        history.onOptionsItemSelected(new RoboMenuItem(R.id.menu_clear_history));
        assertEquals("5. [empty]", rowText(list, 4));
        controller.pause();
        assertEquals("", prefs().getString("HistoryFileName4", null));
        assertEquals("", prefs().getString("HistoryFileUris[0]", null));
    }

    static String rowText(ListView list, int index) {
        // Builds a fresh row view with no view to reuse, so it shows the adapter's current data.
        return text(list.getAdapter().getView(index, null, list).findViewById(R.id.history_filename));
    }

    /** Job 34: the main menu opens the options tabs, general or history first. */
    @Test
    public void mainMenuOpensTheOptionsTabs() {
        AddWatermarkMain main = open(AddWatermarkMain.class).get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_history));
        Intent intent = next(main);
        // Both menu entries open the Options tabs, and the intent decides the first tab: history
        // from the history entry, general from the options entry.
        assertEquals(Options.class.getName(), intent.getComponent().getClassName());
        Options options = Robolectric.buildActivity(Options.class, intent).setup().get();
        ShadowTabHost tabs = shadowOf(options.getTabHost());
        assertEquals("history", tabs.getCurrentTabSpec().getTag());
        String[] order = {"general", "text", "image", "history"};
        Class<?>[] screens = {OptionsGeneral.class, OptionsText.class, OptionsImage.class, OptionsHistory.class};
        for (int i = 0; i < 4; i++) {
            // Each tab's content is an intent naming its screen, checked tag by tag in this order.
            Intent content = shadowOf(tabs.getSpecByTag(order[i])).getContentAsIntent();
            assertEquals(screens[i].getName(), content.getComponent().getClassName());
        }
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_options));
        options = Robolectric.buildActivity(Options.class, next(main)).setup().get();
        assertEquals("general", shadowOf(options.getTabHost()).getCurrentTabSpec().getTag());
    }

    /** Job 35: about shows its text and device info; bug report, upgrade and OK. */
    @Test
    public void aboutShowsTextAndDeviceInfoAndItsThreeButtonsWork() {
        OptionsGeneral general = open(OptionsGeneral.class).get();
        general.findViewById(R.id.tab_general_ib_about).performClick();
        Intent intent = next(general);
        assertEquals(DialogAbout.class.getName(), intent.getComponent().getClassName());
        DialogAbout about = Robolectric.buildActivity(DialogAbout.class, intent).setup().get();
        assertTrue(text(about.findViewById(R.id.dialog_about_tv_1)).startsWith("Add Watermark Free puts a text"));
        String info = text(about.findViewById(R.id.dialog_about_tv_device_info_text));
        // The device info must name API 35, contain "@32bit" and end with a storage line.
        assertTrue(info, info.contains(", API 35, ") && info.contains("@32bit") && info.contains("\nStorage: "));

        about.findViewById(R.id.dialog_about_btn_bug_report).performClick();
        // The bug report starts a chooser wrapping a mail intent that carries the device info as
        // its text.
        Intent mail = next(about).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(info, mail.getStringExtra(Intent.EXTRA_TEXT));
        about.findViewById(R.id.dialog_about_btn_upgrade).performClick();
        assertEquals("market://details?id=com.ixnenix.addwatermark", next(about).getDataString());
        about.findViewById(R.id.dialog_about_btn_ok).performClick();
        // OK finishes the about screen rather than only closing a dialog.
        assertTrue(about.isFinishing());
    }
}
