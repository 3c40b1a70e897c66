/*
 * Robolectric tests that drive the options screens through their own views and listeners to check
 * input that must be refused, the free limits and saved settings that can no longer be used. Each
 * test seeds the default preferences before open, because the screens show seeded values as soon
 * as setup has finished. Helpers come from OptionsScreensTest: open builds and sets up an
 * activity, dialog returns the most recently shown dialog, pick opens a button's menu, and prefs
 * reads the stored settings. A test asserts on stored values only after controller.pause, because
 * the values must be saved before prefs can show them.
 */
package com.ixnenix.addwatermark.free;

import static com.ixnenix.addwatermark.free.OptionsScreensTest.copyAsset;
import static com.ixnenix.addwatermark.free.OptionsScreensTest.dialog;
import static com.ixnenix.addwatermark.free.OptionsScreensTest.message;
import static com.ixnenix.addwatermark.free.OptionsScreensTest.nextForResult;
import static com.ixnenix.addwatermark.free.OptionsScreensTest.open;
import static com.ixnenix.addwatermark.free.OptionsScreensTest.pick;
import static com.ixnenix.addwatermark.free.OptionsScreensTest.prefs;
import static com.ixnenix.addwatermark.free.OptionsScreensTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;

import com.ixnenix.addwatermark.free.OptionsScreensTest.DocsProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * The rules, limits and error paths the options screens rest on: rejected input, the free
 * version's limits and settings that can no longer be used.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsRulesTest {

    /**
     * The outline colour starts at grey 0xFF888888, and neither a code with non-hex letters nor an
     * empty code may replace it.
     */
    @Test
    public void hexCodeThatDoesNotParseOrIsEmptyKeepsTheColour() {
        OptionsText text = open(OptionsText.class).get();
        text.findViewById(R.id.tab_text_tv_strokecolor_box).performClick();
        // Held as colours because after the code dialog opens, dialog() returns that newer dialog
        // instead.
        Dialog colours = dialog();
        for (String code : new String[] {"GG0000", ""}) {
            colours.findViewById(R.id.dialog_color_btn_colorcode).performClick();
            ((EditText) dialog().findViewById(R.id.dialog_colorcode_et_code)).setText(code);
            dialog().findViewById(R.id.ib_accept).performClick();
            // Passing the code as the message makes a failure show which of the two inputs changed
            // the colour.
            assertEquals(code, 0xFF888888, text.pickedColor);
        }
        // Accepting the colour dialog commits whatever is picked; the picked colour is still grey,
        // so both the field and the caption keep it.
        colours.findViewById(R.id.ib_accept).performClick();
        assertEquals(0xFF888888, text.strokeColor);
        assertEquals("#888888", text(text.findViewById(R.id.tab_text_tv_strokecolor_caption)));
    }

    @Test
    public void fontImportTakesOnlyFontFilesAndOneFontInTheFreeVersion() throws Exception {
        prefs().edit().putString("UserFontUris[0]", new String("")).commit(); // an empty slot as read back from storage
        // The seeded empty slot must not count as an imported font: the list starts empty, and the
        // import below still has one free slot.
        OptionsText text = open(OptionsText.class).get();
        File notes = new File(text.getCacheDir(), "notes.txt");
        // Three bytes that are no font at all, so the import has to reject the file by its
        // content.
        Files.write(notes.toPath(), new byte[] {1, 2, 3});
        File first = copyAsset("fonts/arimo.ttf", new File(text.getCacheDir(), "first.ttf"));
        File second = copyAsset("fonts/alegreya.otf", new File(text.getCacheDir(), "second.otf"));

        text.findViewById(R.id.tab_text_btn_import_fonts).performClick();
        IntentForResult picker = nextForResult(text);
        shadowOf(text).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        assertEquals("No font was imported.", message(dialog()));
        assertEquals(0, text.userFontUris.size());

        text.findViewById(R.id.tab_text_btn_import_fonts).performClick();
        picker = nextForResult(text);
        // Two fonts come back as ClipData, the multi-select form of a picker result; only the
        // first fits the single free slot, so the message reports 1 imported and 0 left.
        ClipData both = ClipData.newRawUri("fonts", Uri.fromFile(first));
        both.addItem(new ClipData.Item(Uri.fromFile(second)));
        Intent result = new Intent();
        result.setClipData(both);
        shadowOf(text).receiveResult(picker.intent, Activity.RESULT_OK, result);
        assertEquals("1 font(s) imported. Free font slots left: 0.", message(dialog()));
        assertEquals(1, text.userFontUris.size());
        // 74 entries: the 73 built-in fonts plus the one imported font.
        assertEquals(74, text.fontAdapter.getCount());

        // With a font imported the button asks to delete it; the picker is reached only directly.
        text.fontsPickerLauncher.launch(new Intent(Intent.ACTION_OPEN_DOCUMENT));
        // The result goes straight to the launcher, because with a font present the import button
        // asks to remove it instead of opening the picker.
        picker = nextForResult(text);
        shadowOf(text).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(second)));
        assertEquals("The free version can import 1 font only.", message(dialog()));
        assertEquals(1, text.userFontUris.size());
        // The "x" default shows that slot 1 holds an empty string, not a missing key, after the
        // refused third font.
        assertEquals("", prefs().getString("UserFontUris[1]", "x"));
    }

    @Test
    public void savedFontThatCannotBeOpenedIsDroppedAndTheTextIsKept() {
        // Index 73 is the first slot after the 73 built-in fonts, that is the saved font, whose
        // file does not exist.
        prefs().edit().putString("UserFontUris[0]", "file:///gone/lost.ttf").putInt("WatermarkFont", 73)
                .putString("WatermarkText", "My text").commit();
        OptionsText text = open(OptionsText.class).get();
        // The font that failed to open is dropped: there are no user fonts, the index falls back
        // to 0, the list has only the built-ins, and slot 0 is stored empty, while the watermark
        // text is still loaded and saved.
        assertEquals(0, text.userFontUris.size());
        assertEquals(0, text.fontIndex);
        assertEquals(73, text.fontAdapter.getCount());
        assertEquals("", prefs().getString("UserFontUris[0]", "x"));
        assertEquals("My text", text.textEdit.getText().toString());
        assertEquals("My text", prefs().getString("WatermarkText", null));
    }

    @Test
    public void typedOutlineAndShadowValuesAreClampedAndNonNumbersIgnored() {
        ActivityController<OptionsText> controller = open(OptionsText.class);
        OptionsText text = controller.get();
        // Typing 80 is cut to the upper limit 50; plus at the limit leaves 50, and after the
        // non-number "abc" the width is still 50, so minus yields 49.
        text.strokeWidthEdit.setText("80");
        assertEquals(50f, text.strokeWidth, 0f);
        text.findViewById(R.id.tab_text_ib_strokewidth_plus).performClick();
        assertEquals("50", text.strokeWidthEdit.getText().toString());
        text.strokeWidthEdit.setText("abc");
        assertEquals(50f, text.strokeWidth, 0f);
        text.findViewById(R.id.tab_text_ib_strokewidth_minus).performClick();
        assertEquals("49", text.strokeWidthEdit.getText().toString());
        // The offset range is symmetric: -99 becomes -50, and 75 on the X offset is stored as 50.
        text.shadowOffsetYEdit.setText("-99");
        assertEquals(-50f, text.shadowOffsetY, 0f);
        // A radius of 0 is stored as 1, the lowest radius the screen keeps.
        text.shadowRadiusEdit.setText("0");
        text.shadowOffsetXEdit.setText("75");
        controller.pause();
        SharedPreferences p = prefs();
        assertEquals(49f, p.getFloat("WatermarkStrokeWidth", 0), 0f);
        assertEquals(1f, p.getFloat("WatermarkShadowRadius", 0), 0f);
        assertEquals(50f, p.getFloat("WatermarkShadowOffsetX", 0), 0f);
        assertEquals(-50f, p.getFloat("WatermarkShadowOffsetY", 0), 0f);
    }

    @Test
    public void generalSettingsForceTheFreeValuesAndWarnOnAnEmptySuffix() {
        // Seeds values the free version must not keep: format 2, no resize, downsizing to 3000 and
        // share option 1. After open and pause they read back as 1, resized, 1024 and 0, and
        // auto-save shows unchecked and cannot be changed.
        prefs().edit().putInt("TargetFileFormat", 2).putBoolean("TargetResized", false).putInt("TargetDownsizeTo", 3000)
                .putInt("ShareMenuOption", 1).commit();
        ActivityController<OptionsGeneral> controller = open(OptionsGeneral.class);
        OptionsGeneral general = controller.get();
        assertFalse(general.pngFormatRadio.isChecked());
        assertTrue(general.jpegFormatRadio.isChecked());
        assertEquals("1024", text(general.findViewById(R.id.tab_general_et_downsizeto)));
        assertFalse(general.autoSaveCheck.isChecked());
        assertFalse(general.autoSaveCheck.isEnabled());

        // An empty suffix brings up the overwrite warning, yet the empty suffix is still what
        // pause stores.
        general.renameEdit.setText("");
        assertEquals("Without a suffix a saved image can overwrite its source file. Please enter a suffix.", message(dialog()));
        controller.pause();
        SharedPreferences p = prefs();
        assertEquals(1, p.getInt("TargetFileFormat", 0));
        assertTrue(p.getBoolean("TargetResized", false));
        assertEquals(1024, p.getInt("TargetDownsizeTo", 0));
        assertEquals(0, p.getInt("ShareMenuOption", -1));
        assertEquals("", p.getString("TargetNameAddition", null));
    }

    @Test
    public void restoreRejectsWhatIsNotAUsableBackup() throws Exception {
        OptionsGeneral general = open(OptionsGeneral.class).get();
        SettingsBackupListener restore = new SettingsBackupListener(general, 1);
        Uri notes = DocsProvider.uri("notes.txt");
        Files.write(DocsProvider.file(notes).toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        // A cancelled pick shows no dialog at all. The same document, notes.txt holding an empty
        // JSON object, then reports that no backup was found.
        restore.onActivityResult(new ActivityResult(Activity.RESULT_CANCELED, new Intent().setData(notes)));
        assertNull(ShadowDialog.getLatestDialog());
        restore.onActivityResult(new ActivityResult(Activity.RESULT_OK, new Intent().setData(notes)));
        assertEquals("No settings backup was found.", message(dialog()));

        // Each .awbp name is paired with content and the reason shown in its message. Plain text
        // and a JSON array both give NoJsonObjectFound, while an object with ApplicationBuild -1
        // gives UnexpectedBackupContent.
        String[][] cases = {{"AW_Settings_1.awbp", "not json at all"}, {"AW_Settings_2.awbp", "{\"ApplicationBuild\":-1}"},
                {"AW_Settings_3.awbp", "[1, 2]"}};
        String[] reasons = {"NoJsonObjectFound", "UnexpectedBackupContent", "NoJsonObjectFound"};
        for (int i = 0; i < cases.length; i++) {
            Uri backup = DocsProvider.uri(cases[i][0]);
            Files.write(DocsProvider.file(backup).toPath(), cases[i][1].getBytes(StandardCharsets.UTF_8));
            restore.onActivityResult(new ActivityResult(Activity.RESULT_OK, new Intent().setData(backup)));
            assertEquals("The settings could not be restored (" + reasons[i] + ").", message(dialog()));
        }
        // Quality is still 90 after all the refused documents, so none of them applied a value.
        assertEquals(90, general.jpegQuality);
    }

    @Test
    public void onlyTwoRecentImageWatermarksAreOfferedAndABadFieldStopsTheirSettings() {
        SharedPreferences.Editor editor = prefs().edit();
        // Three recent image watermarks share one settings string whose third field, "oops", is
        // not a number.
        String[] names = {"0003", "0007", "0001"};
        for (int i = 0; i < names.length; i++) {
            editor.putString("WatermarkImageFileNameRecent[" + i + "]", names[i]);
            editor.putString("WatermarkImageSettingsRecent[" + i + "]", "35;45;oops;9;1.0;1.0;1.0;true;true");
        }
        editor.putInt("WatermarkRotation", 12).commit();
        ActivityController<OptionsImage> controller = open(OptionsImage.class);
        OptionsImage image = controller.get();
        // Only the first two recent entries are offered; index 1 selects file 0007.
        CharSequence[] offered = pick(image.recentWatermarksButton, 1);
        assertArrayEquals(new CharSequence[] {"Sticker: Flowers", "Sticker: Merry Christmas"}, offered);
        assertEquals("0007", image.fileName);
        // Transparency 35 and size 45 come from the fields before the bad one. Rotation keeps the
        // seeded 12, alignment is -1 and flip stays off, so reading stops at "oops" and later
        // fields are not applied.
        assertEquals(35, image.watermarkTransparency);
        assertEquals(45, image.watermarkRelativeSize);
        assertEquals(12, image.watermarkRotation);
        assertEquals(-1, image.watermarkAlignment);
        assertFalse(image.flipHorizontalCheckBox.isChecked());
        // The chosen file and its transparency are saved on pause like any other selection.
        controller.pause();
        assertEquals("0007", prefs().getString("WatermarkFileName", null));
        assertEquals(35, prefs().getInt("WatermarkTransparency", 0));
    }
}
