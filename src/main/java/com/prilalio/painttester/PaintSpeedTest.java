/*
 * Times one flood fill from the centre of a new 512x512 bitmap, including the output bitmap call,
 * then releases the painter and bitmap and turns the elapsed milliseconds into a score.
 */
package com.prilalio.painttester;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Static class to test how fast the phone is
 *
 */
public class PaintSpeedTest {

    public static int measurePaintSpeed(Context ctx) {
        Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);

        RenderScriptPainter workPaint = new RenderScriptPainter(ctx, bitmap);

        long startTime = System.currentTimeMillis();

        workPaint.fill(256, 256, 50, Color.WHITE);

        workPaint.getOutputBitmap();

        long finishTime = System.currentTimeMillis();

        workPaint.release();
        bitmap.recycle();
        System.gc();

        // Elapsed time is floored at 1 ms so the division never hits zero; 100 ms scores
        // 204800/100 = 2048.
        return (int) (204800L / Math.max(1, finishTime - startTime));
    }

}
