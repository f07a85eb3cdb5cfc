/*
 * Keeps the editor's per-pixel state in flat row-major int arrays, indexed y * width + x, and
 * turns each invoke into an edit: flood fill, recolor, brush discs, tape, edge snapping or a color
 * list. Each edit redraws only the rectangle it changed into out through touched and compose,
 * unless compositing is set; then out waits for an explicit compose invoke. A fill stays pending,
 * flagged in pending and listed in queue, until a later edit commits it or a refill cancels it.
 * replace reuses queue, so edits commit first. reset copies out into photo, so out must hold the
 * photo at that point.
 */
package com.prilalio.painttester;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The painter script. res/raw/painter names this class, and the RenderScript runtime runs it for
 * PainterScript: setVar, bindAllocation and invoke reach setVar, bind and invoke here by the slot
 * numbers PainterScript declares. Allocations arrive as their int arrays, one int per pixel (ARGB
 * for the photo and the output), and invoke arguments as the FieldPacker's little-endian bytes.
 *
 * Per pixel the script keeps the photo, the paint color (0 where unpainted), a mark for the pending
 * fill, the tape and the photo's edge strength. The output shows the photo, painted pixels in the
 * paint color scaled by the photo's lightness and the brightness, and the tape on top.
 */
public class PainterProgram {
    private static final int TAPE_COLOR = 0xFF3C78D8;
    /**
     * A pixel counts as tape when its distance to the segment is at most 2, so a horizontal stroke
     * is 5 pixels tall.
     */
    private static final float TAPE_HALF_WIDTH = 2f;
    /** Output around a rectangle to compose also takes in the tape's width. */
    private static final int TAPE_MARGIN = 3;
    /** Tape snaps only to edges at least this strong. */
    private static final int SNAP_MIN_EDGE = 8;

    private int width, height;
    private int brightness = 50;
    /**
     * While this is true, touched does nothing and edits only change state; the caller composes
     * the area afterwards with invoke 5.
     */
    private boolean compositing;
    private int colorCount;
    /** The tape segment being dragged, drawn until it is added to the tape or dropped. */
    private int segX0, segY0, segX1, segY1;
    private boolean dragging;

    private int[] photo, tape, edge, pending, paint, queue, pointX, pointY, colors, snapPoint, probe, out;

    /** The pending fill: its pixels are the first pendingCount entries of queue. */
    private int pendingCount, pendingColor;
    private int seedX = -1, seedY = -1;
    private int fillMinX, fillMinY, fillMaxX, fillMaxY;

    public void setVar(int slot, Object value) {
        switch (slot) {
            case 0: width = (Integer) value; break;
            case 1: height = (Integer) value; break;
            case 2: brightness = (Integer) value; break;
            // Arrives as a byte buffer, and any nonzero first byte turns compositing on.
            case 10: compositing = ((ByteBuffer) value).get(0) != 0; break;
            case 14: colorCount = (Integer) value; break;
            // Setting any end of the segment starts a drag, so compose draws the segment as tape
            // until addTape or dropSegment ends it.
            case 17: segX0 = (Integer) value; dragging = true; break;
            case 18: segY0 = (Integer) value; dragging = true; break;
            case 19: segX1 = (Integer) value; dragging = true; break;
            case 20: segY1 = (Integer) value; dragging = true; break;
            case 22: probe = (int[]) value; break;
            case 23: out = (int[]) value; break;
            default: throw new IllegalArgumentException("painter has no variable " + slot);
        }
    }

    public void bind(int slot, Object data) {
        int[] a = (int[]) data;
        switch (slot) {
            case 3: photo = a; break;
            case 4: tape = a; break;
            case 5: edge = a; break;
            case 6: pending = a; break;
            case 7: paint = a; break;
            case 8: queue = a; break;
            case 9: case 25: break; // bound by PainterScript, not used by this script
            case 11: pointX = a; break;
            case 12: pointY = a; break;
            case 13: colors = a; break;
            case 21: snapPoint = a; break;
            default: throw new IllegalArgumentException("painter has no allocation " + slot);
        }
    }

    public void invoke(int slot, ByteBuffer args) {
        switch (slot) {
            case 0: reset(); break;
            case 1: gatherColors(); break;
            case 2: probe(args.getInt(0), args.getInt(4)); break;
            case 3: computeEdges(); break;
            // The rectangle is given as inclusive pixel bounds x0, y0, x1, y1. It is widened by
            // TAPE_MARGIN on each side and clipped by compose.
            case 5: compose(args.getInt(0) - TAPE_MARGIN, args.getInt(4) - TAPE_MARGIN,
                    args.getInt(8) + TAPE_MARGIN, args.getInt(12) + TAPE_MARGIN); break;
            case 6: clearPaint(); break;
            case 7: commitFill(); break;
            case 8: cancelFill(); break;
            case 9: fill(args.getInt(0), args.getInt(4), args.getInt(8), args.getInt(12)); break;
            case 10: replace(args.getInt(0), args.getInt(4), args.getInt(8)); break;
            case 11: paintDisc(args.getInt(0), args.getInt(4), args.getInt(8), args.getInt(12)); break;
            case 12: paintPoints(args.getInt(0), args.getInt(4), args.getInt(8)); break;
            case 13: addTape(); break;
            case 14: dropSegment(); break;
            case 15: clearTape(); break;
            case 16: snap(args.getInt(0), args.getInt(4), args.getInt(8)); break;
            default: throw new IllegalArgumentException("painter has no function " + slot);
        }
    }

    /** The photo is taken from the output; paint, fill and tape start empty. */
    private void reset() {
        // edge is left as it was, so fills and snap use the old photo's edges until computeEdges
        // runs.
        System.arraycopy(out, 0, photo, 0, width * height);
        for (int[] a : new int[][]{paint, pending, tape}) {
            if (a != null) {
                Arrays.fill(a, 0);
            }
        }
        pendingCount = 0;
        seedX = seedY = -1;
        dragging = false;
    }

    private void touched(int x0, int y0, int x1, int y1) {
        if (!compositing) {
            compose(x0, y0, x1, y1);
        }
    }

    private static int lightness(int c) {
        // The weights 77 + 150 + 29 sum to 256, so the shift gives 0 to 255; white gives 255 * 256
        // >> 8 = 255.
        return (((c >> 16) & 0xff) * 77 + ((c >> 8) & 0xff) * 150 + (c & 0xff) * 29) >> 8;
    }

    private void compose(int x0, int y0, int x1, int y1) {
        x0 = Math.max(x0, 0);
        y0 = Math.max(y0, 0);
        x1 = Math.min(x1, width - 1);
        y1 = Math.min(y1, height - 1);
        // 16.16 factor per photo lightness: a paint color shows as itself at about 80% lightness,
        // and brightness 0 to 100 scales that by 0.5 to 1.5.
        int[] factor = new int[256];
        // With brightness 50, scale is about 321.3. Lightness 204 then gives a factor near 65536,
        // that is 1.0, and lightness 255 gives about 1.25, where the Math.min calls clip channels
        // at 255.
        float scale = (50 + brightness) / 100f * 1.25f / 255f * 65536f;
        for (int l = 0; l < 256; l++) {
            factor[l] = (int) (l * scale);
        }
        for (int y = y0; y <= y1; y++) {
            for (int x = x0, i = y * width + x0; x <= x1; x++, i++) {
                int p = photo[i];
                // The pending color overrides stored paint, and tape, whether stored or the live
                // drag, overrides both.
                int c = pending[i] != 0 ? pendingColor : paint[i];
                if (tape[i] != 0 || (dragging && onSegment(x, y))) {
                    out[i] = TAPE_COLOR;
                } else if (c != 0) {
                    int f = factor[lightness(p)];
                    // Alpha stays the photo's, and each channel is the paint channel times the
                    // 16.16 factor.
                    out[i] = (p & 0xff000000)
                            | Math.min(255, (((c >> 16) & 0xff) * f) >> 16) << 16
                            | Math.min(255, (((c >> 8) & 0xff) * f) >> 16) << 8
                            | Math.min(255, ((c & 0xff) * f) >> 16);
                } else {
                    out[i] = p;
                }
            }
        }
    }

    private boolean onSegment(int x, int y) {
        float dx = segX1 - segX0, dy = segY1 - segY0;
        float len2 = dx * dx + dy * dy;
        // t is the pixel's projection onto the segment, clamped to its ends; a zero-length segment
        // measures from its start. For (0,0) to (10,0) and pixel (5,2), t is 0.5, the nearest
        // point is (5,0), and the squared distance 4 is within 2 * 2.
        float t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - segX0) * dx + (y - segY0) * dy) / len2));
        float ex = segX0 + t * dx - x, ey = segY0 + t * dy - y;
        return ex * ex + ey * ey <= TAPE_HALF_WIDTH * TAPE_HALF_WIDTH;
    }

    /** Sobel gradient of the photo's lightness, 0 to 255. */
    private void computeEdges() {
        int[] l = new int[width * height];
        for (int i = 0; i < l.length; i++) {
            l[i] = lightness(photo[i]);
        }
        for (int y = 0; y < height; y++) {
            // Rows and columns past the border repeat the edge row or column, so border pixels get
            // a gradient too.
            int up = Math.max(y - 1, 0) * width, row = y * width, down = Math.min(y + 1, height - 1) * width;
            for (int x = 0; x < width; x++) {
                int left = Math.max(x - 1, 0), right = Math.min(x + 1, width - 1);
                int gx = l[up + right] + 2 * l[row + right] + l[down + right]
                        - l[up + left] - 2 * l[row + left] - l[down + left];
                int gy = l[down + left] + 2 * l[down + x] + l[down + right]
                        - l[up + left] - 2 * l[up + x] - l[up + right];
                // Each of gx and gy is at most 4 * 255 = 1020, so their sum shifted by 3 tops out
                // at 2040 >> 3 = 255.
                edge[row + x] = Math.min(255, (Math.abs(gx) + Math.abs(gy)) >> 3);
            }
        }
    }

    /**
     * Color distance, squared: a change in lightness counts a quarter as much as one in hue, so a
     * fill follows a wall through its shading.
     */
    private static int distance(int a, int b) {
        int dr = ((a >> 16) & 0xff) - ((b >> 16) & 0xff);
        int dg = ((a >> 8) & 0xff) - ((b >> 8) & 0xff);
        int db = (a & 0xff) - (b & 0xff);
        int sum = dr + dg + db;
        // Subtracting the square of the channel sum over 4 discounts a shift shared by all
        // channels: 20 on every channel scores 1200 - 900 = 300, the same as 20 on one channel
        // alone. The result is never negative.
        return dr * dr + dg * dg + db * db - sum * sum / 4;
    }

    /**
     * A pending fill over the unpainted pixels connected to the seed whose photo color is within
     * the tolerance of the seed's. It spreads through 4-neighbours, not past tape and not on from
     * a pixel on an edge stronger than the tolerance allows. Negative x,y fill again from the last
     * seed; a new seed first commits the fill still pending. A fill of color 0 paints nothing.
     */
    private void fill(int x, int y, int tolerance, int color) {
        // Returns before committing, so a pending fill stays as it was.
        if (color == 0) {
            return;
        }
        if (x >= 0 && y >= 0) {
            // Committing before moving the seed keeps the previous fill. A refill instead cancels
            // it, so retrying with another tolerance or color replaces the last fill.
            commitFill();
            seedX = x;
            seedY = y;
        } else {
            cancelFill();
        }
        if (seedX < 0 || seedY < 0 || seedX >= width || seedY >= height) {
            return;
        }
        int seed = seedY * width + seedX;
        // A seed on paint or tape fills nothing, but the seed is still kept for a later refill.
        if (paint[seed] != 0 || tape[seed] != 0) {
            return;
        }
        final int ref = photo[seed];
        // distance is squared, so the tolerance is squared too: tolerance 25 gives a limit of 625
        // and an edgeLimit of 16 + 400 / 25 = 32.
        final int limit = tolerance * tolerance;
        final int edgeLimit = 16 + tolerance * 16 / 25;
        pendingColor = color;
        // A pixel is flagged before it is queued, so none is queued twice and tail never passes
        // width * height.
        pending[seed] = 1;
        queue[0] = seed;
        int head = 0, tail = 1;
        fillMinX = fillMaxX = seedX;
        fillMinY = fillMaxY = seedY;
        while (head < tail) {
            int p = queue[head++];
            int px = p % width, py = p / width;
            fillMinX = Math.min(fillMinX, px);
            fillMaxX = Math.max(fillMaxX, px);
            fillMinY = Math.min(fillMinY, py);
            fillMaxY = Math.max(fillMaxY, py);
            // The seed always spreads, even on an edge. Every pixel is compared with the seed's
            // color, not with its neighbour's, so gradual shading cannot carry the fill along step
            // by step.
            if (p != seed && edge[p] >= edgeLimit) {
                continue;
            }
            for (int n : neighbours(p)) {
                if (n >= 0 && pending[n] == 0 && paint[n] == 0 && tape[n] == 0 && distance(photo[n], ref) <= limit) {
                    pending[n] = 1;
                    queue[tail++] = n;
                }
            }
        }
        pendingCount = tail;
        touched(fillMinX, fillMinY, fillMaxX, fillMaxY);
    }

    /** The 4-neighbours of pixel p, -1 past the photo's border. */
    private int[] neighbours(int p) {
        int px = p % width, py = p / width;
        return new int[]{px > 0 ? p - 1 : -1, px < width - 1 ? p + 1 : -1,
                py > 0 ? p - width : -1, py < height - 1 ? p + width : -1};
    }

    private void commitFill() {
        // No redraw is needed here: compose already shows pending pixels in pendingColor, which is
        // what paint holds after this loop.
        for (int i = 0; i < pendingCount; i++) {
            int p = queue[i];
            paint[p] = pendingColor;
            pending[p] = 0;
        }
        pendingCount = 0;
    }

    private void cancelFill() {
        if (pendingCount > 0) {
            for (int i = 0; i < pendingCount; i++) {
                pending[queue[i]] = 0;
            }
            pendingCount = 0;
            touched(fillMinX, fillMinY, fillMaxX, fillMaxY);
        }
    }

    /** The paint color at x,y, the pending fill's included, 0 where unpainted. */
    private void probe(int x, int y) {
        int c = 0;
        if (x >= 0 && y >= 0 && x < width && y < height) {
            int p = y * width + x;
            c = pending[p] != 0 ? pendingColor : paint[p];
        }
        probe[0] = c;
    }

    /** The connected area painted in the color under x,y takes the new color. */
    private void replace(int x, int y, int color) {
        // Commits first because the flood below reuses queue, which holds the pending fill's
        // pixels.
        commitFill();
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return;
        }
        int seed = y * width + x;
        int old = paint[seed];
        // Unpainted pixels are left alone. old == color must also stop here, since recolored
        // pixels would still match old and be queued again without end.
        if (old == 0 || old == color) {
            return;
        }
        // Recoloring a pixel as it is queued marks it visited, because its paint no longer equals
        // old. Tape does not stop this flood; only the paint color does.
        paint[seed] = color;
        queue[0] = seed;
        int head = 0, tail = 1;
        int x0 = x, y0 = y, x1 = x, y1 = y;
        while (head < tail) {
            int p = queue[head++];
            int px = p % width, py = p / width;
            x0 = Math.min(x0, px);
            x1 = Math.max(x1, px);
            y0 = Math.min(y0, py);
            y1 = Math.max(y1, py);
            for (int n : neighbours(p)) {
                if (n >= 0 && paint[n] == old) {
                    paint[n] = color;
                    queue[tail++] = n;
                }
            }
        }
        touched(x0, y0, x1, y1);
    }

    /** Paints a disc; color 0 erases. Paint does not go on the tape. */
    private void disc(int x, int y, int radius, int color) {
        int r2 = radius * radius;
        for (int py = Math.max(y - radius, 0); py <= Math.min(y + radius, height - 1); py++) {
            for (int px = Math.max(x - radius, 0); px <= Math.min(x + radius, width - 1); px++) {
                if ((px - x) * (px - x) + (py - y) * (py - y) <= r2) {
                    int p = py * width + px;
                    // Erasing clears pixels under tape too, while painting skips taped pixels.
                    // Radius 0 touches only the centre pixel.
                    if (color == 0 || tape[p] == 0) {
                        paint[p] = color;
                    }
                }
            }
        }
    }

    private void paintDisc(int x, int y, int radius, int color) {
        commitFill();
        disc(x, y, radius, color);
        touched(x - radius, y - radius, x + radius, y + radius);
    }

    /** A disc at each of count points, x in one allocation and y in the other. */
    private void paintPoints(int count, int radius, int color) {
        commitFill();
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
        for (int i = 0; i < count; i++) {
            disc(pointX[i], pointY[i], radius, color);
            x0 = Math.min(x0, pointX[i]);
            y0 = Math.min(y0, pointY[i]);
            x1 = Math.max(x1, pointX[i]);
            y1 = Math.max(y1, pointY[i]);
        }
        // With no points the bounds still hold the MAX and MIN sentinels, so the redraw is
        // skipped.
        if (count > 0) {
            touched(x0 - radius, y0 - radius, x1 + radius, y1 + radius);
        }
    }

    /** The dragged segment joins the tape. */
    private void addTape() {
        commitFill();
        int m = (int) Math.ceil(TAPE_HALF_WIDTH);
        for (int y = Math.max(Math.min(segY0, segY1) - m, 0); y <= Math.min(Math.max(segY0, segY1) + m, height - 1); y++) {
            for (int x = Math.max(Math.min(segX0, segX1) - m, 0); x <= Math.min(Math.max(segX0, segX1) + m, width - 1); x++) {
                if (onSegment(x, y)) {
                    tape[y * width + x] = 1;
                }
            }
        }
        dropSegment();
    }

    private void dropSegment() {
        dragging = false;
        // Redraws the segment's box with a margin of 3, which is more than the tape's half width,
        // so the drag preview or the new tape is fully repainted.
        touched(Math.min(segX0, segX1) - TAPE_MARGIN, Math.min(segY0, segY1) - TAPE_MARGIN,
                Math.max(segX0, segX1) + TAPE_MARGIN, Math.max(segY0, segY1) + TAPE_MARGIN);
    }

    private void clearTape() {
        commitFill();
        Arrays.fill(tape, 0);
        touched(0, 0, width - 1, height - 1);
    }

    /** Paint and fills are cleared; the last seed is kept for a fill again. */
    private void clearPaint() {
        Arrays.fill(paint, 0);
        // Only the listed pending pixels are cleared; pendingColor and the seed stay for a refill.
        for (int i = 0; i < pendingCount; i++) {
            pending[queue[i]] = 0;
        }
        pendingCount = 0;
        touched(0, 0, width - 1, height - 1);
    }

    /** The strongest edge within r pixels of x,y, the nearest of equals; -1,-1 when none. */
    private void snap(int x, int y, int r) {
        // bestEdge starts one below SNAP_MIN_EDGE, so only edges of 8 or more can win.
        int bestX = -1, bestY = -1, bestEdge = SNAP_MIN_EDGE - 1, bestDist = 0;
        for (int py = Math.max(y - r, 0); py <= Math.min(y + r, height - 1); py++) {
            for (int px = Math.max(x - r, 0); px <= Math.min(x + r, width - 1); px++) {
                int d = (px - x) * (px - x) + (py - y) * (py - y);
                int e = edge[py * width + px];
                // bestX >= 0 stops a tie with the starting value from counting. Between equal
                // edges and distances, the first in scan order wins, top row first, then leftmost.
                // Only pixels inside radius r count.
                if (d <= r * r && (e > bestEdge || (e == bestEdge && bestX >= 0 && d < bestDist))) {
                    bestX = px;
                    bestY = py;
                    bestEdge = e;
                    bestDist = d;
                }
            }
        }
        snapPoint[0] = bestX;
        snapPoint[1] = bestY;
    }

    /** The distinct paint colors, at most colorCount, zeros after. */
    private void gatherColors() {
        // A colorCount above the array length is capped to it.
        int max = Math.min(colorCount, colors.length);
        int n = 0;
        // The pending fill's color counts first, since its pixels are still 0 in paint.
        if (pendingCount > 0 && max > 0) {
            colors[n++] = pendingColor;
        }
        int last = 0;
        for (int i = 0; i < paint.length && n < max; i++) {
            int c = paint[i];
            // Skipping repeats of the previous pixel's color avoids the linear search along runs
            // of one color.
            if (c == 0 || c == last) {
                continue;
            }
            last = c;
            boolean seen = false;
            for (int j = 0; j < n && !seen; j++) {
                seen = colors[j] == c;
            }
            if (!seen) {
                colors[n++] = c;
            }
        }
        // Entries past the colors found are zeroed, so results from an earlier call never remain.
        Arrays.fill(colors, n, colors.length, 0);
    }
}
