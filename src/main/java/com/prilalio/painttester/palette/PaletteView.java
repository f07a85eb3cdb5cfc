/*
 * Draws a grid of color swatches and reports a touched cell's color to a PaletteListener. The
 * grid's outer index is the drawn column and its inner index runs bottom-up, so drawing, touch
 * lookup and selection all mirror the inner index. setColors swaps in a new grid and outlines the
 * cell that matches the listener's current color, if there is one.
 */
package com.prilalio.painttester.palette;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A Palette View that displays color swatches in a grid and allows the user to select a color cell
 */
public class PaletteView extends View {

    PaletteListener listener;
    int [][] colorGrid;
    String [][] nameGrid = new String[8][8];
    /**
     * A value of -1 means no cell is selected. selectedCol holds the outer (column) index, and
     * selectedRow holds the drawn row.
     */
    int selectedCol = -1;
    int selectedRow = -1;
    final Paint cellPaint;
    final Paint labelPaint;
    final Paint highlightPaint;

    public PaletteView(Context context) {
        super(context);
        cellPaint = new Paint();
        labelPaint = new Paint();
        highlightPaint = new Paint();
        initColors();
    }

    public PaletteView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        cellPaint = new Paint();
        labelPaint = new Paint();
        highlightPaint = new Paint();
        initColors();
    }

    public PaletteView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        cellPaint = new Paint();
        labelPaint = new Paint();
        highlightPaint = new Paint();
        initColors();
    }

    private void initColors() {
        // Until setColors is called, a placeholder grid is shown: outer index i gives saturation
        // i/8 and inner index j gives hue 40j at full value, so cell [2][3] is hue 120 at
        // saturation 0.25.
        colorGrid = new int[8][8];
        for (int row = 0; row < colorGrid.length; row += 1) {
            for(int col = 0; col < colorGrid[row].length; col += 1) {
                float [] hsv = {col * 40f, (row * 1f/colorGrid.length), 1f};
                colorGrid[row][col] = Color.HSVToColor(hsv);
            }
        }
    }

    public void setColors(int[][] colorGrid) {
        this.colorGrid = colorGrid;
        selectedCol = selectedRow = -1;
        if (listener != null) {
            int currentColor = listener.getCurrentColor();
            for(int i=0; i<colorGrid.length; i++) {
                for(int j=0; j<colorGrid[i].length; j++) {
                    if (colorGrid[i][j] == currentColor) {
                        selectedCol = i;
                        // cells are drawn bottom-up, so the drawn row is mirrored
                        selectedRow = colorGrid[i].length - j - 1;
                        // Setting i past any grid size ends the outer loop too, so only the first
                        // match is kept.
                        i = 1000;
                        break;
                    }
                }
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (colorGrid == null) return;
        cellPaint.setAlpha(255);
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextSize(12);
        int x0 = 0;
        int w = this.getWidth();
        int h = this.getHeight();
        for (int col = 0; col < colorGrid.length; col++) {
            // Integer bounds make the cells tile with no gaps: at width 100 with 8 columns the
            // edges fall at 12, 25, 37, 50 and so on, so cell widths differ by a pixel.
            int x1 = (col + 1) * w / colorGrid.length;
            int y0 = 0;
            for(int row = 0; row < colorGrid[col].length; row++) {
                int y1 = (row + 1) * h / colorGrid[col].length;
                int c = colorGrid[col][colorGrid[col].length - row - 1];
                cellPaint.setColor(c);
                canvas.drawRect(x0, y0, x1, y1, cellPaint);
                if (selectedCol == col && selectedRow == row) {
                    highlightPaint.setStrokeWidth(3);
                    highlightPaint.setColor(Color.WHITE);
                    highlightPaint.setStyle(Paint.Style.STROKE);
                    canvas.drawRect(x0, y0, x1-1, y1-1, highlightPaint);
                }
                y0 = y1;
            }
            x0 = x1;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int eventAction = event.getActionMasked();
        if (eventAction == MotionEvent.ACTION_DOWN) {
            // Clamping to 1 keeps the ceiling at least 1, so a touch at the very edge maps to
            // index 0 instead of -1.
            float x = Math.max(1, event.getX());
            float y = Math.max(1, event.getY());
            // For example, at width 800 with 8 columns, x 150 gives 1.5, ceiling 2, column 1; x
            // 800 gives column 7.
            selectedCol = (int)Math.ceil(x / this.getWidth() * colorGrid.length) - 1;
            selectedRow = (int)Math.ceil(colorGrid[0].length * (y / this.getHeight())) - 1;
            invalidate();
            if (listener != null) {
                // The drawn row is mirrored back to the inner index, matching onDraw.
                listener.onColorChanged(colorGrid[selectedCol][colorGrid[selectedCol].length - selectedRow - 1]);
            }
            // Returning true on ACTION_DOWN consumes the touch, so the rest of the gesture is
            // delivered here.
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    public void setOnColorChangedListener(PaletteListener listener) {
        this.listener = listener;
    }
}
