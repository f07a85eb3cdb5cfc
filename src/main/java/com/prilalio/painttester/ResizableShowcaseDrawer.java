/*
 * Draws the showcase through one buffer. erase fills it with the background colour, drawShowcase
 * clears a transparent circle of drawnRadius in it, and drawToCanvas copies it to the screen.
 * Sizes and touch blocking use the set radius, while the drawn circle follows an animator, so a
 * step's circle can grow in while touches already see its full size.
 */
package com.prilalio.painttester;

import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.github.amlcurran.showcaseview.ShowcaseDrawer;

/**
 * Tutorial drawer: dims the window and cuts a see-through circle whose radius the tutorial sets
 * for each step.
 */
class ResizableShowcaseDrawer implements ShowcaseDrawer {

    private final Paint eraserPaint = new Paint();
    private final Paint basicPaint = new Paint();
    private int backgroundColour;
    /**
     * radius is the one set by setShowcaseRadius, and the one touches are tested against.
     * drawnRadius is what is cut out now; it differs from radius only while growing.
     */
    private float radius;
    private float drawnRadius;
    private ValueAnimator growAnimator;

    ResizableShowcaseDrawer(Resources resources, Resources.Theme theme) {
        eraserPaint.setColor(0xFFFFFF);
        eraserPaint.setAlpha(0);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        eraserPaint.setAntiAlias(true);
    }

    /**
     * When animate is true the circle grows from nothing to radius, over the same default
     * duration as ShowcaseView's move to the new target, whose frames redraw it.
     */
    void setShowcaseRadius(int radius, boolean animate) {
        this.radius = radius;
        // Cancelling the previous animator first means only one ever writes drawnRadius.
        if (growAnimator != null) {
            growAnimator.cancel();
            growAnimator = null;
        }
        if (animate) {
            growAnimator = ValueAnimator.ofFloat(0, radius);
            growAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Only the field changes here; nothing is invalidated, so the new size appears
                    // on the next redraw.
                    drawnRadius = (Float) animation.getAnimatedValue();
                }
            });
            growAnimator.start();
        } else {
            drawnRadius = radius;
        }
    }

    @Override
    public void setShowcaseColour(int color) {
        // no ring is drawn around the circle
    }

    @Override
    public void drawShowcase(Bitmap buffer, float x, float y, float scaleMultiplier) {
        Canvas bufferCanvas = new Canvas(buffer);
        // Drawing with drawnRadius makes the cut follow the animator, and the CLEAR mode leaves
        // the circle fully transparent.
        bufferCanvas.drawCircle(x, y, drawnRadius, eraserPaint);
    }

    @Override
    public int getShowcaseWidth() {
        // Twice the set radius, for example 80 for radius 40, even while the drawn circle is still
        // smaller.
        return (int) (radius * 2);
    }

    @Override
    public int getShowcaseHeight() {
        return (int) (radius * 2);
    }

    @Override
    public float getBlockedRadius() {
        return radius;
    }

    @Override
    public void setBackgroundColour(int backgroundColor) {
        this.backgroundColour = backgroundColor;
    }

    @Override
    public void erase(Bitmap bitmapBuffer) {
        // Repaints every pixel, so a cut only shows when drawShowcase runs after this.
        bitmapBuffer.eraseColor(backgroundColour);
    }

    @Override
    public void drawToCanvas(Canvas canvas, Bitmap bitmapBuffer) {
        canvas.drawBitmap(bitmapBuffer, 0, 0, basicPaint);
    }
}
