/*
 * Computes each group's color grid with a RenderScript kernel instead of the Java loop in
 * PaletteCache. The constructor uploads all palette colors once as flattened HSV floats. Each
 * loadColorMap call sets the grid size, binds a fresh output buffer and invokes the script with
 * the group's hue, saturation and value ranges. It then maps the returned indices back to paint
 * colors and names, and native resources are released in finalize.
 */
package com.prilalio.painttester.palette;

import android.content.Context;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.Float2;
import android.renderscript.RenderScript;

import com.prilalio.painttester.shop.ProductDatabase;
import com.prilalio.util.SectionTimer;

/**
 * A {@link PaletteCache} implementation which uses renderscript to compute the nearest color grid for
 * a given group.
 */
public class RenderScriptPaletteCache extends PaletteCache {

    final RenderScript renderScript;
    final ColorMatchScript colorMatchScript;
    final Allocation inputAllocation;

    public RenderScriptPaletteCache(Context context, ProductDatabase.ColorMatch[] colors) {
        super(colors);
        renderScript = RenderScript.create(context.getApplicationContext());
        colorMatchScript = new ColorMatchScript(renderScript);
        // Colors are flattened as three floats each, so color k fills elements 3k to 3k+2. This
        // allocation is bound to script slot 3 through setInAllocation.
        inputAllocation = Allocation.createSized(renderScript, Element.F32(renderScript), colors.length * 3);
        colorMatchScript.setInAllocation(inputAllocation);
        float [] rsHsvColors = new float[colors.length * 3];
        int i = 0;
        for (int color=0; color < hsvColors.length; color += 1) {
            rsHsvColors[i++] = hsvColors[color][0];
            rsHsvColors[i++] = hsvColors[color][1];
            rsHsvColors[i++] = hsvColors[color][2];
        }
        inputAllocation.copy1DRangeFrom(0, rsHsvColors.length, rsHsvColors);
    }

    @Override
    protected ColorMap loadColorMap(ColorGroup colorGroup) {
        SectionTimer timer = new SectionTimer("PaletteCache.loadColorMap");
        timer.start("init");
        ColorMap colorMap = new ColorMap();
        colorMap.colorValues = new int[rows][cols];
        colorMap.colorNames = new String[rows][cols];

        // Unlike the Java version, which samples at hueCenter, the script receives the group's hue
        // range.
        Float2 hueRange = new Float2(colorGroup.hueRange[0], colorGroup.hueRange[1]);
        Float2 saturationRange = new Float2(colorGroup.saturationRange[0], colorGroup.saturationRange[1]);
        Float2 valueRange = new Float2(colorGroup.valueRange[0], colorGroup.valueRange[1]);

        // The grid size and both bindings must be in place before matchColors invokes the script.
        colorMatchScript.setCols(cols);
        colorMatchScript.setRows(rows);

        // One int per cell; the script writes an index into colors for each.
        Allocation outputAllocation = Allocation.createSized(renderScript, Element.I32(renderScript), rows*cols);
        colorMatchScript.setOutAllocation(outputAllocation);
        timer.start("invoke");
        colorMatchScript.matchColors(hueRange, saturationRange, valueRange, colors.length);
        timer.start("result");

        int[] output = new int[rows*cols];
        outputAllocation.copyTo(output);

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // The output is read row by row: with 8 columns, element 19 is row 2, column 3.
                int i = row * cols + col;
                ProductDatabase.ColorMatch match = colors[output[i]];
                colorMap.colorValues[row][col] = match.color;
                colorMap.colorNames[row][col] = match.name;
            }
        }

        // The output buffer is made per call and freed here, while the input buffer lives as long
        // as this object.
        outputAllocation.destroy();
        timer.finish();
        return colorMap;
    }

    @Override
    protected void finalize() throws Throwable {
        // The allocation and the script are destroyed before the RenderScript context they belong
        // to.
        inputAllocation.destroy();
        colorMatchScript.destroy();
        renderScript.destroy();
        super.finalize();
    }
}
