/*
 * Draws a radio button with a white outline while it is checked, so the chosen palette group
 * stands out.
 */
package com.prilalio.painttester.palette;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * A radio button that has a "selected" state appearance
 */
class PaletteGroupButton extends RadioButton {
    final Paint borderPaint = new Paint();
    public PaletteGroupButton(Context context) {
        super(context);
    }

    public PaletteGroupButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PaletteGroupButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isChecked()) {
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setColor(Color.WHITE);
            borderPaint.setStrokeWidth(2);
            // The two-pixel stroke is centered on the rectangle's edges, so the view's bounds clip
            // its outer half; the right and bottom edges sit one pixel in.
            canvas.drawRect(0, 0, getWidth()-1, getHeight()-1, borderPaint);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // The checked state changes the drawing, so the view is redrawn right away.
        invalidate();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        invalidate();
    }
}
