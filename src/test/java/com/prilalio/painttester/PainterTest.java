/*
 * Tests drive an RSAsyncPainter over a synthetic 60 by 40 room photo through fill, tape, brush,
 * eraser, undo, brightness and release, and judge each step by reading its output bitmap. setUp
 * rebuilds the photo for every test, and tearDown releases that test's painter. Every pixel read
 * goes through shown, so queued painter work is finished before sampling. A pixel counts as
 * painted when it differs from the photo value at index y * W + x.
 */
package com.prilalio.painttester;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * The painter as PaintActivity drives it, on a room photo: a left wall lightening towards its
 * left edge, a dark corner line at x 28 and 29, and a blue right wall.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PainterTest {
    /**
     * W and H size both the reference array and the bitmap, so the photo index for x,y is y * W +
     * x.
     */
    private static final int W = 60, H = 40;
    private static final int RED = Color.rgb(200, 40, 40), GREEN = Color.rgb(40, 180, 60);
    private int[] photo;
    private RSAsyncPainter painter;

    @Before
    public void setUp() {
        photo = new int[W * H];
        for (int i = 0; i < photo.length; i++) {
            int x = i % W;
            // Left-wall channels drop by 2 per column, from rgb(200,180,150) at x 0 to
            // rgb(146,126,96) at x 27; x 28 and 29 are the dark line and x 30 onwards is blue.
            photo[i] = x < 28 ? Color.rgb(200 - 2 * x, 180 - 2 * x, 150 - 2 * x)
                    : x < 30 ? Color.rgb(40, 40, 40) : Color.rgb(110, 140, 190);
        }
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        // The painter receives this bitmap copy, so photo stays an unchanged reference for
        // painted().
        bitmap.setPixels(photo, 0, W, 0, 0, W, H);
        painter = new RSAsyncPainter(RuntimeEnvironment.getApplication(), bitmap, () -> { });
    }

    @After
    public void tearDown() {
        painter.release();
    }

    /** The shown pixel at x,y, once the queued work is done. */
    private int shown(int x, int y) {
        // The returned string is ignored; the call is made only so that queued work is done before
        // the pixel is read.
        painter.toLogString(false);
        return painter.getOutputBitmap().getPixel(x, y);
    }

    private boolean painted(int x, int y) {
        // A pixel painted in exactly its photo colour would count as unpainted here.
        return shown(x, y) != photo[y * W + x];
    }

    @Test
    public void fillTakesOneWallGrowsShrinksAndBrightens() {
        // With 20 as the third argument the fill reaches x 4, whose channels are 20 from the seed
        // column x 14, but not x 1, whose channels are 26 away.
        painter.fill(14, 20, 20, RED);
        assertTrue(painted(14, 20));
        assertTrue(painted(4, 5));
        assertFalse(painted(1, 20));
        assertFalse(painted(40, 20));
        // The corner line keeps its own dark colour, so the fill neither crosses the line nor
        // covers it.
        assertEquals(Color.rgb(40, 40, 40), shown(28, 20));
        // the wall's shading shows through: lighter on the left
        assertTrue(Color.red(shown(5, 20)) > Color.red(shown(25, 20)));

        // Called with -1,-1, fill reworks the fill already made instead of seeding a new one: at
        // 60 it takes in x 1 and the bottom row, and at 20 it gives them back.
        painter.fill(-1, -1, 60, RED);
        assertTrue(painted(1, 20));
        assertTrue(painted(27, 39));
        assertFalse(painted(40, 20));
        painter.fill(-1, -1, 20, RED);
        assertFalse(painted(1, 20));
        assertTrue(painted(14, 20));

        // neutral is read before any setBrightness call, so it serves as the baseline for the 80
        // and 20 settings.
        int neutral = shown(14, 20);
        painter.setBrightness(80);
        assertTrue(Color.red(shown(14, 20)) > Color.red(neutral));
        painter.setBrightness(20);
        assertTrue(Color.red(shown(14, 20)) < Color.red(neutral));
        assertFalse(painted(40, 20));
    }

    @Test
    public void tapeSnapsStopsFillAndClears() {
        // near the corner line the tape snaps onto its edge
        painter.startTape(24, 20, 5);
        painter.flushTape();
        // The pixel read is used only to wait for the flushed tape to settle before the tape
        // fields are checked.
        shown(0, 0);
        assertTrue(painter.tapeStartX >= 27 && painter.tapeStartX <= 30);
        // Only x moves onto the edge; y stays where the tape was started.
        assertEquals(20, painter.tapeStartY);

        // on the plain wall it stays where drawn, across the wall
        painter.startTape(10, 0, 5);
        // Extending from y 0 to y 39 lays the tape over the full height at x 10.
        painter.extendTape(10, 39, 5);
        painter.finishTape();
        int tape = shown(10, 20);
        assertNotEquals(photo[20 * W + 10], tape);
        assertEquals(tape, shown(10, 0));
        assertEquals(tape, shown(10, 39));

        // A fill of 60 from x 20 would otherwise reach x 3, as the first test shows, so x 3
        // staying unpainted shows the tape at x 10 blocks the fill.
        painter.fill(20, 20, 60, RED);
        assertTrue(painted(20, 20));
        assertFalse(painted(3, 20));

        painter.clearTape();
        // Clearing restores the photo under the tape, and the next fill can cross x 10.
        assertEquals(photo[20 * W + 10], shown(10, 20));
        painter.fill(3, 20, 60, RED);
        assertTrue(painted(3, 20));
        assertTrue(painted(10, 20));
    }

    @Test
    public void brushEraserUndoAndRecentColors() {
        painter.fill(14, 20, 60, RED);
        painter.beginBatch();
        for (int x = 35; x <= 55; x += 2) {
            // Eleven radius-2 dabs at y 10 leave a band, so (41, 12) two rows below the centre is
            // painted and (41, 13) three rows below is not.
            painter.paintWithRadius(x, 10, 2, GREEN);
        }
        painter.endBatch();
        assertTrue(painted(41, 12));
        assertFalse(painted(41, 13));
        Integer[] colors = painter.getColors();
        // getColors makes no order promise here, so both arrays are sorted; GREEN, used eleven
        // times, appears only once.
        Arrays.sort(colors);
        Integer[] expected = {RED, GREEN};
        Arrays.sort(expected);
        assertArrayEquals(expected, colors);

        painter.beginBatch();
        // paintAt with 3 erases: both the green band at x 40 and the red fill at its seed go back
        // to the photo, while (50, 10), ten columns away, keeps its green.
        painter.paintAt(40, 10, 3);
        painter.paintAt(14, 20, 3);
        painter.endBatch();
        assertFalse(painted(40, 10));
        assertFalse(painted(14, 20));
        assertTrue(painted(50, 10));

        // Each batch is one undo step: the first undo reverses both erasures, the second the green
        // band, and the third the fill.
        painter.undo();
        assertTrue(painted(40, 10));
        assertTrue(painted(14, 20));
        painter.undo();
        assertFalse(painted(50, 10));
        assertTrue(painted(14, 20));
        painter.undo();
        assertFalse(painted(14, 20));
        // With every step undone the painter reports no changes and no used colours.
        assertFalse(painter.isModified());
        assertEquals(0, painter.getColors().length);
    }

    @Test
    public void undoneFillDoneAgainIsLoggedAndAnErasedSeedStaysErased() {
        painter.fill(14, 20, 60, RED);
        painter.undo();
        // The same fill run again after its undo still paints and marks the painter modified.
        painter.fill(14, 20, 60, RED);
        assertTrue(painted(14, 20));
        assertTrue(painter.isModified());

        // the fill's seed erased, then a stroke undone: the replay fills nothing again
        painter.paintAt(14, 20, 3);
        painter.paintWithRadius(50, 10, 2, GREEN);
        painter.undo();
        assertFalse(painted(14, 20));
        // The eraser only covers the seed area, so (4, 5), ten columns away, still shows the fill.
        assertTrue(painted(4, 5));
    }

    @Test
    public void releaseWhileTheWorkerWaitsForItsCallbackEndsTheWorker() throws Exception {
        // The thread is fetched before any work, so this is the worker the constructor started.
        Thread worker = ReflectionHelpers.getField(painter, "workerThread");
        painter.fill(14, 20, 20, RED);
        // the worker posts its callback to the paused main looper and waits for it
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        painter.release();
        // The check runs right after release with no wait, so release itself must end the worker.
        assertFalse(worker.isAlive());
    }
}
