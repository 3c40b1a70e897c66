/*
 * Robolectric tests drive AddWatermarkMain through saving, from the share intent to the file the
 * test media provider receives. Each test writes a JPEG into the temp directory with image, opens
 * the activity on it with open, reaches the save dialog with saveDialog, and presses save with
 * save. setUp routes MediaStore inserts to MediaStoreProvider and runs paused AsyncTasks inline.
 * Because of that, once save has idled the main looper the work is done. Assertions then read
 * MediaStoreProvider.names, the saved file, the activity's fields and the default shared
 * preferences. The helpers depend on that order: a dialog exists only after the activity has been
 * set up.
 */
package com.ixnenix.addwatermark.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

/** Saving from the main screen: the save dialog, WatermarkTask and what it writes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveTest {
    /**
     * Opaque fill for every test image. Its red channel 0x20 and blue channel 0xC0 are what the
     * first test looks for in the saved corner.
     */
    static final int BLUE = 0xFF2040C0;

    @Before
    public void setUp() {
        mediaStore();
    }

    /** The test media provider, and saving run at once. */
    static void mediaStore() {
        // MediaStore content URIs use the "media" authority, so the app's inserts land in
        // MediaStoreProvider, whose names list and file lookup the tests read back.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // An executor that calls run directly makes each AsyncTask's background work run on the
        // calling thread. Without it, save's looper idle would return before the file is written.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Builds a solid BLUE bitmap of the given size and writes it at JPEG quality 95 under the
     * given name in java.io.tmpdir, then returns a file Uri to it. A later call with the same name
     * overwrites the file.
     */
    static Uri image(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(BLUE);
        File file = new File(System.getProperty("java.io.tmpdir"), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return Uri.fromFile(file);
    }

    static AddWatermarkMain open(Uri uri) {
        // Opens the activity as another app's share would: ACTION_SEND with an image type and the
        // picture in EXTRA_STREAM.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, uri);
        // setup() takes the activity through create, start, resume and visible before the test
        // touches its views.
        return Robolectric.buildActivity(AddWatermarkMain.class, intent).setup().get();
    }

    static Dialog saveDialog(AddWatermarkMain main) {
        // The save entry sits in the popup menu of the top-right button; getLatestDialog then
        // returns the dialog that entry showed.
        main.findViewById(R.id.main_ib_top_menu_right).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_save, 0);
        return ShadowDialog.getLatestDialog();
    }

    static void save(Dialog dialog) {
        dialog.findViewById(R.id.dialog_save_btn_save).performClick();
        // Draining the main looper runs whatever the click posted, including the task's completion
        // steps, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savesTheWatermarkedImageWithinTheFreeLimit() throws Exception {
        // A 1600 by 1200 source is larger than the free limit, so the saved copy is expected
        // scaled: 1600 to 1024 wide and 1200 × 1024 / 1600 = 768 high.
        Uri photo = image("photo.jpg", 1600, 1200);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Testcam");
        exif.setAttribute(ExifInterface.TAG_PIXEL_X_DIMENSION, "1600");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "48/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, "200");
        // Rewrites the file with the four tags set above, which the saved copy must carry over.
        exif.saveAttributes();
        // a big-endian (Motorola) source, while the saved JPEG has no EXIF of its own
        assertTrue(new String(Files.readAllBytes(new File(photo.getPath()).toPath()), StandardCharsets.ISO_8859_1).contains("Exif\0\0MM"));
        AddWatermarkMain main = open(photo);
        Dialog dialog = saveDialog(main);
        EditText name = dialog.findViewById(R.id.dialog_save_et_target);
        // The suggested target name is the source's base name with "_wm" added.
        assertEquals("photo_wm", name.getText().toString());
        // the format follows the chosen entry; .png is offered only when licensed: the test starts behind it
        Spinner format = dialog.findViewById(R.id.dialog_save_spn_extension);
        // Selecting spinner position 1 gives formatIndex 2, so the index the activity keeps is not
        // the spinner position itself.
        format.getOnItemSelectedListener().onItemSelected(format, null, 1, 1);
        assertEquals(2, main.formatIndex);
        // Back to position 0 so the save goes out as .jpg, as the name assertion below expects.
        format.getOnItemSelectedListener().onItemSelected(format, null, 0, 0);
        save(dialog);

        assertEquals("photo_wm.jpg", MediaStoreProvider.names.get(0));
        Bitmap result = BitmapFactory.decodeFile(MediaStoreProvider.file(main.targetUri).getPath());
        assertEquals(1024, result.getWidth());
        assertEquals(768, result.getHeight());
        // The corner at (2, 2) must keep the source's blue. Red and blue are each allowed 16
        // levels of drift for JPEG loss.
        int corner = result.getPixel(2, 2);
        assertTrue(Math.abs(((corner >> 16) & 0xFF) - 0x20) < 16 && Math.abs((corner & 0xFF) - 0xC0) < 16);
        boolean watermarked = false;
        // Any pixel on the middle row y = 384 that differs from the corner shows the watermark was
        // drawn across the centre.
        for (int x = 0; x < 1024; x++) {
            watermarked |= result.getPixel(x, 384) != corner;
        }
        assertTrue(watermarked);
        // Index 0 of the history keys holds the newest save's name and Uri.
        assertEquals("photo_wm.jpg", PreferenceManager.getDefaultSharedPreferences(main).getString("HistoryFileName0", ""));
        assertEquals(main.targetUri.toString(), PreferenceManager.getDefaultSharedPreferences(main).getString("HistoryFileUris[0]", ""));
        // the EXIF data of the source is copied, with the size of the saved image
        ExifInterface savedExif = new ExifInterface(MediaStoreProvider.file(main.targetUri).getPath());
        assertEquals("Testcam", savedExif.getAttribute(ExifInterface.TAG_MAKE));
        // The pixel width tag is rewritten from the source's 1600 to the saved 1024, while the
        // other tags are copied as they were.
        assertEquals("1024", savedExif.getAttribute(ExifInterface.TAG_PIXEL_X_DIMENSION));
        assertEquals("48/1,30/1,0/1", savedExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        assertEquals("200", savedExif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
        // Saving ends with an alert dialog left showing.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void savesAStickerAsPictureWatermark() throws Exception {
        // Settings are committed before the activity starts so it reads them. They set watermark
        // type 2 with the sticker named "0003", transparency 0 and alignment 1, plus a three-entry
        // recent list 0001, 0003, 0005 with their Uris.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("WatermarkType", 2).putString("WatermarkFileName", "0003")
                .putInt("WatermarkTransparency", 0).putInt("WatermarkAlignment", 1)
                .putString("WatermarkImageFileNameRecent[0]", "0001").putString("WatermarkImageFileUriRecent[0]", "content://a/1")
                .putString("WatermarkImageFileNameRecent[1]", "0003").putString("WatermarkImageFileUriRecent[1]", "content://a/3")
                .putString("WatermarkImageFileNameRecent[2]", "0005").putString("WatermarkImageFileUriRecent[2]", "content://a/5").commit();
        AddWatermarkMain main = open(image("sticker.jpg", 400, 300));
        save(saveDialog(main));
        // the chosen sticker moves to the front of the recent list, each name keeping its Uri
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // "0003" moves from the middle slot to slot 0, and 0001 and 0005 keep their relative order
        // behind it.
        assertEquals("0003 0001 0005", prefs.getString("WatermarkImageFileNameRecent[0]", "") + " "
                + prefs.getString("WatermarkImageFileNameRecent[1]", "") + " " + prefs.getString("WatermarkImageFileNameRecent[2]", ""));
        // The expected string starts with a space because the Uri read from slot 0 is empty, while
        // slots 1 and 2 hold the Uris of 0001 and 0005.
        assertEquals(" content://a/1 content://a/5", prefs.getString("WatermarkImageFileUriRecent[0]", "") + " "
                + prefs.getString("WatermarkImageFileUriRecent[1]", "") + " " + prefs.getString("WatermarkImageFileUriRecent[2]", ""));
        Bitmap result = BitmapFactory.decodeFile(MediaStoreProvider.file(main.targetUri).getPath());
        Bitmap sticker = BitmapFactory.decodeResource(main.getResources(), R.drawable.sample_watermark_flowers);
        // The centre of the 400 by 300 result, (200, 150), is compared with the centre of the
        // flowers drawable.
        int expected = sticker.getPixel(sticker.getWidth() / 2, sticker.getHeight() / 2);
        int actual = result.getPixel(200, 150);
        // Shifts 0, 8 and 16 compare blue, green and red, each within 16 levels; alpha is not
        // compared.
        for (int shift = 0; shift <= 16; shift += 8) {
            assertTrue(Math.abs(((expected >> shift) & 0xFF) - ((actual >> shift) & 0xFF)) < 16);
        }
    }

    @Test
    public void savesEveryImageOfABatchFromThePictureBrowser() throws Exception {
        AddWatermarkMain main = open(image("first.jpg", 400, 300));
        // The top-left button opens a menu dialog whose multiple-selection entry starts
        // PictureBrowser for a result.
        main.findViewById(R.id.main_ib_top_menu_left).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.main_ib_menu_select_multiple).performClick();
        Intent browse = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PictureBrowser.class.getName(), browse.getComponent().getClassName());
        ArrayList<Uri> picked = new ArrayList<>();
        picked.add(image("a.jpg", 400, 300));
        picked.add(image("b.jpg", 300, 400));
        // Hands back what PictureBrowser would return: the picked Uris as an EXTRA_STREAM list.
        // The second picture is portrait, 300 by 400.
        shadowOf(main).receiveResult(browse, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(Intent.EXTRA_STREAM, picked));
        // The choice dialog's open button asks for confirmation, and the positive button starts
        // the batch; idling lets every save finish.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_choice_btn_open).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // One save per picked image, in pick order, each named after its own source.
        assertEquals(Arrays.asList("a_wm.jpg", "b_wm.jpg"), MediaStoreProvider.names);
        Bitmap second = BitmapFactory.decodeFile(MediaStoreProvider.file(main.savedUris.get(1)).getPath());
        // The portrait image is below the size limit, so it keeps 300 by 400; savedUris holds the
        // batch results in the same order.
        assertEquals(300, second.getWidth());
        assertEquals(400, second.getHeight());
    }

    @Test
    public void sharesTheSavedImageWhenAsked() throws Exception {
        AddWatermarkMain main = open(image("share.jpg", 400, 300));
        Dialog dialog = saveDialog(main);
        // the box is disabled in the free version: the test starts behind it
        dialog.findViewById(R.id.dialog_save_cb_autoshare).performClick();
        save(dialog);
        // With auto-share on, saving starts a chooser whose wrapped intent sends the saved Uri.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(main.targetUri, share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aMissingSourceEndsInTheErrorDialogWithItsBugReport() throws Exception {
        Uri gone = image("gone.jpg", 400, 300);
        AddWatermarkMain main = open(gone);
        // The file is deleted after the activity has taken the Uri, so opening works but the save
        // cannot read the source.
        new File(gone.getPath()).delete();
        save(saveDialog(main));
        // Nothing reaches the media provider when the source is gone.
        assertTrue(MediaStoreProvider.names.isEmpty());
        // The error dialog is the androidx AlertDialog, not the framework one, so it is fetched
        // through ShadowDialog rather than ShadowAlertDialog.
        androidx.appcompat.app.AlertDialog error = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button starts a chooser whose wrapped intent carries the report text,
        // including the failure message with the source's file name.
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Source image not found: gone.jpg"));
    }

    @Test
    public void withoutASourceTheSampleImageIsSaved() {
        // No intent, so the bundled sample is saved: named from "sample" and 800 pixels wide.
        AddWatermarkMain main = Robolectric.buildActivity(AddWatermarkMain.class).setup().get();
        save(saveDialog(main));
        assertEquals("sample_wm.jpg", MediaStoreProvider.names.get(0));
        Bitmap result = BitmapFactory.decodeFile(MediaStoreProvider.file(main.targetUri).getPath());
        assertEquals(800, result.getWidth());
    }

    @Test
    public void theChosenCustomFolderIsStored() throws Exception {
        AddWatermarkMain main = open(image("folder.jpg", 40, 30));
        Dialog dialog = saveDialog(main);
        // Choosing the custom folder and pressing browse starts DialogBrowse for a result.
        dialog.findViewById(R.id.dialog_save_rb_custom_folder).performClick();
        dialog.findViewById(R.id.dialog_save_ib_browse).performClick();
        Intent browse = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DialogBrowse.class.getName(), browse.getComponent().getClassName());
        // The returned "CustomTargetFolder" extra is stored under the same preference key, and the
        // dialog's path label shows it with a trailing slash.
        shadowOf(main).receiveResult(browse, Activity.RESULT_OK, new Intent().putExtra("CustomTargetFolder", "/sdcard/Marked"));
        assertEquals("/sdcard/Marked", PreferenceManager.getDefaultSharedPreferences(main).getString("CustomTargetFolder", ""));
        assertEquals("/sdcard/Marked/", ((TextView) dialog.findViewById(R.id.dialog_save_tv_targetpath)).getText().toString());
    }
}
