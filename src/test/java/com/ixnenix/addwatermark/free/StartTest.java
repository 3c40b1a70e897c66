/*
 * Launches the app through SplashActivity on the paused main looper, then builds AddWatermarkMain
 * from the intent the splash started and checks its preview bitmap. Finally it renders the whole
 * window into a PNG file.
 */
package com.ixnenix.addwatermark.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program as the launcher does: SplashActivity, past its 500 ms delay, to the main
 * screen, whose preview shows the sample image with the default text watermark. Writes a
 * screenshot of the main screen to target/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void splashOpensMainScreenWithWatermarkedSample() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advancing the looper clock by 500 ms runs the splash's delayed step; with less time no
        // activity would have been started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(AddWatermarkMain.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The main screen is built from the splash's own intent. visible() attaches the window so
        // the decor view has a size to draw at.
        AddWatermarkMain main = Robolectric.buildActivity(AddWatermarkMain.class, next).setup().visible().get();
        // no other app shared the image: the bug report names none
        assertEquals("", main.sharedFrom);
        Bitmap preview = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.main_iv_preview)).getDrawable()).getBitmap();
        // the sample image fills the corner, the default text watermark sits in the middle
        int corner = preview.getPixel(2, 2);
        // Only alpha is checked, so the corner must be fully opaque whatever colour the sample has
        // there.
        assertEquals(0xFF000000, corner & 0xFF000000);
        boolean watermarked = false;
        for (int x = 0; x < preview.getWidth(); x++) {
            watermarked |= preview.getPixel(x, preview.getHeight() / 2) != corner;
        }
        assertTrue(watermarked);

        View root = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream throws.
        File png = new File(System.getProperty("user.dir"), "target/main.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // More than 1000 bytes shows the PNG holds a drawn screen, not an empty or header-only
        // write.
        assertTrue(png.length() > 1000);
    }
}
