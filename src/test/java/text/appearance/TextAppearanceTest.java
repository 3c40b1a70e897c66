/*
 * Robolectric tests build a TextAppearance from a context and a framework style and apply it to a
 * TextPaint through updateDrawState. The typeface is handed over through a CancellableFontCallback
 * made of a consumer and a fallback typeface. Results from fetchFont are kept on the instance, so
 * a second call on it answers at once. The last test loads the app.functional interfaces by name
 * through reflection and runs three of them as lambdas.
 */
package text.appearance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.TextPaint;
import android.widget.TextView;

import app.functional.Combiner;
import app.functional.Supplier;
import app.functional.Transformer;
import base.FunctionMarker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 36: a framework text appearance applied to a TextPaint, its font fetched through a callback.
 * Job 37: the app.functional interfaces compile under base.FunctionMarker.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextAppearanceTest {

    /**
     * Robolectric's application serves as the context for reading styles and creating views.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Job 36: TextAppearance.Large sets size, colour and typeface as a TextView would. */
    @Test
    public void largeTextAppearanceIsAppliedToAPaintAndItsFontArrivesAtOnce() {
        TextAppearance appearance = new TextAppearance(context, android.R.style.TextAppearance_Large);
        TextPaint paint = new TextPaint();
        // A shadow is set first so the test can see that applying a style without one clears it.
        paint.setShadowLayer(3, 1, 1, 0xFF000000);
        List<Typeface> loaded = new ArrayList<>();
        // loaded::add records every typeface the callback delivers, so its size counts deliveries.
        appearance.updateDrawState(context, paint, new CancellableFontCallback(loaded::add, Typeface.MONOSPACE));

        // A TextView given the same style supplies the expected size and colour, so nothing
        // depends on hard-coded, density-scaled values.
        TextView reference = new TextView(context);
        reference.setTextAppearance(android.R.style.TextAppearance_Large);
        assertEquals(reference.getTextSize(), paint.getTextSize(), 0f);
        assertEquals(reference.getCurrentTextColor(), paint.getColor());
        assertEquals(0f, paint.getShadowLayerRadius(), 0f); // the style has no shadow
        assertEquals(1, loaded.size()); // no font resource, so the result is final at once
        assertSame(loaded.get(0), paint.getTypeface());
        assertSame(appearance.getTypeface(), paint.getTypeface());
        assertEquals(Typeface.NORMAL, paint.getTypeface().getStyle());
    }

    /** A named family whose fetch fails keeps that family, is not retried, and cancel stops it. */
    @Test
    public void namedFamilyStaysWhenItsFetchFailsAndACancelledCallbackHearsNothing() {
        TextAppearance appearance = new TextAppearance(context, android.R.style.TextAppearance_Material_Button);
        assertEquals("sans-serif-medium", appearance.fontFamily);
        TextPaint paint = new TextPaint();
        List<Typeface> loaded = new ArrayList<>();
        appearance.updateDrawState(context, paint, new CancellableFontCallback(loaded::add, Typeface.SERIF));
        Typeface named = paint.getTypeface();
        // Before any answer arrives, the paint already holds the family's typeface created by
        // name.
        assertEquals(Typeface.create("sans-serif-medium", Typeface.NORMAL), named);
        assertTrue(loaded.isEmpty()); // the fetch answers later
        // Idling runs the posted fetch result, which hands the callback its fallback, SERIF.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(Typeface.SERIF), loaded); // the failure hands on the fallback
        assertSame(named, paint.getTypeface());

        // A second fetch on the same instance delivers the kept typeface synchronously, not the
        // fallback.
        appearance.fetchFont(context, new CancellableFontCallback(loaded::add, Typeface.SERIF));
        assertSame(named, loaded.get(1)); // not retried: the cached typeface comes at once

        // A new instance has nothing kept, so its fetch answers later. Cancelling before the idle
        // drops that answer, and the count stays at 2.
        TextAppearance other = new TextAppearance(context, android.R.style.TextAppearance_Material_Button);
        CancellableFontCallback cancelled = new CancellableFontCallback(loaded::add, Typeface.SERIF);
        other.fetchFont(context, cancelled);
        cancelled.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, loaded.size());
    }

    /** Job 37: the interfaces compile and extend the marker; the three with methods take lambdas. */
    @Test
    public void functionalInterfacesCompileUnderTheMarker() throws Exception {
        // Each of the 23 names must exist in app.functional; Class.forName throws for a missing
        // one, which fails the test.
        String[] names = {"Combiner", "Converter", "Countable", "Disposable", "Filterable", "Loadable", "Nameable",
                "Notifier", "Observable", "Persistable", "Reader", "Removable", "Resettable", "Resolver", "Sizable",
                "Sortable", "Sorter", "Supplier", "Transformer", "Validatable", "Versioned", "Watcher", "Writer"};
        for (String name : names) {
            Class<?> type = Class.forName("app.functional." + name);
            // The name is the assertion message, so a failure says which interface is not under
            // the marker.
            assertTrue(name, type.isInterface() && FunctionMarker.class.isAssignableFrom(type));
        }
        Transformer upper = data -> data.toString().toUpperCase();
        Combiner join = (first, second) -> first + "-" + second;
        Supplier mark = () -> "wm";
        // mark.get() gives "wm", upper turns it into "WM", and join gives "WM-wm".
        assertEquals("WM-wm", join.combine(upper.transform(mark.get()), mark.get()));
    }
}
