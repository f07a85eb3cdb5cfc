/*
 * Fills out with one candidate index per grid cell, row-major over rows * cols cells. The single
 * invoke unpacks the ranges and count, and matchColors scores every candidate against each cell's
 * target saturation and value. rows, cols, candidates and an out of at least rows * cols ints must
 * be set before invoking.
 */
package com.prilalio.painttester.palette;

import java.nio.ByteBuffer;

/**
 * The color match script. res/raw/colormatch names this class, and the RenderScript runtime runs
 * it for ColorMatchScript: setVar, bindAllocation and invoke reach setVar, bind and invoke here by
 * slot number (0 the output indices, 1 rows, 2 cols, 3 the candidates as HSV float triples).
 * Allocations arrive as their arrays, invoke arguments as the FieldPacker's little-endian bytes.
 */
public class ColorMatchProgram {
    private int[] out;
    private int rows, cols;
    /**
     * Three floats per candidate: hue in degrees, then saturation, then value.
     */
    private float[] candidates;

    public void setVar(int slot, Object value) {
        switch (slot) {
            case 1: rows = (Integer) value; break;
            case 2: cols = (Integer) value; break;
            default: throw new IllegalArgumentException("colormatch has no variable " + slot);
        }
    }

    public void bind(int slot, Object data) {
        switch (slot) {
            case 0: out = (int[]) data; break;
            case 3: candidates = (float[]) data; break;
            default: throw new IllegalArgumentException("colormatch has no allocation " + slot);
        }
    }

    public void invoke(int slot, ByteBuffer args) {
        if (slot != 0) {
            throw new IllegalArgumentException("colormatch has no function " + slot);
        }
        // Arguments are six 4-byte floats, the hue, saturation and value ranges each as min then
        // max, followed by the int count at byte 24.
        matchColors(args.getFloat(0), args.getFloat(4), args.getFloat(8), args.getFloat(12),
                args.getFloat(16), args.getFloat(20), args.getInt(24));
    }

    /**
     * For each cell, row-major, the index of the candidate nearest its target: saturation steps
     * over the columns and value over the rows through their ranges, and a candidate whose hue is
     * outside the hue range comes after every one inside it.
     */
    private void matchColors(float hueMin, float hueMax, float satMin, float satMax,
            float valMin, float valMax, int count) {
        // count is capped at the number of whole triples in candidates; with count 0 every cell
        // gets index 0.
        count = Math.min(count, candidates.length / 3);
        for (int row = 0; row < rows; row++) {
            // With 5 rows from 0 to 1, row 2 targets 0.5; a single row divides by 1 and takes
            // valMin.
            float value = valMin + (valMax - valMin) * row / Math.max(rows - 1, 1);
            for (int col = 0; col < cols; col++) {
                float saturation = satMin + (satMax - satMin) * col / Math.max(cols - 1, 1);
                int best = 0;
                float bestDistance = Float.MAX_VALUE;
                for (int i = 0; i < count; i++) {
                    float ds = candidates[3 * i + 1] - saturation;
                    float dv = candidates[3 * i + 2] - value;
                    float distance = ds * ds + dv * dv;
                    float outside = hueOutside(candidates[3 * i], hueMin, hueMax);
                    if (outside > 0) {
                        // With saturation and value in 0 to 1, ds * ds + dv * dv is at most 2. The
                        // added 4 therefore ranks an out-of-range hue behind every in-range one,
                        // and outside / 360 prefers the nearer hue among those.
                        distance += 4 + outside / 360;
                    }
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = i;
                    }
                }
                out[row * cols + col] = best;
            }
        }
    }

    /** Degrees from hue to the range, taking hues modulo 360; 0 inside it. */
    private static float hueOutside(float hue, float min, float max) {
        float best = 360;
        for (int turn = -1; turn <= 1; turn++) {
            float h = hue + 360 * turn;
            // Trying the hue shifted by -360, 0 and +360 handles the wrap-around: for the range 0
            // to 30, hue 350 is 10 degrees outside, found via -10.
            best = Math.min(best, h < min ? min - h : h > max ? h - max : 0);
        }
        return best;
    }
}
