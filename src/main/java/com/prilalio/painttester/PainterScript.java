/*
 * Wraps a compiled RenderScript kernel loaded from a raw resource and gives its invokable
 * functions and global variables typed Java calls. Scalar setters write a value with setVar at a
 * fixed slot and keep a copy in a private field. Bind methods attach an Allocation to a global
 * slot with bindAllocation and keep a reference to it. Action methods pack their int arguments
 * into a FieldPacker in parameter order, four bytes per int, and call invoke with a fixed function
 * index. Invoke indices and variable slots are numbered separately by RenderScript.
 */
package com.prilalio.painttester;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

/**
 * Each setter or bind call goes to the native script at once; the Java-side fields only record the
 * last value passed and are never read back from the script here.
 */
public class PainterScript extends ScriptC {
    private Element i32Element;
    private Element boolElement;
    private Element allocElement;
    private Element scriptElement;

    /**
     * Copies of the scalar script variables, written right after each setVar; the synchronized
     * setters keep the native write and the copy in one critical section.
     */
    private int width;
    private int height;
    private int brightness;
    private int colorCount;
    private int startX;
    private int startY;
    private int endX;
    private int endY;
    private boolean compositing;
    /**
     * References to the allocations last bound or set, so each Java object stays referenced while
     * the script binding points at it; passing null to a bind method clears both the reference and
     * the binding.
     */
    private Allocation srcAlloc;
    private Allocation tapeAlloc;
    private Allocation outputAllocVar;
    private Allocation maskAlloc;
    private Allocation dstAlloc;
    private Allocation edgeAlloc;
    private Allocation depthAlloc;
    private Allocation pointXAlloc;
    private Allocation pointYAlloc;
    private Allocation strokeAllocVar;
    private Allocation colorSetAlloc;
    private Allocation tapePointAlloc;
    private Allocation probeAlloc;
    private Allocation extraAlloc;

    /**
     * Reused one-byte packer for the compositing flag: created on the first setCompositing call
     * and reset on later ones, which is why that method is synchronized.
     */
    private FieldPacker boolPacker;

    private static final int FIELD_g_probe = 22;

    /**
     * Looks up the raw resource named painter in the application package and delegates to the
     * three-argument constructor; getIdentifier returns 0 if no such resource exists.
     */
    public PainterScript(RenderScript rs) {
        this(rs, rs.getApplicationContext().getResources(),
            rs.getApplicationContext().getResources().getIdentifier("painter",
                    "raw", rs.getApplicationContext().getPackageName()));
    }

    /**
     * ScriptC loads the compiled script from the resource id; the Element fields are then created
     * for the same RenderScript context.
     */
    public PainterScript(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        i32Element = Element.I32(rs);
        boolElement = Element.BOOLEAN(rs);
        allocElement = Element.ALLOCATION(rs);
        scriptElement = Element.SCRIPT(rs);
    }

    private static final int BA_reset = 0;
    /**
     * Takes no arguments; RenderScriptPainter calls it once, after the output and input pixel
     * allocations are set.
     */
    public void reset() {
        invoke(BA_reset);
    }

    private static final int BA_setWidth = 0;
    public synchronized void setWidth(int v) {
        setVar(BA_setWidth, v);
        width = v;
    }

    private static final int BA_probePixel = 2;
    /**
     * Packs x then y as two 32-bit ints, 8 bytes; nothing is returned here, so callers read the
     * answer from the allocation passed to setProbeAlloc.
     */
    public void probePixel(int x, int y) {
        FieldPacker probeInfo = new FieldPacker(4*2);
        probeInfo.addI32(x);
        probeInfo.addI32(y);
        invoke(BA_probePixel, probeInfo);
    }

    private static final int BA_replacePixel = 10;
    /**
     * Packs x, y and the new color as three ints, 12 bytes, in that order.
     */
    public void replacePixel(int x, int y, int targetColor) {
        FieldPacker replaceInfo = new FieldPacker(4*3);
        replaceInfo.addI32(x);
        replaceInfo.addI32(y);
        replaceInfo.addI32(targetColor);
        invoke(BA_replacePixel, replaceInfo);
    }

    private static final int BA_updateRegion = 5;
    /**
     * Corners are inclusive as RenderScriptPainter uses them: the full canvas is passed as (0, 0,
     * width - 1, height - 1), e.g. (0, 0, 639, 479) for a 640×480 bitmap.
     */
    public void updateRegion(int sx, int sy, int ex, int ey) {
        FieldPacker edgeAreaInfo = new FieldPacker(4*4);
        edgeAreaInfo.addI32(sx);
        edgeAreaInfo.addI32(sy);
        edgeAreaInfo.addI32(ex);
        edgeAreaInfo.addI32(ey);
        invoke(BA_updateRegion, edgeAreaInfo);
    }

    private static final int FIELD_g_inputPixels = 3;
    /**
     * Both branches call bindAllocation with the argument; the null branch leaves the global
     * unbound. The other bind methods below follow the same pattern at their own slots.
     */
    public void bindInputPixels(Allocation va) {
        srcAlloc = va;
        if (va == null) {
            bindAllocation(null, FIELD_g_inputPixels);
        } else {
            bindAllocation(va, FIELD_g_inputPixels);
        }

    }

    private static final int FIELD_g_isCompositing = 10;
    /**
     * The value goes through the reused one-byte packer; reset rewinds it so each call writes the
     * boolean at offset 0.
     */
    public synchronized void setCompositing(boolean onOrOff) {
        if (boolPacker != null) {
            boolPacker.reset();
        } else {
            boolPacker = new FieldPacker(1);
        }
        boolPacker.addBoolean(onOrOff);
        setVar(FIELD_g_isCompositing, boolPacker);
        compositing = onOrOff;
    }

    private static final int BA_gatherColors = 1;
    /**
     * RenderScriptPainter.getColors calls this and then reads 32 ints back from the color set
     * allocation.
     */
    public void gatherColors() {
        invoke(BA_gatherColors);
    }

    private static final int BA_setHeight = 1;
    public synchronized void setHeight(int v) {
        setVar(BA_setHeight, v);
        height = v;
    }

    private static final int FIELD_g_tape = 4;
    public void bindTapeAlloc(Allocation va) {
        tapeAlloc = va;
        if (va == null) {
            bindAllocation(null, FIELD_g_tape);
        } else {
            bindAllocation(va, FIELD_g_tape);
        }

    }

    private static final int BA_paintPoints = 12;
    /**
     * count says how many leading entries of the bound point x and point y allocations are valid;
     * radius and color apply to every one of them.
     */
    public void paintPoints(int count, int radius, int color) {
        FieldPacker paintPointsInfo = new FieldPacker(4*3);
        paintPointsInfo.addI32(count);
        paintPointsInfo.addI32(radius);
        paintPointsInfo.addI32(color);
        invoke(BA_paintPoints, paintPointsInfo);
    }

    private static final int BA_floodFill = 9;
    /**
     * Four ints, 16 bytes. FillRegion.flush passes its stored tolerance and color.
     */
    public void floodFill(int startX, int startY, int tolerance, int targetColor) {
        FieldPacker floodFillInfo = new FieldPacker(4*4);
        floodFillInfo.addI32(startX);
        floodFillInfo.addI32(startY);
        floodFillInfo.addI32(tolerance);
        floodFillInfo.addI32(targetColor);
        invoke(BA_floodFill, floodFillInfo);
    }

    private static final int BA_computeEdges = 3;
    /**
     * RenderScriptPainter runs this once at construction, after every buffer is bound.
     */
    public void computeEdges() {
        invoke(BA_computeEdges);
    }

    private static final int FIELD_g_edge = 5;
    public void bindEdgeAlloc(Allocation va) {
        edgeAlloc = va;
        if (va == null) {
            bindAllocation(null, FIELD_g_edge);
        } else {
            bindAllocation(va, FIELD_g_edge);
        }

    }

    private static final int BA_setBrightness = 2;
    public synchronized void setBrightness(int v) {
        setVar(BA_setBrightness, v);
        brightness = v;
    }

    private static final int BA_resolveTapePoint = 16;
    /**
     * RenderScriptPainter reads the result from the allocation it bound through bindTapePointAlloc.
     */
    public void resolveTapePoint(int x, int y, int mode) {
        FieldPacker snapInfo = new FieldPacker(4*3);
        snapInfo.addI32(x);
        snapInfo.addI32(y);
        snapInfo.addI32(mode);
        invoke(BA_resolveTapePoint, snapInfo);
    }

    private static final int BA_paintStroke = 11;
    /**
     * Packs x, y, size and color as four ints, 16 bytes; RenderScriptPainter passes color 0 from
     * paintAt.
     */
    public void paintStroke(int x, int y, int size, int color) {
        FieldPacker paintAtInfo = new FieldPacker(4*4);
        paintAtInfo.addI32(x);
        paintAtInfo.addI32(y);
        paintAtInfo.addI32(size);
        paintAtInfo.addI32(color);
        invoke(BA_paintStroke, paintAtInfo);
    }

    private static final int BA_clearPaint = 6;
    /**
     * RenderScriptPainter calls this, together with clearTape, when it replays its action log from
     * scratch.
     */
    public void clearPaint() {
        invoke(BA_clearPaint);
    }

    private static final int FIELD_g_dst = 6;
    public void bindDstAlloc(Allocation va) {
        dstAlloc = va;
        if (va == null) {
            bindAllocation(null, FIELD_g_dst);
        } else {
            bindAllocation(va, FIELD_g_dst);
        }

    }

    private static final int BA_setColorCount = 14;
    /**
     * RenderScriptPainter sets this to the capacity of the color set allocation, 32.
     */
    public synchronized void setColorCount(int v) {
        setVar(BA_setColorCount, v);
        colorCount = v;
    }

    private static final int BA_commitFill = 7;
    /**
     * Run after a flood fill to keep it; FillRegion.flush calls this after every floodFill during
     * replay.
     */
    public void commitFill() {
        invoke(BA_commitFill);
    }

    private static final int FIELD_g_mask = 7;
    public void bindMaskAlloc(Allocation va) {
        maskAlloc = va;
        if (va == null) {
            bindAllocation(null, FIELD_g_mask);
        } else {
            bindAllocation(va, FIELD_g_mask);
        }

    }

    private static final int BA_setStartX = 17;
    /**
     * Tape endpoints: startTape sets all four to one point, and extendTape then moves only the end
     * pair.
     */
    public synchronized void setStartX(int v) {
        setVar(BA_setStartX, v);
        startX = v;
    }

    private static final int BA_cancelFill = 8;
    /**
     * Used when a fill is redone with a new tolerance, before floodFill runs again.
     */
    public void cancelFill() {
        invoke(BA_cancelFill);
    }

    private static final int FIELD_g_depth = 8;
    public void bindDepthAlloc(Allocation va) {
        depthAlloc = va;
        if (va == null) {
            bindAllocation(null, FIELD_g_depth);
        } else {
            bindAllocation(va, FIELD_g_depth);
        }

    }

    private static final int BA_setStartY = 18;
    public synchronized void setStartY(int v) {
        setVar(BA_setStartY, v);
        startY = v;
    }

    private static final int BA_finishTape = 13;
    /**
     * Closes the current tape segment; RenderScriptPainter logs the segment right after this call.
     */
    public void finishTape() {
        invoke(BA_finishTape);
    }

    private static final int FIELD_g_stroke = 9;
    public void bindStrokeAlloc(Allocation va) {
        strokeAllocVar = va;
        if (va == null) {
            bindAllocation(null, FIELD_g_stroke);
        } else {
            bindAllocation(va, FIELD_g_stroke);
        }

    }

    private static final int BA_setEndX = 19;
    public synchronized void setEndX(int v) {
        setVar(BA_setEndX, v);
        endX = v;
    }

    private static final int BA_flushTape = 14;
    /**
     * Unlike finishTape, RenderScriptPainter logs nothing after this call.
     */
    public void flushTape() {
        invoke(BA_flushTape);
    }

    private static final int FIELD_g_pointX = 11;
    public void bindPointXAlloc(Allocation va) {
        pointXAlloc = va;
        if (va == null) {
            bindAllocation(null, FIELD_g_pointX);
        } else {
            bindAllocation(va, FIELD_g_pointX);
        }

    }

    private static final int BA_setEndY = 20;
    public synchronized void setEndY(int v) {
        setVar(BA_setEndY, v);
        endY = v;
    }

    private static final int BA_clearTape = 15;
    /**
     * Takes no arguments; called both for a user tape clear and at the start of a full replay.
     */
    public void clearTape() {
        invoke(BA_clearTape);
    }

    private static final int FIELD_g_pointY = 12;
    public void bindPointYAlloc(Allocation va) {
        pointYAlloc = va;
        if (va == null) {
            bindAllocation(null, FIELD_g_pointY);
        } else {
            bindAllocation(va, FIELD_g_pointY);
        }

    }

    private static final int FIELD_g_colorSet = 13;
    public void bindColorSetAlloc(Allocation va) {
        colorSetAlloc = va;
        if (va == null) {
            bindAllocation(null, FIELD_g_colorSet);
        } else {
            bindAllocation(va, FIELD_g_colorSet);
        }

    }

    private static final int FIELD_g_tapePoint = 21;
    public void bindTapePointAlloc(Allocation va) {
        tapePointAlloc = va;
        if (va == null) {
            bindAllocation(null, FIELD_g_tapePoint);
        } else {
            bindAllocation(va, FIELD_g_tapePoint);
        }

    }

    /**
     * The probe variable is set by value through setVar rather than bindAllocation, at slot
     * FIELD_g_probe (22).
     */
    private static final int BA_setProbeAlloc = FIELD_g_probe;
    public synchronized void setProbeAlloc(Allocation va) {
        setVar(BA_setProbeAlloc, va);
        probeAlloc = va;
    }

    private static final int BA_setOutputAlloc = 23;
    /**
     * Set by value through setVar like the probe variable, at slot 23.
     */
    public synchronized void setOutputAlloc(Allocation va) {
        setVar(BA_setOutputAlloc, va);
        outputAllocVar = va;
    }

    private static final int FIELD_g_extra = 25;
    /**
     * Bound to RenderScriptPainter's spareAlloc, a per-pixel int buffer.
     */
    public void bindExtraAlloc(Allocation va) {
        extraAlloc = va;
        if (va == null) {
            bindAllocation(null, FIELD_g_extra);
        } else {
            bindAllocation(va, FIELD_g_extra);
        }

    }
}
