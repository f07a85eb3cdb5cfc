/*
 * Wraps a RenderScript kernel loaded from a raw resource, giving typed setters for its exported
 * variables and one invokable function. Callers set rows and cols and bind the input and output
 * allocations, then call matchColors. That call packs the three group ranges and the color count
 * into one argument buffer for the script.
 */
package com.prilalio.painttester.palette;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.Float2;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

public class ColorMatchScript extends ScriptC {
    private Element mElement;

    public ColorMatchScript(RenderScript rs) {
        // Looks the kernel up by name as a raw resource in the application's own package.
        this(rs, rs.getApplicationContext().getResources(), rs.getApplicationContext().getResources().getIdentifier("colormatch", "raw", rs.getApplicationContext().getPackageName()));
    }

    public ColorMatchScript(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        this.mElement = Element.I32(rs);
    }

    private Allocation outAllocation;
    private int rows;

    public synchronized void setRows(int v) {
        // The slot numbers must match the order of the script's exported variables: 0 is out, 1 is
        // rows, 2 is cols and 3 is in.
        setVar(1, v);
        this.rows = v;
    }

    public void setOutAllocation(Allocation va) {
        this.outAllocation = va;
        if (va == null) {
            bindAllocation(null, 0);
        } else {
            bindAllocation(va, 0);
        }
    }

    public void matchColors(Float2 hueRange, Float2 saturationRange, Float2 valueRange, int numTargetColors) {
        FieldPacker colorInfoPacker = new FieldPacker(32);
        colorInfoPacker.addF32(hueRange);
        colorInfoPacker.addF32(saturationRange);
        colorInfoPacker.addF32(valueRange);
        colorInfoPacker.addI32(numTargetColors);
        // The three Float2 ranges take 24 bytes and the count takes 4, so skipping 4 fills the
        // buffer to its declared 32 bytes.
        colorInfoPacker.skip(4);
        invoke(0, colorInfoPacker);
    }

    private Allocation inAllocation;
    private int cols;

    public synchronized void setCols(int v) {
        setVar(2, v);
        this.cols = v;
    }

    /**
     * Slot 3 is the input binding named in the slot comment above; the output uses slot 0.
     */
    public void setInAllocation(Allocation va) {
        this.inAllocation = va;
        if (va == null) {
            bindAllocation(null, 3);
        } else {
            bindAllocation(va, 3);
        }
    }
}
