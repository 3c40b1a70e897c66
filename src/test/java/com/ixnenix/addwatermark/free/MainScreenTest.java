/*
 * Drives the main watermark editor under Robolectric with native graphics, one test per user task.
 * Each test starts the activity with a crafted intent, clicks its views and dialogs, feeds
 * activity results back by hand and dispatches synthetic touches. Helpers write solid-colour
 * images into the app cache, read the newest dialog or started intent from Robolectric's shadows,
 * and find the watermark by scanning the preview bitmap for pixels unlike a known background. All
 * tests share the app's default SharedPreferences, which setUp resets through fresh() before each
 * run. Several tests seed preferences before starting the activity, because the screen reads them
 * when it opens.
 */
package com.ixnenix.addwatermark.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Jobs 1-17 of the main screen, each through the views and listeners the program wires up. The
 * preview is 320 x 240 px on Robolectric's default 320 x 470 screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
    /**
     * Opaque black in ARGB, used both as the test image colour and as the background that the
     * pixel scans ignore.
     */
    static final int BLACK = 0xFF000000;

    /**
     * Runs before every test so that preferences and the provider cache start from a known state.
     */
    @Before
    public void setUp() throws Exception {
        fresh();
    }

    /**
     * No first-start dialog; and FileProvider forgets the cache folder of an earlier test (each
     * test has its own, the provider keeps the first it saw).
     */
    static void fresh() throws Exception {
        // Storing 1 under this key keeps the first-start dialog away; job01 shows that a missing
        // key brings the welcome text and a stored 0 brings release notes. commit() writes
        // synchronously, so the activity started next sees the value.
        prefs().edit().putInt("ApplicationBuild", 1).commit();
        // The cache is a private static map, so it is reached by reflection and read with
        // get(null); clearing it makes the next getUriForFile build a fresh entry for this test's
        // cache directory.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    static SharedPreferences prefs() {
        // The same default preferences file the app reads, so values written here are what the
        // activity sees at start.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** A solid image in the app's cache; the left half in one colour, the right half in another. */
    static Uri image(String name, int width, int height, int left, int right) throws Exception {
        // ARGB_8888 keeps full alpha and eight bits per channel, so the colours passed in are
        // stored exactly before encoding.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(left);
        // The right colour starts at column width / 2: for width 40, columns 20 to 39 get it, and
        // for an odd width the right part is one column wider. Passing the same colour twice gives
        // a solid image.
        for (int x = width / 2; x < width; x++) {
            for (int y = 0; y < height; y++) bitmap.setPixel(x, y, right);
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // Names such as "batch/one.png" or "camera/..." contain a subfolder, which must exist
        // before the stream opens.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The extension picks the encoder: names ending in .png are lossless and everything
            // else becomes a JPEG at quality 100, which can still shift colours slightly, so exact
            // pixel checks use PNG names.
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        // A plain file Uri, not a content Uri; job05 builds a provider Uri separately where one is
        // needed.
        return Uri.fromFile(file);
    }

    /** Writes EXIF tags (name, value, name, value...) into a JPEG. */
    static Uri exif(Uri jpeg, String... tags) throws Exception {
        // Tags come as name, value pairs; an odd count makes tags[i + 1] run past the array.
        // saveAttributes rewrites the file in place, and the same Uri is returned so the call can
        // be chained into open().
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        for (int i = 0; i < tags.length; i += 2) exif.setAttribute(tags[i], tags[i + 1]);
        exif.saveAttributes();
        return jpeg;
    }

    static int icon(Activity main, int id) {
        // Robolectric records the resource id a drawable was loaded from, so a button's current
        // icon can be compared with an R.drawable constant.
        return shadowOf(((ImageView) view(main, id)).getDrawable()).getCreatedFromResId();
    }

    static Intent shared(Uri uri) {
        // The intent another app sends when it shares a single image, with the Uri in
        // EXTRA_STREAM.
        return new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, uri);
    }

    static AddWatermarkMain start(Intent intent) {
        // setup() runs create, start, resume and makes the activity visible, so when it returns
        // the preview for the intent's image has already been drawn.
        return Robolectric.buildActivity(AddWatermarkMain.class, intent).setup().get();
    }

    static AddWatermarkMain open(Uri uri) {
        return start(shared(uri));
    }

    static Bitmap preview(Activity main) {
        // Reads the bitmap straight from the ImageView's drawable; the cast fails if the view
        // holds anything other than a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) main.findViewById(R.id.main_iv_preview)).getDrawable()).getBitmap();
    }

    /** The watermark's pixels: unlike the background, and not the pink selection frame. */
    static boolean mark(Bitmap b, int x, int y, int background) {
        // Green is read first, then pixels whose red and blue both exceed green are excluded,
        // which is how the pink frame looks. Example: 0xFFFF80C0 has red FF and blue C0 above
        // green 80, so it counts as frame. White 0xFFFFFFFF has red equal to green, so it counts
        // as watermark on a black background.
        int c = b.getPixel(x, y);
        int g = (c >> 8) & 0xFF;
        return c != background && !(((c >> 16) & 0xFF) > g && (c & 0xFF) > g);
    }

    /** The box around the watermark in the preview. */
    static Rect marks(Activity main, int background) {
        Bitmap b = preview(main);
        // Starts inverted, with left at the width and right at -1, so a preview without watermark
        // pixels gives a rect whose isEmpty() is true, which job12 relies on. Right and bottom end
        // up as the last matching column and row, inclusive.
        Rect r = new Rect(b.getWidth(), b.getHeight(), -1, -1);
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                if (mark(b, x, y, background)) {
                    r.set(Math.min(r.left, x), Math.min(r.top, y), Math.max(r.right, x), Math.max(r.bottom, y));
                }
            }
        }
        return r;
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Button handlers may post further work, such as dismissing or opening the next dialog;
        // idling the main looper runs it before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A view of an activity or a dialog. */
    @SuppressWarnings("unchecked")
    static <T extends View> T view(Object host, int id) {
        // Handles activities and dialogs only; any other host type makes the Dialog cast throw.
        return (T) (host instanceof Activity ? ((Activity) host).findViewById(id) : ((Dialog) host).findViewById(id));
    }

    static void click(Object host, int id) {
        view(host, id).performClick();
    }

    static String text(Object host, int id) {
        return ((TextView) view(host, id)).getText().toString();
    }

    static SeekBar seek(Object host, int id) {
        return view(host, id);
    }

    static String next(Activity main) {
        // Takes the next queued launch off Robolectric's list, so successive calls read successive
        // launches; with nothing queued the result is null and this throws.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    static Dialog dialog() {
        // The most recently shown dialog of any kind, so it is read right after the click that
        // opens one.
        return ShadowDialog.getLatestDialog();
    }

    static String alert() {
        // Message of the latest AlertDialog; the screen uses these for errors and yes/no
        // questions.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void type(Dialog dialog, int id, String text) {
        ((EditText) view(dialog, id)).setText(text);
    }

    static Dialog sourceMenu(Activity main) {
        // A tap on the file name opens the source menu, which holds the load, multiple-select,
        // background, rollback and tutorial entries.
        click(main, R.id.main_tv_filename);
        return dialog();
    }

    static void touch(View view, int action, float... xy) {
        // Coordinates come as x, y pairs, one pair per pointer. Pointer i gets id i, so the second
        // finger of a pinch is always id 1.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now. The event goes straight to the view's
        // dispatchTouchEvent, so its coordinates are in the preview's own pixels.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void job01_firstStartShowsWelcomeAndANewBuildItsReleaseNotes() {
        // An empty preferences file means that no build has been stored yet.
        prefs().edit().clear().commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash screen moves on after a delay; idling 500 ms of the fake clock lets it launch
        // the main screen, whose intent is replayed on the next line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ActivityController<AddWatermarkMain> first = Robolectric.buildActivity(AddWatermarkMain.class,
                shadowOf(splash).getNextStartedActivity()).setup();
        // The screen opens the first-start dialog itself, even though the intent carries no image.
        Dialog welcome = dialog();
        assertTrue(text(welcome, R.id.dialog_firststart_tv_1).startsWith("Welcome to Add Watermark"));
        click(welcome, R.id.dialog_firststart_btn_ok);
        assertFalse(welcome.isShowing());
        assertNotNull(preview(first.get()));
        // Tearing the activity down first lets any value written on pause or stop reach
        // preferences before it is read.
        first.pause().stop().destroy();
        assertEquals(1, prefs().getInt("ApplicationBuild", -1));

        // A stored build lower than the one just recorded makes the same dialog show release notes
        // instead of the welcome text.
        prefs().edit().putInt("ApplicationBuild", 0).commit();
        Robolectric.buildActivity(AddWatermarkMain.class, new Intent()).setup();
        assertTrue(text(dialog(), R.id.dialog_firststart_tv_1).startsWith("What is new"));
    }

    @Test
    public void job02_opensOneImageFromTheSourceMenuThroughThePicker() throws Exception {
        AddWatermarkMain main = start(new Intent());
        Dialog menu = sourceMenu(main);
        // The load entry closes the menu before it launches the picker.
        click(menu, R.id.main_ib_menu_load);
        assertFalse(menu.isShowing());
        // The picker must be a multi-select document chooser for openable images, and the screen
        // waits for its result.
        IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Uri red = image("red.png", 40, 30, 0xFFFF0000, 0xFFFF0000);
        // A single pick comes back in getData(), not in ClipData.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(red));
        assertEquals(red, main.imageUri);
        assertEquals("red.png", text(main, R.id.main_tv_filename));
        assertEquals("Size: 40x30", text(main, R.id.main_tv_source_size));
        assertEquals(0xFFFF0000, preview(main).getPixel(2, 2));
        // The opened Uri is remembered in preferences under SourceFileName.
        assertEquals(red.toString(), prefs().getString("SourceFileName", ""));
    }

    @Test
    public void job03_opensSeveralImagesAsOneBatchFromThePictureBrowser() throws Exception {
        Uri one = image("batch/one.png", 40, 30, 0xFF00FF00, 0xFF00FF00);
        Uri two = image("batch/two.png", 40, 30, 0xFF0000FF, 0xFF0000FF);
        // The browser opens in the folder stored here, so it lists exactly the two batch images.
        prefs().edit().putString("PictureBrowserLastPath", new File(one.getPath()).getParent()).commit();
        AddWatermarkMain main = start(new Intent());
        click(sourceMenu(main), R.id.main_ib_menu_select_multiple);
        IntentForResult browse = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PictureBrowser.class.getName(), browse.intent.getComponent().getClassName());

        PictureBrowser browser = Robolectric.buildActivity(PictureBrowser.class, browse.intent).setup().get();
        GridView grid = browser.findViewById(R.id.gridview);
        for (int i = 0; i < browser.entries.size(); i++) {
            // Only file entries are tapped, because folder entries in the same list would
            // navigate. The index is passed as both position and id.
            if (browser.entries.get(i).isFile()) grid.performItemClick(null, i, i);
        }
        browser.findViewById(R.id.dialog_browse_btn_ok).performClick();
        assertTrue(browser.isFinishing());
        // The browser's result code and intent are handed to the main screen by hand, because the
        // two activities were built separately.
        shadowOf(main).receiveResult(browse.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());

        // The choice dialog counts the selected images and offers to open them.
        Dialog choice = dialog();
        assertEquals("Images selected: 2. Tap Open to edit them.",
                text(choice, R.id.dialog_choice_tv_message));
        click(choice, R.id.dialog_choice_btn_open);
        AlertDialog batch = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Add the watermark to the 2 shared images and save them now?", shadowOf(batch).getMessage().toString());
        // Declining the batch save keeps both images queued, shows the first one and leaves
        // saveConfirmed false.
        press(batch, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, main.sourceUris.size());
        assertEquals(one, main.imageUri);
        assertFalse(main.saveConfirmed);
        assertEquals(0xFF00FF00, preview(main).getPixel(2, 2));

        // the picker returning several images: the same choice, here by a tap on its message
        click(sourceMenu(main), R.id.main_tv_menu_load);
        IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        Intent picked = new Intent();
        // Several picks come back as ClipData rather than in getData(). Here two is the first item
        // and becomes the image shown.
        picked.setClipData(ClipData.newRawUri("", two));
        picked.getClipData().addItem(new ClipData.Item(one));
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        // A tap on the message acts like the Open button.
        click(dialog(), R.id.dialog_choice_tv_message);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(two, main.sourceUris.get(0));
        // The image shown before this pick is pushed to previousUris, so rollback can return to
        // it.
        assertEquals(one, main.previousUris.get(0));
        assertEquals(0xFF0000FF, preview(main).getPixel(2, 2));

        // a stored last path that now names a file is reported as a folder that cannot be read
        prefs().edit().putString("PictureBrowserLastPath", one.getPath()).commit();
        // Reuses the earlier browser intent; only the stored path differs.
        Robolectric.buildActivity(PictureBrowser.class, browse.intent).setup();
        assertEquals("This folder cannot be read.", alert());
    }

    @Test
    public void job04_takesAPhotoWithTheCamera() throws Exception {
        AddWatermarkMain main = start(new Intent());
        click(main, R.id.main_ib_camera);
        IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera gets a FileProvider Uri under the app's own authority to write into.
        assertEquals("com.ixnenix.addwatermark.free.provider", output.getAuthority());
        // the camera app writes the picture into the file behind the Uri
        image("camera/" + output.getLastPathSegment(), 40, 30, 0xFFFFFF00, 0xFFFFFF00);
        // The image written just above lands in the cache camera folder under the Uri's last
        // segment, and the screen reads it back through the Uri. The capture result carries no
        // data intent, so the screen relies on the output Uri it kept, and cameraPending is
        // cleared once the photo loads.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(output, main.imageUri);
        assertFalse(main.cameraPending);
        assertEquals(output.getLastPathSegment(), main.fileName);
        int corner = preview(main).getPixel(2, 2);
        // The Uri's file name decides the encoder in image(), and unless it ends in .png the photo
        // is a JPEG. So only the top four bits of each channel are compared: yellow must keep red
        // and green at F0 or above and blue below 0x10.
        assertTrue(Integer.toHexString(corner), (corner & 0xF0F0F0) == 0xF0F000);
    }

    @Test
    public void job05_editsSharedImagesAndOneReopenedFromTheHistory() throws Exception {
        // other apps share content Uris of a FileProvider: here the app's own stands in
        File file = new File(image("camera/shared.png", 40, 30, 0xFF00FF00, 0xFF00FF00).getPath());
        // The provider Uri ends in the file name, which the screen shows as "shared.png".
        Uri one = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.ixnenix.addwatermark.free.provider", file);
        Uri two = image("shared2.png", 30, 40, 0xFF0000FF, 0xFF0000FF);
        AddWatermarkMain main = open(one);
        assertEquals(one, main.imageUri);
        assertEquals("shared.png", text(main, R.id.main_tv_filename));
        // A plain single share does not set launchedByIntent.
        assertFalse(main.launchedByIntent);
        assertEquals(0xFF00FF00, preview(main).getPixel(2, 2));

        ArrayList<Uri> both = new ArrayList<>();
        both.add(one);
        both.add(two);
        // With several shared images the screen shows the last one and keeps the whole list in
        // sourceUris. With automatic processing off, it says so in an alert.
        main = start(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, both));
        assertEquals(two, main.imageUri);
        assertEquals(both, main.sourceUris);
        assertEquals(0xFF0000FF, preview(main).getPixel(2, 2));
        assertEquals(main.getString(R.string.auto_processing_not_enabled), alert());

        // The history extra marks the image as reopened from within the app, so no sharing app is
        // recorded and launchedByIntent stays false.
        main = start(shared(two).putExtra("ReopenFromHistory", 22));
        assertEquals(two, main.imageUri);
        assertEquals("", main.sharedFrom);
        assertFalse(main.launchedByIntent);

        // a share of text alone holds no image to edit: the screen closes
        main = start(new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_TEXT, "hello"));
        // A send intent of image type that carries only EXTRA_TEXT has no stream, and the activity
        // finishes instead of showing an empty editor.
        assertTrue(main.isFinishing());
    }

    @Test
    public void job06_opensABlankCanvasInTheChosenColour() {
        AddWatermarkMain main = start(new Intent());
        click(sourceMenu(main), R.id.main_ib_menu_background);
        AlertDialog colours = ShadowAlertDialog.getLatestAlertDialog();
        // Item 4 of the colour list is black, and the chosen hex value becomes part of the
        // generated file name.
        assertEquals("#000000", shadowOf(colours).getItems()[4].toString());
        shadowOf(colours).clickOnItem(4);
        assertEquals("background_000000.png", main.imageUri.getLastPathSegment());
        // A blank canvas is 1024 x 768 whatever the colour.
        assertEquals(1024, main.sourceWidth);
        assertEquals(768, main.sourceHeight);
        assertEquals(BLACK, preview(main).getPixel(2, 2));
    }

    @Test
    public void job07_rollsBackToThePreviousImage() throws Exception {
        Uri red = image("before.png", 40, 30, 0xFFFF0000, 0xFFFF0000);
        AddWatermarkMain main = open(red);
        click(sourceMenu(main), R.id.main_tv_menu_background);
        // Item 0 gives a white canvas; it replaces the red photo, which becomes the previous
        // image.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(0xFFFFFFFF, preview(main).getPixel(2, 2));

        Dialog menu = sourceMenu(main);
        // Rollback is enabled here because an earlier image exists.
        assertTrue(menu.findViewById(R.id.main_ib_menu_rollback).isEnabled());
        click(menu, R.id.main_ib_menu_rollback);
        assertEquals(red, main.imageUri);
        assertEquals(0xFFFF0000, preview(main).getPixel(2, 2));
        // Rolling back restores the source size as well as the preview.
        assertEquals(40, main.sourceWidth);
    }

    @Test
    public void job08_turnsThePhotoByQuarterTurnsAndFollowsExifOrientation() throws Exception {
        // left half red, right half blue, 40 x 20: a quarter turn puts red on top
        Uri photo = image("turn.png", 40, 20, 0xFFFF0000, 0xFF0000FF);
        // 40 x 20 is scaled to the 320 px wide preview, eight times, so the preview is 160 px tall
        // before any turn.
        AddWatermarkMain main = open(photo);
        assertEquals(320, preview(main).getWidth());
        click(main, R.id.main_ib_rotation);
        // One tap adds 90 degrees. sourceRotation and totalRotation agree because the PNG carries
        // no EXIF turn.
        assertEquals(90, main.sourceRotation);
        assertEquals(R.drawable.ic_btn_rotation_90, icon(main, R.id.main_ib_rotation));
        assertEquals(90, main.totalRotation);
        Bitmap turned = preview(main);
        assertTrue(turned.getHeight() > turned.getWidth());
        // After a clockwise quarter turn the former left column becomes the top row, so red sits
        // at the top and blue at the bottom of the now portrait preview.
        assertEquals(0xFFFF0000, turned.getPixel(2, 2));
        assertEquals(0xFF0000FF, turned.getPixel(2, turned.getHeight() - 3));
        // Three more taps complete 360 degrees and wrap back to 0 rather than 360.
        for (int i = 0; i < 3; i++) click(main, R.id.main_ib_rotation);
        assertEquals(0, main.sourceRotation);
        assertEquals(0xFFFF0000, preview(main).getPixel(2, 2));
        assertEquals(0xFF0000FF, preview(main).getPixel(preview(main).getWidth() - 3, 2));

        // a JPEG whose EXIF says "turn 90 degrees clockwise" shows turned
        main = open(exif(image("exif.jpg", 40, 20, 0xFFFF0000, 0xFF0000FF), ExifInterface.TAG_ORIENTATION, "6"));
        // EXIF orientation 6 goes into exifRotation and adds to totalRotation, while
        // sourceRotation stays at the user's 0.
        assertEquals(90, main.exifRotation);
        assertEquals(90, main.totalRotation);
        assertTrue(preview(main).getHeight() > preview(main).getWidth());
    }

    @Test
    public void job09_placesSizesAndTurnsTheWatermarkByTouch() throws Exception {
        AddWatermarkMain main = open(image("black.png", 40, 30, BLACK, BLACK));
        View view = view(main, R.id.main_iv_preview);
        // The box before the drag, against which the move is measured.
        Rect before = marks(main, BLACK);
        // drag the watermark from the centre down and to the right
        touch(view, MotionEvent.ACTION_DOWN, 160, 120);
        // The finger travels from (160, 120) to (200, 180), that is 40 px right and 60 px down,
        // and the watermark follows by the same amount.
        touch(view, MotionEvent.ACTION_MOVE, 180, 150);
        touch(view, MotionEvent.ACTION_MOVE, 200, 180);
        touch(view, MotionEvent.ACTION_UP, 200, 180);
        // Position is stored as a percentage of the preview: 200 / 320 = 62.5 and 180 / 240 = 75.
        // Dragging clears any fixed alignment to -1.
        assertEquals(62.5f, main.xPos, 0.01f);
        assertEquals(75f, main.yPos, 0.01f);
        assertEquals(-1, main.alignment);
        Rect after = marks(main, BLACK);
        // The 1 px tolerance allows for rounding of the scaled position.
        assertEquals(before.centerX() + 40, after.centerX(), 1);
        assertEquals(before.centerY() + 60, after.centerY(), 1);

        // pinch: the fingers move from 40 to 50 px apart and turn by atan(3/4)
        touch(view, MotionEvent.ACTION_DOWN, 100, 120);
        // The pointer index sits in the action's upper bits; 1 shifted there marks this as the
        // second finger going down.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 120, 140, 120);
        // The second finger moves from (140, 120) to (140, 150). The distance goes from 40 to 50
        // px (a 30-40-50 triangle), and the angle is atan(30 / 40), about 36.87 degrees.
        touch(view, MotionEvent.ACTION_MOVE, 100, 120, 140, 150);
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 120, 140, 150);
        touch(view, MotionEvent.ACTION_UP, 100, 120);
        // Size scales with finger distance from the default 50: 50 * 50 / 40 = 62.5, stored as 62.
        // The angle rounds to 37, and the size slider and rotation label follow both values.
        assertEquals(62, main.relativeSize);
        assertEquals(37, main.rotation);
        assertEquals(62, seek(main, R.id.main_sb_size).getProgress());
        assertEquals("37\u00b0", text(main, R.id.main_tv_rotation));
        Rect pinched = marks(main, BLACK);
        // Larger and turned by 37 degrees, the box becomes more than twice as tall as the flat
        // one.
        assertTrue(pinched.height() > after.height() * 2);
    }

    @Test
    public void job10_alignsTheWatermarkWithMarginAndStepsMarginXY() throws Exception {
        AddWatermarkMain main = open(image("black.png", 40, 30, BLACK, BLACK));
        click(main, R.id.main_ib_alignment);
        Dialog align = dialog();
        // The dialog title is in the system title view.
        assertEquals(main.getString(R.string.dialog_align_title), text(align, android.R.id.title));
        click(align, R.id.btn_align_br);
        type(align, R.id.dialog_align_et_margin, "5");
        // The margin OK applies the typed value inside the dialog only. The slider holds tenths,
        // so 5% sits at 50, and the main screen keeps alignment -1 until the dialog's own OK.
        click(align, R.id.dialog_align_btn_margin_ok);
        assertTrue(align.isShowing());
        assertEquals("5%", text(align, R.id.dialog_align_tv_margin));
        assertEquals(50, seek(align, R.id.dialog_align_sb_margin).getProgress());
        assertEquals(-1, main.alignment);
        click(align, R.id.dialog_align_btn_ok);
        assertFalse(align.isShowing());
        // In the screen's numbering, bottom right is alignment 6 and top left is 2.
        assertEquals(6, main.alignment);
        assertEquals(5f, main.margin, 0);
        // bottom right, 5% of the preview width (16 px) from the right edge
        Rect box = marks(main, BLACK);
        assertTrue(box.toString(), box.centerX() > 160 && box.centerY() > 120);
        // 5% of 320 px is 16 px, so the box's right edge sits near column 304, within 3 px.
        assertEquals(320 - 16, box.right, 3);

        click(main, R.id.main_tv_alignment);
        Dialog again = dialog();
        click(again, R.id.btn_align_tl);
        seek(again, R.id.dialog_align_sb_margin).setProgress(0);
        click(again, R.id.dialog_align_btn_ok);
        assertEquals(2, main.alignment);
        assertEquals(0f, main.margin, 0);
        box = marks(main, BLACK);
        // With zero margin at top left, the box touches the left edge within 3 px; the top check
        // is looser, at 10 px.
        assertTrue(box.toString(), box.left < 3 && box.top < 10);

        assertEquals("1", text(main, R.id.main_tv_margin_x));
        // Each step button changes the value by one: x goes 1, 2, 3, 2, and y ends at 1 after +1,
        // +1, -1, so it started at 0.
        click(main, R.id.main_ib_margin_x_plus);
        click(main, R.id.main_ib_margin_x_plus);
        click(main, R.id.main_ib_margin_x_minus);
        click(main, R.id.main_ib_margin_y_plus);
        click(main, R.id.main_ib_margin_y_plus);
        click(main, R.id.main_ib_margin_y_minus);
        assertEquals(2, main.marginX);
        assertEquals(1, main.marginY);
        assertEquals("2", text(main, R.id.main_tv_margin_x));
        assertEquals("1", text(main, R.id.main_tv_margin_y));
    }

    @Test
    public void job11_sizesTheWatermarkBySliderAndNumberDialog() throws Exception {
        AddWatermarkMain main = open(image("black.png", 40, 30, BLACK, BLACK));
        // Width at the default size 50, used as the unit for the checks below.
        int half = marks(main, BLACK).width();
        seek(main, R.id.main_sb_size).setProgress(80);
        assertEquals(80, main.relativeSize);
        assertEquals("80%", text(main, R.id.main_tv_size));
        // Size 80 against 50 is 8 / 5 of the default width; the 12 px tolerance absorbs rounding
        // of the drawn mark.
        assertEquals(half * 8 / 5, marks(main, BLACK).width(), 12);

        click(main, R.id.main_tv_size);
        Dialog number = dialog();
        // The number dialog takes the typed text and then steps from it: 25, 26, 27, 26.
        type(number, R.id.dialog_et_number, "25");
        click(number, R.id.dialog_ib_plus);
        click(number, R.id.dialog_ib_plus);
        click(number, R.id.dialog_ib_minus);
        click(number, R.id.dialog_btn_ok);
        assertFalse(number.isShowing());
        assertEquals(26, main.relativeSize);
        assertEquals(26, seek(main, R.id.main_sb_size).getProgress());
        // 26 against 50 gives 26 / 50 of the default width.
        assertEquals(half * 26 / 50, marks(main, BLACK).width(), 12);
    }

    @Test
    public void job12_setsOpacityBySliderAndNumberDialog() throws Exception {
        AddWatermarkMain main = open(image("black.png", 40, 30, BLACK, BLACK));
        // Transparency 100 makes the watermark invisible, so no pixel differs from black.
        seek(main, R.id.main_sb_transparency).setProgress(100);
        assertEquals(100, main.transparency);
        assertEquals("100%", text(main, R.id.main_tv_transparency));
        assertTrue(marks(main, BLACK).isEmpty());

        click(main, R.id.main_iv_transparency);
        Dialog number = dialog();
        // The dialog opens showing the current value.
        assertEquals("100", text(number, R.id.dialog_et_number));
        type(number, R.id.dialog_et_number, "20");
        click(number, R.id.dialog_ib_minus);
        click(number, R.id.dialog_btn_ok);
        assertEquals(19, main.transparency);
        assertEquals(19, seek(main, R.id.main_sb_transparency).getProgress());
        // white text at 81% opacity on black
        Rect box = marks(main, BLACK);
        // The row through the box's centre is scanned for its brightest blue value. At 19%
        // transparency the opacity is 81%, and white over black reaches about 0.81 * 255 = 207
        // (0xCF), above the 0xC0 bound.
        int brightest = 0;
        for (int x = box.left; x <= box.right; x++) brightest = Math.max(brightest, preview(main).getPixel(x, box.centerY()) & 0xFF);
        assertTrue("" + brightest, brightest > 0xC0);
    }

    @Test
    public void job13_turnsTheWatermarkBySliderAndNumberDialog() throws Exception {
        AddWatermarkMain main = open(image("black.png", 40, 30, BLACK, BLACK));
        Rect flat = marks(main, BLACK);
        // The rotation slider is offset by 180, so progress 270 means 90 degrees and the range
        // also covers negative angles.
        seek(main, R.id.main_sb_rotation).setProgress(270);
        assertEquals(90, main.rotation);
        assertEquals("90\u00b0", text(main, R.id.main_tv_rotation));
        Rect upright = marks(main, BLACK);
        // A right-angle turn swaps the box's width and height, within 3 px.
        assertEquals(flat.width(), upright.height(), 3);
        assertEquals(flat.height(), upright.width(), 3);

        click(main, R.id.main_tv_rotation);
        Dialog number = dialog();
        click(number, R.id.dialog_ib_plus);
        click(number, R.id.dialog_ib_plus);
        click(number, R.id.dialog_ib_minus);
        // Plus, plus, minus on 90 gives 91, and the field shows it before OK.
        assertEquals("91", text(number, R.id.dialog_et_number));
        click(number, R.id.dialog_btn_ok);
        assertEquals(91, main.rotation);
        // 91 plus the 180 offset.
        assertEquals(271, seek(main, R.id.main_sb_rotation).getProgress());

        click(main, R.id.main_iv_rotation);
        // Negative values are taken as typed; -30 corresponds to slider progress 150.
        type(dialog(), R.id.dialog_et_number, "-30");
        click(dialog(), R.id.dialog_btn_ok);
        assertEquals(-30, main.rotation);
        assertEquals("-30\u00b0", text(main, R.id.main_tv_rotation));
    }

    /** Centre of the watermark's pixels, relative to the preview's centre. */
    static PointF centre(Activity main, int background) {
        Bitmap b = preview(main);
        float x = 0, y = 0;
        int n = 0;
        for (int j = 0; j < b.getHeight(); j++) {
            for (int i = 0; i < b.getWidth(); i++) {
                if (mark(b, i, j, background)) {
                    x += i;
                    y += j;
                    n++;
                }
            }
        }
        // The mean of all watermark pixel coordinates is a centroid; subtracting half the preview
        // size turns it into an offset from the centre, positive to the right and down. With no
        // matching pixel, n is zero and both values are NaN.
        return new PointF(x / n - b.getWidth() / 2f, y / n - b.getHeight() / 2f);
    }

    @Test
    public void job14_flipsBlendsZoomsPadsSpacesAndResetsTheWatermark() throws Exception {
        // the christmas hat sticker: a triangle leaning right, wide at the bottom
        prefs().edit().putInt("WatermarkType", 2).putString("WatermarkFileName", "0009").commit();
        // Watermark type and file name are read when the screen opens, so they are stored first.
        AddWatermarkMain main = open(image("white.png", 40, 30, 0xFFFFFFFF, 0xFFFFFFFF));
        PointF hat = centre(main, 0xFFFFFFFF);
        // The sticker's centroid lies right of and below the centre, which makes each flip
        // measurable as a sign change.
        assertTrue(hat.toString(), hat.x > 5 && hat.y > 5);

        // blend multiplies the hat into a grey photo and keeps the photo beside the hat's ink, in
        // the preview and in the saved image (40 x 30, an eighth of the preview)
        AddWatermarkMain grey = open(image("grey.png", 40, 30, 0xFF808080, 0xFF808080));
        // A second screen with a grey photo; it reads the same sticker preferences.
        click(grey, R.id.main_ib_blend);
        assertTrue(grey.blend);
        // The media store is prepared, and the save dialog is confirmed; the written file is then
        // located through targetUri and decoded.
        SaveTest.mediaStore();
        SaveTest.save(SaveTest.saveDialog(grey));
        Bitmap saved = BitmapFactory.decodeFile(MediaStoreProvider.file(grey.targetUri).getPath());
        for (Bitmap b : new Bitmap[] {preview(grey), saved}) {
            // Sample points are given in preview pixels and scaled: by 1 for the 320 px preview
            // and by 40 / 320 = 0.125 for the saved 40 x 30 image.
            float scale = b.getWidth() / 320f;
            // The sticker's centroid, measured on white, falls on ink; (90, 50) is a point away
            // from the sticker.
            int ink = b.getPixel(Math.round((160 + hat.x) * scale), Math.round((120 + hat.y) * scale));
            int beside = b.getPixel(Math.round(90 * scale), Math.round(50 * scale));
            // Shifts 0, 8, 16 and 24 cover blue, green, red and alpha. Beside the sticker each
            // channel must stay within 12 of the grey photo (alpha 0xFF), and the ink must be
            // darker than 0x80 in every colour channel.
            for (int shift = 0; shift <= 24; shift += 8) {
                assertEquals(Integer.toHexString(beside), (0xFF808080 >>> shift) & 0xFF, (beside >>> shift) & 0xFF, 12);
                if (shift < 24) assertTrue(Integer.toHexString(ink), ((ink >> shift) & 0xFF) < 0x80);
            }
        }
        // The blend label toggles the same flag as its button.
        click(grey, R.id.main_tv_blend);
        assertFalse(grey.blend);

        click(main, R.id.main_ib_flip_horizontal);
        assertTrue(main.flipHorizontal);
        PointF flipped = centre(main, 0xFFFFFFFF);
        // A horizontal flip mirrors the sticker about the centre, so the x offset changes sign
        // within 2 px while y stays; the vertical flip then does the same to y.
        assertEquals(-hat.x, flipped.x, 2);
        assertEquals(hat.y, flipped.y, 2);
        click(main, R.id.main_ib_flip_vertical);
        assertTrue(main.flipVertical);
        flipped = centre(main, 0xFFFFFFFF);
        assertEquals(-hat.x, flipped.x, 2);
        assertEquals(-hat.y, flipped.y, 2);

        // Zoom steps by 0.1 and is shown with one decimal.
        click(main, R.id.main_ib_zoom_plus);
        assertEquals("1.1", text(main, R.id.main_tv_zoom));
        click(main, R.id.main_ib_zoom_minus);
        assertEquals(1.0f, main.zoom, 0.0001f);
        seek(main, R.id.main_sb_padding).setProgress(12);
        assertEquals(12, main.padding);
        assertEquals("12%", text(main, R.id.main_tv_padding));
        seek(main, R.id.main_sb_spacing).setProgress(25);
        // The spacing slider is in tenths of a percent, so 25 gives 2.5.
        assertEquals(2.5f, main.spacing, 0.0001f);
        assertEquals("2.5%", text(main, R.id.main_tv_spacing));

        seek(main, R.id.main_sb_size).setProgress(90);
        seek(main, R.id.main_sb_rotation).setProgress(200);
        // Reset restores size 50, rotation 0, transparency 50, free alignment and no flips, moves
        // the sliders with them, and returns the sticker to its first centroid within 1 px.
        click(main, R.id.main_ib_reset);
        assertEquals(50, main.relativeSize);
        assertEquals(0, main.rotation);
        assertEquals(50, main.transparency);
        assertEquals(-1, main.alignment);
        assertFalse(main.flipHorizontal || main.flipVertical);
        assertEquals(50, seek(main, R.id.main_sb_size).getProgress());
        PointF reset = centre(main, 0xFFFFFFFF);
        assertEquals(hat.x, reset.x, 1);
        assertEquals(hat.y, reset.y, 1);
    }

    @Test
    public void job15_showsImageDetailsAndThePlaceOnAMap() throws Exception {
        // GPS values are EXIF rationals for degrees, minutes and seconds, each written as
        // numerator/denominator.
        Uri jpeg = exif(image("gps.jpg", 40, 30, 0xFF808080, 0xFF808080), ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:17 10:20:30",
                ExifInterface.TAG_MAKE, "Acme", ExifInterface.TAG_MODEL, "Cam 1",
                ExifInterface.TAG_GPS_LATITUDE, "51/1,30/1,1234/100", ExifInterface.TAG_GPS_LATITUDE_REF, "N",
                ExifInterface.TAG_GPS_LONGITUDE, "7/1,15/1,523/100", ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
        AddWatermarkMain main = open(jpeg);
        click(main, R.id.main_tv_source_size);
        Dialog details = dialog();
        // The size line shows pixels and the file length in whole kB, using integer division by
        // 1024.
        assertEquals("40x30 px, " + new File(jpeg.getPath()).length() / 1024 + " kB",
                text(details, R.id.dialog_image_details_size_value));
        assertEquals("2024:05:17 10:20:30", text(details, R.id.dialog_image_details_date_value));
        assertEquals("Acme Cam 1", text(details, R.id.dialog_image_details_camera_value));
        // Seconds are shown whole: 12.34 becomes 12 and 5.23 becomes 5.
        assertEquals("51\u00b030'12''N", text(details, R.id.dialog_image_details_latitude_value));
        assertEquals("7\u00b015'5''W", text(details, R.id.dialog_image_details_longitude_value));
        View map = details.findViewById(R.id.dialog_image_details_btn_map);
        assertTrue(map.isEnabled());
        map.performClick();
        Intent geo = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        // The map Uri uses decimal degrees with six places, negative for west: 7 + 15 / 60 + 5.23
        // / 3600 = 7.251453. The z parameter gives the map zoom.
        assertEquals("geo:51.503429,-7.251453?z=18", geo.getData().toString());
        click(details, R.id.dialog_image_details_btn_ok);
        assertFalse(details.isShowing());
    }

    @Test
    public void job16_opensMenuOptionsAboutAndTutorial() throws Exception {
        AddWatermarkMain main = start(new Intent());
        click(main, R.id.main_ib_top_menu_right);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Six entries; the history entry opens Options on tab index 3.
        assertEquals(6, menu.getMenu().size());
        menu.getMenu().performIdentifierAction(R.id.menu_history, 0);
        Intent tab = shadowOf(main).getNextStartedActivity();
        assertEquals(Options.class.getName(), tab.getComponent().getClassName());
        assertEquals(3, tab.getIntExtra("tabIndex", -1));

        click(main, R.id.main_ib_options);
        // Each button's launch is read in order, because next() consumes one queued launch per
        // call.
        assertEquals(OptionsText.class.getName(), next(main));
        click(main, R.id.main_ib_settings);
        assertEquals(OptionsGeneral.class.getName(), next(main));
        click(main, R.id.main_iv_icon);
        assertEquals(DialogAbout.class.getName(), next(main));
        // The save dialog's about button leads to the same about screen as the app icon.
        click(SaveTest.saveDialog(main), R.id.dialog_save_ib_about);
        assertEquals(DialogAbout.class.getName(), next(main));

        click(sourceMenu(main), R.id.main_tv_menu_tutorial);
        Dialog tutorial = dialog();
        click(tutorial, R.id.video_link_1);
        // The tutorial link opens a video Uri and also closes the tutorial dialog.
        assertEquals("vnd.youtube:pN3vr-W1HOA", shadowOf(main).getNextStartedActivity().getData().toString());
        assertFalse(tutorial.isShowing());
    }

    @Test
    public void job17_backAsksBeforeQuittingAndAsksOnceForARating() {
        // With AskOnExit on, back asks before finishing.
        prefs().edit().putBoolean("AskOnExit", true).commit();
        AddWatermarkMain main = start(new Intent());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you really want to quit?", shadowOf(quit).getMessage().toString());
        assertFalse(main.isFinishing());
        press(quit, DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());

        // AskOnExit is turned off, and start count 4 with save count 10 makes back show the rating
        // request instead of quitting at once.
        prefs().edit().putBoolean("AskOnExit", false).putInt("ApplicationStartCount", 4).putInt("ApplicationSaveCount", 10).commit();
        ActivityController<AddWatermarkMain> controller = Robolectric.buildActivity(AddWatermarkMain.class, new Intent()).setup();
        main = controller.get();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.give_feedback), shadowOf(rate).getMessage().toString());
        press(rate, DialogInterface.BUTTON_POSITIVE);
        // Accepting opens the app's store page and finishes the screen.
        assertEquals("market://details?id=com.ixnenix.addwatermark.free", shadowOf(main).getNextStartedActivity().getData().toString());
        assertTrue(main.isFinishing());
        controller.pause();
        // After pause the start count is 999999, and the third start below quits on back without
        // asking, so the request appears only once.
        assertEquals(999999, prefs().getInt("ApplicationStartCount", 0));

        main = start(new Intent());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }
}
