/*
 * Drives the paint script for one bitmap. The constructor creates a RenderScript context, sizes
 * every per-pixel buffer to width × height, binds them to the script and computes edges once. User
 * operations call the script directly and append an Action to a log; undo removes the last entry
 * or batch and replays the rest through applyLog from cleared paint and tape. During replay,
 * consecutive paint actions are grouped in a PaintBatch and fill actions in a FillRegion, so fewer
 * script calls run. The log, lastAction and modified are guarded by locking on the actions list,
 * and fill state by locking on this.
 */
package com.prilalio.painttester;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.util.Log;

import com.prilalio.util.SectionTimer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * high level interface for PainterScript
 */
public class RenderScriptPainter {
    private final PainterScript script;
    protected final Bitmap bitmap;
    private final RenderScript renderScript;
    private final int width, height;
    /**
     * Derived from the log by updateModified: false when the log is empty or holds only the size
     * action.
     */
    private boolean modified;

    //input/temp allocations
    private final Allocation xAlloc, yAlloc,
        colorAlloc, distAlloc, tapeAlloc, pixelBuffer,
        colorSetAlloc, strokeAlloc, probeAlloc, tapePointAlloc;
    /**
     * outputAlloc wraps the bitmap and is set on the script by value; spareAlloc is bound as the
     * extra buffer.
     */
    private Allocation outputAlloc, spareAlloc;

    //tape coordinates
    int tapeStartX;
    /**
     * With tapeStartX above, the current tape segment in pixel coordinates; startTape sets both
     * ends to one point, extendTape moves the end, and finishTape logs all four.
     */
    int tapeEndX;
    int tapeStartY;
    int tapeEndY;
    /**
     * -1 until setBrightness runs, even though the constructor sets the script to 50; toLogString
     * adds a brightness action only once this is 0 or more.
     */
    private int brightness = -1;
    /**
     * These three hold the last values passed to fill, paintWithRadius and paintAt, exposed
     * through getters and -1 before first use.
     */
    private int lastFillParam = -1;
    private int lastPaintSize = -1;
    private int lastPaintRadius = -1;
    /**
     * Action log, also the lock for itself, lastAction and modified; its first entry is the size
     * action (type 32) holding width and height.
     */
    private final ArrayList<Action> actions;

    /**
     * Capacity of the color set allocation and the number of ints getColors reads back.
     */
    private final int maxColors = 32;
    private final boolean enabled = true;

    /**
     * Final and set to null in the constructor, so each guarded tracer call is skipped.
     */
    final SectionTimer tracer;

    /**
     * Sets width and height on the script before creating buffers, sets the output and input pixel
     * allocations before calling reset, and computes edges only after every buffer is bound.
     */
    public RenderScriptPainter(Context ctx, Bitmap bm){
        tracer = null;
        bitmap = bm;

        //INITIALIZE RENDERSCRIPT AND SCRIPT
        if (tracer != null) { tracer.start("init-rs"); }
        renderScript = RenderScript.create(ctx.getApplicationContext());
        if (tracer != null) { tracer.start("init-script"); }
        script = new PainterScript(renderScript);
        width = bm.getWidth();
        height = bm.getHeight();
        // Length of each per-pixel buffer, e.g. 307200 ints for a 640×480 bitmap.
        final int dim = width * height;
        script.setWidth(width);
        script.setHeight(height);
        script.setBrightness(50);
        script.setCompositing(false);

        //CREATE INPUT/OUTPUT BITMAP
        if (tracer != null) {
            tracer.start("init-alloc-outBitmap");
        }
        // The output image lives in this allocation; getOutputBitmap copies it back into the
        // bitmap.
        outputAlloc = Allocation.createFromBitmap(renderScript, bitmap,
                Allocation.MipmapControl.MIPMAP_NONE,
                Allocation.USAGE_SHARED | Allocation.USAGE_GRAPHICS_TEXTURE | Allocation.USAGE_SCRIPT);
        script.setOutputAlloc(outputAlloc);
        pixelBuffer = Allocation.createSized(renderScript,
                Element.I32(renderScript), dim, Allocation.USAGE_SCRIPT | Allocation.USAGE_GRAPHICS_TEXTURE);
        script.bindInputPixels(pixelBuffer);
        script.reset();

        //ALLOCATE ALL THE BUFFERS FOR FILLING/etc
        if (tracer != null) {
            tracer.start("init-alloc-arrays");
        }
        // The field names differ from the script globals they are bound to: colorAlloc is bound as
        // mask, xAlloc as dst, yAlloc as depth, distAlloc as edge and spareAlloc as extra.
        colorAlloc = Allocation.createSized(renderScript,
                Element.I32(renderScript), dim, Allocation.USAGE_SCRIPT);
        script.bindMaskAlloc(colorAlloc);
        xAlloc = Allocation.createSized(renderScript,
                Element.I32(renderScript), dim, Allocation.USAGE_SCRIPT);
        script.bindDstAlloc(xAlloc);
        yAlloc = Allocation.createSized(renderScript,
                Element.I32(renderScript), dim, Allocation.USAGE_SCRIPT);
        script.bindDepthAlloc(yAlloc);
        distAlloc = Allocation.createSized(renderScript,
                Element.I32(renderScript), dim, Allocation.USAGE_SCRIPT);
        script.bindEdgeAlloc(distAlloc);
        tapeAlloc = Allocation.createSized(renderScript,
                Element.I32(renderScript), dim, Allocation.USAGE_SCRIPT);
        script.bindTapeAlloc(tapeAlloc);
        strokeAlloc = Allocation.createSized(renderScript,
                Element.I32(renderScript), dim, Allocation.USAGE_SCRIPT);
        script.bindStrokeAlloc(strokeAlloc);
        spareAlloc = Allocation.createSized(renderScript,
                Element.I32(renderScript), dim, Allocation.USAGE_SCRIPT);
        script.bindExtraAlloc(spareAlloc);
        // A single int that pixelAt reads after probePixel.
        probeAlloc = Allocation.createSized(renderScript,
                Element.I32(renderScript), 1, Allocation.USAGE_SCRIPT);
        script.setProbeAlloc(probeAlloc);

        //BIND COLOR LIST
        colorSetAlloc = Allocation.createSized(renderScript,
                Element.I32(renderScript), maxColors, Allocation.USAGE_SCRIPT);
        script.bindColorSetAlloc(colorSetAlloc);
        script.setColorCount(maxColors);

        // One int2 that resolveTapePoint fills with an x and y; startTape and extendTape read it
        // back as a two-int array.
        tapePointAlloc = Allocation.createSized(renderScript,
                Element.I32_2(renderScript), 1, Allocation.USAGE_SHARED | Allocation.USAGE_SCRIPT);
        script.bindTapePointAlloc(tapePointAlloc);
        calculateEdges();

        //setup undo/etc actions; the first action records the canvas size
        this.actions = new ArrayList<>(128);
        // undoLast puts this entry back whenever it is the one removed, so undo by itself never
        // takes it off the log.
        actions.add(new Action(32, new int[]{width, height}));
        if (tracer != null) {
            tracer.finish();
        }
    }

    /**
     * Mode 0 skips point resolution, so replayed tapes use the logged coordinates unchanged.
     */
    private void tapeStart(int x, int y) {
        startTape(x, y, 0);
    }

    private void tapeTo(int x, int y) {
        extendTape(x, y, 0);
    }

    Action lastAction = null;
    /**
     * An action equal to the previous one, by Action.equals, is not appended, so repeated
     * identical events log once; null is ignored, and updateModified still runs for a duplicate.
     */
    private void pushAction(Action a) {
        if (a == null) {
            return;
        }
        synchronized (actions) {
            if (!a.equals(lastAction)) {
                actions.add(a);
                lastAction = a;
            }
            updateModified();
        }
    }

    /**
     * Edits the log under its lock, then replays a snapshot outside it; applyLog takes the same
     * lock again. Example: from [size, paint, begin, fill, fill, end], removing end (17) steps
     * back through both fills and removes begin (16) as well, leaving [size, paint]. An empty log
     * removes nothing and replays an empty array.
     */
    private static void undoLast(List<Action> actions, RenderScriptPainter painter) {
        // undo whatever they last did
        final Action[] applySet;
        synchronized (actions) {
            final int n = actions.size() - 1;
            if (n >= 0) {
                Action last = actions.remove(n);
                if (last.type == 17) {
                    // end of a batch: remove back to (and including) its begin_batch
                    int j = n - 1;
                    while (j >= 0 && last.type != 16) {
                        last = actions.remove(j);
                        j--;
                    }
                } else if (last.type == 32) {
                    // never remove the initial size action
                    actions.add(last);
                }
            }
            applySet = new Action[actions.size()];
            actions.toArray(applySet);
        }
        painter.replayAll(applySet);
    }

    /**
     * Always rolls back first, so the canvas is redrawn from cleared paint and tape.
     */
    private boolean replayAll(Action[] applySet) {
        return applyLog(applySet, true);
    }

    /**
     * With rollback, clears the log, paint and tape, then rebuilds the log while applying each
     * action, so afterwards the log holds what was replayed. Returns false for a null log or for a
     * size action that does not match this canvas. Otherwise it returns true after flushing the
     * queues and running a full-canvas recompute.
     */
    protected boolean applyLog(Action[] log, boolean rollback) {
        if (tracer != null) {
            tracer.start("apply_init");
        }
        synchronized (actions) {
            //when rolling back, start from an empty actions stack
            if (rollback) {
                actions.clear();
                lastAction = null;
                script.clearPaint();
                script.clearTape();
            }
            if (log == null) {
                return false;
            }

            // Compositing stays on for the whole replay and is turned off at the end and on the
            // size-mismatch exit.
            script.setCompositing(true);

            if (tracer != null) {
                tracer.start("apply_bp_setup");
            }
            // Creating the batch rebinds the script's point x and point y variables to the batch's
            // own allocations.
            PaintBatch paintBatch = new PaintBatch(renderScript, script);
            FillRegion region = new FillRegion(script);

            for (Action action : log) {
                if (action == null) {
                    Log.w("RenderScriptPainter", "null Action in applyLog!");
                    continue;
                }
                // At most one queue can be non-empty here: a paint action flushes a pending fill,
                // and any other action flushes pending paint, so the else-if keeps the log order.
                if (action.type != 2 && paintBatch.count > 0) {
                    if (tracer != null) {
                        tracer.start("apply_paint");
                    }
                    paintBatch.flush();
                } else if (action.type != 1 && region.pending) {
                    if (tracer != null) {
                        tracer.start("apply_fill");
                    }
                    region.flush();
                }
                switch (action.type) {
                    case 2: // paint
                        if (tracer != null) {
                            tracer.start("apply_paint");
                        }
                        // Replayed paints are added to the log directly rather than through
                        // pushAction, so duplicates in the source log are kept.
                        paintBatch.add(action.args[0], action.args[1], action.args[2], action.args[3]);
                        actions.add(action);
                        break;
                    case 4: // replace
                        if (tracer != null) {
                            tracer.start("apply_replace");
                        }
                        // replacePixel, finishTape, beginBatch, endBatch and clearTape each log
                        // their action again through pushAction, which rebuilds those entries.
                        replacePixel(action.args[0], action.args[1], action.args[2]);
                        break;
                    case 3: // tape
                        if (tracer != null) {
                            tracer.start("apply_tape");
                        }
                        // Mode 0 on both ends keeps the logged endpoints, and finishTape logs the
                        // segment again.
                        tapeStart(action.args[0], action.args[1]);
                        tapeTo(action.args[2], action.args[3]);
                        finishTape();
                        break;
                    case 5: // brightness
                        if (tracer != null) {
                            tracer.start("apply_brightness");
                        }
                        setBrightness(action.args[0]);
                        break;
                    case 1: // fill
                        Log.i("RenderScriptPainter", "applyLog->fill");
                        if (tracer != null) {
                            tracer.start("apply_fill");
                        }
                        // Fill args are {x, y, tolerance, color}; a non-negative x flushes any
                        // pending fill and opens a new one.
                        region.extend(action.args[0], action.args[1], action.args[2], action.args[3]);
                        actions.add(action);
                        break;
                    case 16: // begin batch
                        Log.i("RenderScriptPainter", "applyLog->batch_start");
                        if (tracer != null) {
                            tracer.start("apply_batch_start");
                        }
                        beginBatch();
                        break;
                    case 17: // end batch
                        Log.i("RenderScriptPainter", "applyLog->batch_end");
                        if (tracer != null) {
                            tracer.start("apply_batch_end");
                        }
                        endBatch();
                        break;
                    case 6: // tape clear
                        if (tracer != null) {
                            tracer.start("apply_tape_clear");
                        }
                        clearTape();
                        break;
                    case 32: // init with canvas size
                        // Compared as floats against the int size; on a mismatch the replay stops
                        // and leaves the log empty.
                        float w = action.args[0];
                        float h = action.args[1];
                        if (w != width || h != height) {
                            actions.clear();
                            paintBatch.release();
                            script.setCompositing(false);
                            return false;
                        } else {
                            actions.add(action);
                        }
                        break;
                    default:
                        break;
                }
            }

            //flush pending paint and fill commands
            if (tracer != null) {
                tracer.start("apply_paint");
            }
            // flushBatch does nothing when count is 0, so this needs no guard, unlike
            // region.flush, which always invokes the script.
            paintBatch.flush();
            if (tracer != null) {
                tracer.start("apply_fill");
            }
            if (region.pending) {
                region.flush();
            }

            if (tracer != null) {
                tracer.start("apply_bp_release");
            }
            paintBatch.release();
            updateModified();
        }
        script.setCompositing(false);
        if (tracer != null) {
            tracer.start("apply_compute");
        }
        // Full-canvas recompute with inclusive corners.
        script.updateRegion(0, 0, width - 1, height - 1);
        if (tracer != null) {
            tracer.stop();
            tracer.finish();
        }
        Log.i("RenderScriptPainter", "applyLog->DONE=====");
        return true;
    }

    /**
     * Start point and color of the active fill; commitFill resets the point to -1.
     */
    int fillX = -1, fillY = -1;
    int fillColor;
    /**
     * Set when a fill starts on a pixel whose value is 0; cleared by commitFill or by a
     * continuation call with a different color.
     */
    boolean filling = false;
    /**
     * Lets release run only once.
     */
    boolean destroyed = false;

    /**
     * Relies on probePixel writing the pixel into probeAlloc, which the constructor bound as the
     * script's probe variable.
     */
    private int pixelAt(int x, int y) {
        //ask the script for the pixel at x,y and read it back
        script.probePixel(x, y);
        // Each call runs one script invocation and one copy from probeAlloc into a fresh one-int
        // array.
        int[] out = new int[1];
        probeAlloc.copyTo(out);
        return out[0];
    }

    /**
     * replaces the color at x,y with targetColor
     * @param x pixel column
     * @param y pixel row
     * @param targetColor the new color
     */
    private void replacePixel(int x, int y, int targetColor) {
        script.replacePixel(x, y, targetColor);
        // Logged as type 4 {x, y, color}; replay calls this same method, which logs it again.
        pushAction(new Action(4, new int[]{x, y, targetColor}));
    }

    int getBrightness() {
        return brightness;
    }

    /** queues fill extensions and runs them as one flood fill */
    private class FillRegion {
        private final PainterScript script;
        /**
         * Values of the pending fill; each extend overwrites tolerance and color.
         */
        int startX, startY, tolerance, color;
        boolean pending = false;
        FillRegion (PainterScript ps) {
            this.script = ps;
        }

        /**
         * The four fields go to floodFill's start-x, start-y, tolerance and color parameters. Fill
         * actions store {x, y, tolerance, color}; {10, 20, 50, c} floods from (10,20) with
         * tolerance 50. Every flush also commits.
         */
        void flush() {
            script.floodFill(startX, startY, tolerance, color);
            script.commitFill();
            pending = false;
        }

        /**
         * A non-negative sx opens a new fill and flushes any pending one first. A negative sx only
         * updates the tolerance and color of the pending fill.
         */
        void extend(int sx, int sy, int tolerance, int color) {
            if (sx > -1) {
                //this is a new start pos
                if (pending) {
                    flush();
                }
                startX = sx;
                startY = sy;
            }
            this.tolerance = tolerance;
            this.color = color;
            pending = true;
        }
    }

    /** collects paint points with the same radius and color */
    private class PaintBatch {
        final PainterScript script;
        Allocation xAlloc, yAlloc;
        /**
         * add flushes when count reaches capacity - 1, so at most 1023 points go into one
         * paintPoints call.
         */
        final int capacity = 1024;
        final int[] xs = new int[capacity],
                ys = new int[capacity];
        /**
         * A batchRadius of -1 marks an empty batch; the first add sets radius and color without
         * flushing because count is 0.
         */
        int count = 0, batchRadius = -1,
                batchColor = 0;

        /**
         * Copies only the first count coordinates and hands count, radius and color to the script.
         * The script reads the points through the point x and point y bindings set in the
         * constructor.
         */
        private void flushBatch() {
            if (count > 0) {
                xAlloc.copy1DRangeFrom(0, count, xs);
                yAlloc.copy1DRangeFrom(0, count, ys);
                script.paintPoints(count, batchRadius, batchColor);
                count = 0;
                batchRadius = -1;
                batchColor = 0;
            }
        }
        /**
         * The null check makes a second call do nothing.
         */
        void release() {
            if (xAlloc != null) {
                xAlloc.destroy();
                yAlloc.destroy();
                yAlloc = xAlloc = null;
            }
        }

        /**
         * Rebinds the script's point x and point y variables to this batch's allocations, replacing
         * those of any earlier batch.
         */
        PaintBatch(RenderScript rs, PainterScript s) {
            this.script = s;

            xAlloc = Allocation.createSized(rs,
                    Element.I32(rs), xs.length, Allocation.USAGE_SCRIPT);
            yAlloc = Allocation.createSized(rs,
                    Element.I32(rs), xs.length, Allocation.USAGE_SCRIPT);
            s.bindPointXAlloc(xAlloc);
            s.bindPointYAlloc(yAlloc);
        }

        /**
         * A change of radius or color flushes the queued points first. For example, three points
         * at radius 5 and then one at radius 8 give one paintPoints call with count 3 before the
         * radius-8 point is queued.
         */
        void add(int x, int y, int radius, int color) {
            if (count == xs.length - 1 ||
                    (count > 0 && (radius != batchRadius || color != batchColor))) {
                flushBatch();
            }
            xs[count] = x;
            ys[count++] = y;
            batchRadius = radius;
            batchColor = color;
        }
        void flush() {
            flushBatch();
        }
    }

    /**
     * Runs only from the constructor in this class.
     */
    private void calculateEdges() {
        if (tracer != null) { tracer.start("calculateEdges"); }
        script.computeEdges();
        if (tracer != null) { tracer.stop(); }
    }

    /**
     * Acts only while a fill is active, and drops the last log entry if it is a fill, so fill()
     * logs the redone fill in its place. Takes this and then actions, the same lock order fill()
     * uses through pushAction.
     */
    private void cancelFill() {
        synchronized (this) {
            if (filling) {
                if (tracer != null) { tracer.start("cancelFill"); }
                script.cancelFill();
                if (tracer != null) { tracer.stop(); }


                synchronized (actions) {
                    if (!actions.isEmpty()) {
                        final int pos = actions.size() - 1;
                        Action last = actions.get(pos);
                        if (last.type == 1) {
                            actions.remove(pos);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes one Action.toString per line in log order, read under the log lock.
     */
    String toLogString(boolean intermediate) {
        final StringBuilder s = new StringBuilder();
        synchronized (actions) {
            for (Action q : actions) {
                s.append(q.toString());
                s.append("\n");
            }
        }
        //if true, also append the current brightness
        if (intermediate) {
            if (brightness >= 0) {
                s.append(new Action(5, new int[]{brightness}).toString());
            }
        }
        return s.toString();
    }

    /**
     * Recycles the bitmap, so getOutputBitmap and renderWithWatermark cannot be used afterwards.
     * Allocations are destroyed before the script and the RenderScript context.
     */
    public void release() {
        if (!destroyed) {
            destroyed = true;
            bitmap.recycle();
            synchronized (actions) {
                actions.clear();
            }
            for (Allocation a : new Allocation[]{colorAlloc, pixelBuffer, spareAlloc,
                    xAlloc, distAlloc, tapeAlloc, outputAlloc, yAlloc,
                    probeAlloc, strokeAlloc, colorSetAlloc, tapePointAlloc}) {
                if (a != null) { a.destroy(); }
            }
            script.destroy();
            renderScript.destroy();
        }
    }

    /**
     * The value goes to the script's brightness variable and triggers a full-canvas recompute.
     * Nothing is logged.
     */
    void setBrightness(int brightness) {
        if (tracer != null) { tracer.start("setBrightness"); }
        script.setBrightness(brightness);
        script.updateRegion(0, 0, width - 1, height - 1);
        if (tracer != null) { tracer.stop(); }
        this.brightness = brightness;
    }

    /**
     * Paints with color 0 and logs type 2 {x, y, radius, 0}; it records lastPaintSize, whereas
     * paintWithRadius records lastPaintRadius.
     */
    void paintAt(int x, int y, int radius) {
        if (tracer != null) { tracer.start("paint"); }
        script.paintStroke(x, y, radius, 0);
        if (tracer != null) { tracer.stop(); }
        pushAction(new Action(2, new int[]{x, y, radius, 0}));
        lastPaintSize = radius;
    }

    /**
     * With a real point, a pixel already at the target color is left alone, a non-zero pixel is
     * replaced by itself, and only a zero pixel starts a flood. With negative coordinates the call
     * continues the active fill: a different color ends it, the same tolerance does nothing, and a
     * new tolerance cancels and floods again. Example: fill(10, 20, 50, c) then fill(-1, -1, 60,
     * c) cancels the first flood, floods with 60 and logs {10, 20, 60, c}.
     */
    void fill(int x, int y, int tolerance, int targetColor) {
        synchronized (this) {
            if (tracer != null) { tracer.start("fill"); }
            if (x < 0 || y < 0) {
                //negative coordinates continue the current fill
                if (targetColor != fillColor) {
                    filling = false;
                    return;
                }
                if (!filling) {
                    return;
                } else if (tolerance == lastFillParam){
                    //nothing to do
                    return;
                } else {
                    //different tolerance, redo the fill
                    cancelFill();
                }
            } else {
                final int current = pixelAt(x, y);
                if (current == targetColor) {
                    return;
                }
                if (current != 0) {
                    replacePixel(x, y, targetColor);
                    return;
                }
                filling = true;
            }
            script.floodFill(x ,y, tolerance, targetColor);
            if (tracer != null) { tracer.stop(); }
            if (x >= 0) {
                fillX = x;
                fillY = y;
                fillColor = targetColor;
            }
            lastFillParam = tolerance;
            pushAction(new Action(1,
                new int[]{x < 0 ? fillX : x, y < 0 ? fillY : y, tolerance, targetColor}));
        }
    }

    /**
     * apply a log string
     * @param log the log string
     * @return true if we successfully parsed and applied the log
     */
    boolean applyLogString(String log) {
        // A null string returns false before anything is cleared; otherwise replay starts from
        // cleared paint and tape.
        if (log == null) { return false; }
        return replayAll(Action.parseLog(log));
    }

    /**
     * With tapeMode above 0 the script resolves the point; a result with both coordinates 0 or
     * more replaces sx and sy, and otherwise the raw point is kept. Start and end are set to the
     * same point, giving a zero-length tape.
     */
    void startTape(int sx, int sy, int tapeMode) {
        boolean tapeValid = false;
        if (tapeMode > 0) {
            script.resolveTapePoint(sx, sy, tapeMode);
            int[] out = new int[2];
            tapePointAlloc.copyTo(out);
            //negative coordinates mean no point was found
            tapeValid = out[0] > -1 && out[1] > -1;
            if (tapeValid) {
                sx = out[0];
                sy = out[1];
            }
        }
        script.setStartX(sx);
        script.setStartY(sy);
        script.setEndX(sx);
        script.setEndY(sy);
        tapeStartX = tapeEndX = sx;
        tapeStartY = tapeEndY = sy;
    }

    /**
     * Same as paintAt but with a caller-chosen color; it records lastPaintRadius.
     */
    void paintWithRadius(int x, int y, int r, int color) {
        if (tracer != null) { tracer.start("paint"); }
        script.paintStroke(x, y, r, color);
        if (tracer != null) { tracer.stop(); }
        lastPaintRadius = r;
        pushAction(new Action(2, new int[]{x, y, r, color}));
    }

    int getLastFillParam() {
        return lastFillParam;
    }

    /**
     * The redraw box covers the start, the previous end and the new end, so both the old and the
     * new segment areas are refreshed. Example: start (10,10), old end (40,20) and new end (30,50)
     * give the region (10,10)-(40,50). Nothing is logged until finishTape.
     */
    void extendTape(int x, int y, int tapeMode) {
        boolean tapeValid = false;
        if (tapeMode > 0) {
            script.resolveTapePoint(x, y, tapeMode);
            int[] out = new int[2];
            tapePointAlloc.copyTo(out);
            //negative coordinates mean no point was found
            tapeValid = out[0] > -1 && out[1] > -1;
            if (tapeValid) {
                x = out[0];
                y = out[1];
            }
        }
        //tape from tapeStart to (x,y) and redraw the covered region
        script.setEndX(x);
        script.setEndY(y);
        final int left = Math.min(tapeStartX, Math.min(tapeEndX, x));
        final int top = Math.min(tapeStartY, Math.min(tapeEndY, y));
        final int right = Math.max(tapeStartX, Math.max(tapeEndX, x));
        final int bottom = Math.max(tapeStartY, Math.max(tapeEndY, y));
        tapeEndX = x;
        tapeEndY = y;
        script.updateRegion(left, top, right, bottom);
    }

    /**
     * Logged as type 6 with no args; replay calls this method, which logs it again.
     */
    void clearTape() {
        script.clearTape();
        pushAction(new Action(6, new int[]{}));
    }

    int getLastPaintRadius() {
        return lastPaintRadius;
    }

    int getLastPaintSize() {
        return lastPaintSize;
    }

    /**
     * Copies the script output into the bitmap on each call and returns the same bitmap instance
     * each time.
     */
    Bitmap getOutputBitmap() {
        if (tracer != null) {
            tracer.start("applyOutputPixels-alloc");
        }
        outputAlloc.copyTo(bitmap);
        if (tracer != null) {
            tracer.finish();
        }
        return bitmap;
    }

    boolean isModified() {
        return modified;
    }

    /**
     * Draws onto the painter's own bitmap, so the text stays in it until the next getOutputBitmap
     * overwrites it. The text ends 10 px from the right edge, and its baseline y is clamped to 0
     * when the bitmap is shorter than the text.
     */
    Bitmap renderWithWatermark() {
        Bitmap result = getOutputBitmap();
        Canvas c = new Canvas(result);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.argb(204, 255, 255, 255));
        textPaint.setTextSize(18);
        textPaint.setShadowLayer(1, 0, 1, Color.BLACK);
        final String text = "Paint Tester for Android";
        Rect textBounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        int textX = result.getWidth() - textBounds.width() - 10;
        int textY = result.getHeight() - textBounds.height() + 5;
        c.drawText(text, textX >= 0 ? textX : 0, textY >= 0 ? textY : 0, textPaint);
        return result;
    }

    /**
     * Zero entries are skipped and duplicates collapse in the set, so the result holds at most 32
     * distinct non-zero colors in no fixed order.
     */
    Integer[] getColors() {
        Set<Integer> colorSet = new HashSet<>();
        script.gatherColors();
        int[] colors = new int[maxColors];
        colorSetAlloc.copyTo(colors);
        for (int color : colors) {
            if (color != 0) {
                colorSet.add(color);
            }
        }
        return colorSet.toArray(new Integer[colorSet.size()]);
    }

    /** commit GPU fill to the background */
    void commitFill() {
        synchronized (this) {
            // Does nothing when no fill is active; afterwards a negative-coordinate fill() call
            // returns early because filling is false.
            if (filling) {
                if (tracer != null) { tracer.start("commitFill"); }
                script.commitFill();
                if (tracer != null) { tracer.stop(); }
                filling = false;
                fillX = fillY = -1;
            }
        }
    }

    /**
     * Set by beginBatch; endBatch and endBatchUndo log an end marker only when it is true, so an
     * end without a begin adds nothing.
     */
    boolean batching = false;

    void beginBatch() {
        batching = true;
        pushAction(new Action(16, new int[]{}));
    }

    void endBatch() {
        if (batching) {
            batching = false;
            pushAction(new Action(17, new int[]{}));
        }
    }

    /**
     * Closes the batch and undoes it at once, so undoLast removes everything back to and including
     * the begin marker.
     */
    void endBatchUndo() {
        if (batching) {
            batching = false;
            pushAction(new Action(17, new int[]{}));
            undoLast(actions, this);
        }
    }

    /**
     * Logs type 3 {startX, startY, endX, endY}; replay rebuilds the segment with startTape,
     * extendTape and this method.
     */
    void finishTape() {
        script.finishTape();
        pushAction(new Action(3,
            new int[]{tapeStartX, tapeStartY, tapeEndX, tapeEndY}));
    }

    void flushTape() {
        script.flushTape();
    }

    void undo() {
        undoLast(actions, this);
    }

    /**
     * Runs under the actions lock from pushAction and applyLog. A log holding only the size action
     * (type 32) counts as unmodified, and any second entry counts as modified.
     */
    private void updateModified() {
        final int n = actions.size();
        if (n == 0) {
            modified = false;
        } else if (n > 1) {
            modified = true;
        } else {
            Action a = actions.get(0);
            if (a != null) {
                modified = a.type != 32;
            } else {
                modified = false;
            }
        }
    }
}
