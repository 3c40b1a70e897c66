/*
 * Runs the main screen under Robolectric with native graphics, so preview bitmaps hold real pixels
 * the tests can read. Fixtures and helpers come from MainScreenTest, and number and step below
 * wrap them for the number dialogs. Each test checks one guard: rejected input, clamped steps,
 * empty picker results, a missing source, and how gestures, EXIF rotation and locale change the
 * stored values.
 */
package com.ixnenix.addwatermark.free;

import static com.ixnenix.addwatermark.free.MainScreenTest.BLACK;
import static com.ixnenix.addwatermark.free.MainScreenTest.alert;
import static com.ixnenix.addwatermark.free.MainScreenTest.click;
import static com.ixnenix.addwatermark.free.MainScreenTest.dialog;
import static com.ixnenix.addwatermark.free.MainScreenTest.exif;
import static com.ixnenix.addwatermark.free.MainScreenTest.icon;
import static com.ixnenix.addwatermark.free.MainScreenTest.image;
import static com.ixnenix.addwatermark.free.MainScreenTest.marks;
import static com.ixnenix.addwatermark.free.MainScreenTest.open;
import static com.ixnenix.addwatermark.free.MainScreenTest.prefs;
import static com.ixnenix.addwatermark.free.MainScreenTest.preview;
import static com.ixnenix.addwatermark.free.MainScreenTest.seek;
import static com.ixnenix.addwatermark.free.MainScreenTest.sourceMenu;
import static com.ixnenix.addwatermark.free.MainScreenTest.start;
import static com.ixnenix.addwatermark.free.MainScreenTest.text;
import static com.ixnenix.addwatermark.free.MainScreenTest.touch;
import static com.ixnenix.addwatermark.free.MainScreenTest.type;
import static com.ixnenix.addwatermark.free.MainScreenTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules, limits and error paths the main screen's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenRulesTest {
    /**
     * Action codes for the second finger put pointer index 1 above ACTION_POINTER_INDEX_SHIFT: 5 |
     * 256 = 261 for down and 6 | 256 = 262 for up.
     */
    static final int POINTER_2_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    static final int POINTER_2_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    /**
     * Called before each test, so every test starts from the state MainScreenTest.fresh prepares
     * rather than from the previous test's.
     */
    @Before
    public void setUp() throws Exception {
        MainScreenTest.fresh();
    }

    static void number(Activity main, int opener, String input) {
        click(main, opener);
        type(dialog(), R.id.dialog_et_number, input);
        click(dialog(), R.id.dialog_btn_ok);
    }

    /**
     * Presses plus or minus once and returns what the field then shows, so the caller sees whether
     * the step went past a limit; a null input keeps the value the dialog opened with.
     */
    static String step(Activity main, int opener, String input, int button) {
        click(main, opener);
        Dialog number = dialog();
        if (input != null) type(number, R.id.dialog_et_number, input);
        click(number, button);
        return text(number, R.id.dialog_et_number);
    }

    /**
     * Every rejected entry must leave its value unchanged: size and transparency stay at 50,
     * rotation at 0, and the black watermark box found in the preview is the same as before.
     */
    @Test
    public void numberDialogsKeepTheCurrentValueForInputOutOfRange() throws Exception {
        AddWatermarkMain main = open(image("black.png", 40, 30, BLACK, BLACK));
        Rect box = marks(main, BLACK);
        // Size rejects 0 and 101 as well as empty and non-numeric text.
        for (String input : new String[] {"0", "101", "", "ten"}) {
            number(main, R.id.main_iv_size, input);
            assertEquals(input, 50, main.relativeSize);
        }
        for (String input : new String[] {"101", "-1", "x"}) {
            number(main, R.id.main_tv_transparency, input);
            assertEquals(input, 50, main.transparency);
        }
        for (String input : new String[] {"181", "-181", "1.5"}) {
            number(main, R.id.main_iv_rotation, input);
            assertEquals(input, 0, main.rotation);
        }
        assertEquals(box, marks(main, BLACK));

        click(main, R.id.main_ib_alignment);
        Dialog align = dialog();
        // In the alignment dialog the margin label keeps "3%" for each rejected value, and OK then
        // stores 3.
        for (String input : new String[] {"10.5", "-1", "3,5"}) {
            type(align, R.id.dialog_align_et_margin, input);
            click(align, R.id.dialog_align_btn_margin_ok);
            assertEquals(input, "3%", text(align, R.id.dialog_align_tv_margin));
        }
        click(align, R.id.dialog_align_btn_ok);
        assertEquals(3f, main.margin, 0);
    }

    /**
     * Typing a limit and then stepping past it must leave the limit: size stays within 1 to 100,
     * transparency within 0 to 100, rotation within -180 to 180.
     */
    @Test
    public void stepButtonsStopAtTheirLimits() throws Exception {
        AddWatermarkMain main = open(image("black.png", 40, 30, BLACK, BLACK));
        assertEquals("100", step(main, R.id.main_tv_size, "100", R.id.dialog_ib_plus));
        assertEquals("1", step(main, R.id.main_tv_size, "1", R.id.dialog_ib_minus));
        assertEquals("100", step(main, R.id.main_iv_transparency, "100", R.id.dialog_ib_plus));
        assertEquals("0", step(main, R.id.main_iv_transparency, "0", R.id.dialog_ib_minus));
        // The rotation seek bar is offset by 180, so progress 360 stands for 180 degrees and
        // progress 0 for -180.
        seek(main, R.id.main_sb_rotation).setProgress(360);
        assertEquals("180", step(main, R.id.main_tv_rotation, null, R.id.dialog_ib_plus));
        seek(main, R.id.main_sb_rotation).setProgress(0);
        assertEquals("-180", step(main, R.id.main_tv_rotation, null, R.id.dialog_ib_minus));

        click(main, R.id.main_ib_margin_x_minus);
        click(main, R.id.main_ib_margin_y_minus);
        assertEquals(1, main.marginX);
        assertEquals(0, main.marginY);
        // More clicks than the range needs show that zoom stops at 0.0 and 10.0, and marginX at
        // 100.
        for (int i = 0; i < 12; i++) click(main, R.id.main_ib_zoom_minus);
        assertEquals("0.0", text(main, R.id.main_tv_zoom));
        for (int i = 0; i < 120; i++) click(main, R.id.main_ib_zoom_plus);
        assertEquals("10.0", text(main, R.id.main_tv_zoom));
        for (int i = 0; i < 110; i++) click(main, R.id.main_ib_margin_x_plus);
        assertEquals(100, main.marginX);
    }

    /**
     * Cancelled or empty results from every source picker must leave the loaded red image, its
     * preview pixels and the previous-image list untouched.
     */
    @Test
    public void pickersThatReturnNothingChangeNothing() throws Exception {
        Uri red = image("red.png", 40, 30, 0xFFFF0000, 0xFFFF0000);
        AddWatermarkMain main = open(red);
        click(sourceMenu(main), R.id.main_tv_menu_load);
        IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        click(sourceMenu(main), R.id.main_ib_menu_load);
        picker = shadowOf(main).getNextStartedActivityForResult();
        // RESULT_OK with an Intent that carries no data is handled like a cancel.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());

        Dialog menu = sourceMenu(main);
        click(menu, R.id.main_tv_menu_select_multiple);
        IntentForResult browse = shadowOf(main).getNextStartedActivityForResult();
        PictureBrowser browser = Robolectric.buildActivity(PictureBrowser.class, browse.intent).setup().get();
        // The picture browser is built from the intent the menu sent and confirmed with nothing
        // selected, so it answers RESULT_CANCELED, which is fed back to the main screen.
        browser.findViewById(R.id.dialog_browse_btn_ok).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(browser).getResultCode());
        shadowOf(main).receiveResult(browse.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        // The source menu is still the latest dialog, so an empty multiple selection leaves it
        // open.
        assertSame(menu, dialog());

        click(sourceMenu(main), R.id.main_tv_menu_camera);
        IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Camera didn't returned any URI", alert());
        assertTrue(main.cameraPending);

        assertEquals(red, main.imageUri);
        assertTrue(main.previousUris.isEmpty());
        assertEquals(0xFFFF0000, preview(main).getPixel(2, 2));
    }

    /**
     * Both rollback controls in the source menu stay disabled while there is no earlier image to
     * return to.
     */
    @Test
    public void rollbackNeedsAPreviousImage() {
        AddWatermarkMain main = start(new Intent());
        Dialog menu = sourceMenu(main);
        assertFalse(menu.findViewById(R.id.main_ib_menu_rollback).isEnabled());
        assertFalse(menu.findViewById(R.id.main_tv_menu_rollback).isEnabled());
        // the sample image shown at first is no image to go back to
        click(menu, R.id.main_tv_menu_background);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("background_808080.png", main.imageUri.getLastPathSegment());
        assertFalse(sourceMenu(main).findViewById(R.id.main_ib_menu_rollback).isEnabled());
    }

    /**
     * A source Uri naming a file that does not exist makes the screen show the 800-pixel sample
     * instead, announced by exactly one toast.
     */
    @Test
    public void aMissingSourceFallsBackToTheSampleWithOneNotice() {
        Uri gone = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.jpg"));
        AddWatermarkMain main = open(gone);
        assertFalse(main.sourceExists);
        assertEquals(800, main.sourceWidth);
        assertEquals(320, preview(main).getWidth());
        assertEquals("sample_image_800px.png", text(main, R.id.main_tv_filename));
        assertEquals("Source image not found:\n" + gone, ShadowToast.getTextOfLatestToast());
        click(main, R.id.main_ib_rotation);
        // Rotating redraws from the sample without a second toast; the preview, 320 wide before,
        // is 180 wide after the quarter turn.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(180, preview(main).getWidth());
    }

    /**
     * Alignment dialog choices apply only through OK, and moving the watermark by hand stores the
     * negated alignment code.
     */
    @Test
    public void alignmentChangesOnlyOnOkAndADragMakesItManual() throws Exception {
        AddWatermarkMain main = open(image("black.png", 40, 30, BLACK, BLACK));
        View view = view(main, R.id.main_iv_preview);
        click(main, R.id.main_ib_alignment);
        click(dialog(), R.id.btn_align_tr);
        dialog().cancel();
        assertEquals(-1, main.alignment);
        click(main, R.id.main_ib_alignment);
        click(dialog(), R.id.btn_align_mr);
        click(dialog(), R.id.dialog_align_btn_ok);
        assertEquals(5, main.alignment);

        // a tap on the watermark only deselects it
        float x = main.centerX, y = main.centerY;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        assertEquals(5, main.alignment);
        assertFalse(main.selected);
        assertEquals(x, main.centerX, 0);
        // a drag places it by hand, keeping the alignment code for later
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, x, y - 60);
        touch(view, MotionEvent.ACTION_UP, x, y - 60);
        // The 60-pixel drag upward turns 5 into -5, the centre follows within half a pixel, and
        // the alignment button shows the no-alignment icon.
        assertEquals(-5, main.alignment);
        assertEquals(x, main.centerX, 0.5f);
        assertEquals(y - 60, main.centerY, 0.5f);
        assertEquals(R.drawable.ic_btn_align_none, icon(main, R.id.main_ib_alignment));
    }

    /**
     * Two-finger gestures: the change in finger spread moves size, held within 1 to 100, and the
     * turn of the line between the fingers sets rotation, snapped to a multiple of 90.
     */
    @Test
    public void pinchKeepsSizeWithin1To100AndSnapsRotationToQuarterTurns() throws Exception {
        AddWatermarkMain main = open(image("black.png", 40, 30, BLACK, BLACK));
        View view = view(main, R.id.main_iv_preview);
        touch(view, MotionEvent.ACTION_DOWN, 100, 120);
        // The fingers start 10 pixels apart and end about 200 apart, a twentyfold spread, while
        // their line turns only about 1 degree; size ends at 100 and rotation stays at 0.
        touch(view, POINTER_2_DOWN, 100, 120, 110, 120);
        touch(view, MotionEvent.ACTION_MOVE, 100, 120, 300, 124);
        touch(view, POINTER_2_UP, 100, 120, 300, 124);
        touch(view, MotionEvent.ACTION_UP, 100, 120);
        assertEquals(100, main.relativeSize);
        assertEquals(0, main.rotation);

        touch(view, MotionEvent.ACTION_DOWN, 100, 120);
        // Going from 200 pixels apart to 0.5, a 400th of the distance, size stops at 1.
        touch(view, POINTER_2_DOWN, 100, 120, 300, 120);
        touch(view, MotionEvent.ACTION_MOVE, 100, 120, 100.5f, 120);
        touch(view, POINTER_2_UP, 100, 120, 100.5f, 120);
        touch(view, MotionEvent.ACTION_UP, 100, 120);
        assertEquals(1, main.relativeSize);

        touch(view, MotionEvent.ACTION_DOWN, 100, 120);
        // The line between the fingers turns from (40, 0) to (1, 40), about 88.6 degrees at nearly
        // the same length, and rotation snaps to 90.
        touch(view, POINTER_2_DOWN, 100, 120, 140, 120);
        touch(view, MotionEvent.ACTION_MOVE, 100, 120, 101, 160);
        touch(view, POINTER_2_UP, 100, 120, 101, 160);
        touch(view, MotionEvent.ACTION_UP, 100, 120);
        assertEquals(90, main.rotation);
        // Seek bar progress is rotation plus 180: 90 + 180 = 270.
        assertEquals(270, seek(main, R.id.main_sb_rotation).getProgress());
    }

    /**
     * EXIF orientation 8 reads as 270 degrees and adds to the user's quarter turns modulo 360; the
     * UseExifRotation preference can leave the EXIF part out.
     */
    @Test
    public void exifAndQuarterTurnsAddUpWithinOneTurn() throws Exception {
        Uri jpeg = exif(image("left.jpg", 40, 20, 0xFFFF0000, 0xFF0000FF), ExifInterface.TAG_ORIENTATION, "8");
        AddWatermarkMain main = open(jpeg);
        assertEquals(270, main.totalRotation);
        click(main, R.id.main_ib_rotation);
        click(main, R.id.main_ib_rotation);
        assertEquals(180, main.sourceRotation);
        // Two quarter turns give sourceRotation 180, and 270 + 180 = 450 wraps to 90, which stands
        // the 40 by 20 image upright so the preview is taller than wide.
        assertEquals(90, main.totalRotation);
        assertTrue(preview(main).getHeight() > preview(main).getWidth());

        // With the preference off, exifRotation is still read as 270 but totalRotation stays 0,
        // and the landscape preview fills the full 320-pixel width.
        prefs().edit().putBoolean("UseExifRotation", false).commit();
        main = open(jpeg);
        assertEquals(270, main.exifRotation);
        assertEquals(0, main.totalRotation);
        assertEquals(320, preview(main).getWidth());
    }

    /**
     * German formatting writes decimals with a comma, which must not reach the geo: link, so the
     * test switches to that locale.
     */
    @Test
    public void theMapLinkKeepsADecimalPointInACommaLocale() throws Exception {
        Locale.setDefault(Locale.GERMANY);
        // These rationals give 51 degrees 30 minutes = 51.5 north and 7 degrees 15 minutes = 7.25
        // east.
        Uri jpeg = exif(image("komma.jpg", 40, 30, BLACK, BLACK), ExifInterface.TAG_GPS_LATITUDE, "51/1,30/1,0/1",
                ExifInterface.TAG_GPS_LATITUDE_REF, "N", ExifInterface.TAG_GPS_LONGITUDE, "7/1,15/1,0/1", ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        AddWatermarkMain main = open(jpeg);
        click(main, R.id.main_tv_source_size);
        click(dialog(), R.id.dialog_image_details_btn_map);
        // The link carries six decimal places with a point, followed by zoom level 18.
        assertEquals("geo:51.500000,7.250000?z=18", shadowOf(main).getNextStartedActivity().getData().toString());
    }
}
