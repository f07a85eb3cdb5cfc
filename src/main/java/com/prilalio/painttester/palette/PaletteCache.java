package com.prilalio.painttester.palette;

import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.Log;

import com.prilalio.painttester.shop.ProductDatabase;
import com.prilalio.util.SectionTimer;

import java.util.Hashtable;

/**
 * Builds grids of the nearest matching colors for each color group and caches them per group
 */
public class PaletteCache {

    final int rows = 8;
    final int cols = 8;
    protected final ProductDatabase.ColorMatch[] colors;
    protected final float[][] hsvColors;
    final Hashtable<ColorGroup, ColorMap> colorMaps = new Hashtable<>();

    public PaletteCache(ProductDatabase.ColorMatch[] colors) {
        this.colors = colors;
        // hsvColors is parallel to colors: entry i is the HSV form of colors[i].
        this.hsvColors = new float[colors.length][3];
        for (int i=0; i<colors.length; i++) {
            Color.colorToHSV(colors[i].color, hsvColors[i]);
        }
    }

    /**
     * Calculate the index of the colors entry which is nearest to the color input
     * @param color an HSV color triple, such as computed by {@link Color#colorToHSV(int, float[])}
     * @param colors a predefined set of HSV colors
     * @param pickedCounts a parallel array which keeps track of the number of use cases for each
     *                     color in colors.
     * @return The index into colors which matches the color argument most closely
     */
    private static int nearestColorIndex(float[] color, float [][] colors, int[] pickedCounts) {
        float bestDistance = Float.MAX_VALUE;
        // If colors is empty, index 0 is returned.
        int bestIndex = 0;
        for (int i=0; i<colors.length; i++) {
            float[] hsv = colors[i];
            float distance = 0;

            // Hue goes the short way round the circle, scaled into [0, 0.5]. For example, hues
            // 200 and 180 give 20/360, about 0.056, and so do 355 and 15.
            // Saturation and value are squared differences, and each is at most 1.
            float hueDistance = Math.abs(hsv[0] - color[0]) % 360;
            distance += Math.min(hueDistance, 360 - hueDistance) / 360;
            distance += (hsv[1] - color[1]) * (hsv[1] - color[1]);
            distance += (hsv[2] - color[2]) * (hsv[2] - color[2]);

            // A color used n times costs n squared extra. A single earlier use adds 1, which is
            // twice the biggest hue term, so reuse is rarely picked.
            distance += 1 * pickedCounts[i] * pickedCounts[i];
            if (distance < bestDistance) {
                bestDistance = distance;
                bestIndex = i;
                Log.d("PaletteCache", String.format("%f, %f, %d, %f", color[1], color[2], bestIndex, bestDistance));
            }
        }

        return bestIndex;
    }

    @Nullable
    public String nameForColor(int color) {
        for(ProductDatabase.ColorMatch colorMatch: colors) {
            if (colorMatch.color == color) return colorMatch.name;
        }
        return null;
    }

    public int [][] getColorMap(ColorGroup colorGroup) {
        // ColorGroup does not override equals, so entries are keyed by instance. This works
        // because callers pass the static constants.
        if (!colorMaps.containsKey(colorGroup)) {
            colorMaps.put(colorGroup, loadColorMap(colorGroup));
        }
        return colorMaps.get(colorGroup).colorValues;
    }

    protected class ColorMap {
        int [][] colorValues;
        String [][] colorNames;
    }

    protected ColorMap loadColorMap(ColorGroup colorGroup) {
        SectionTimer timer = new SectionTimer("PaletteCache.loadColorMap");
        ColorMap colorMap = new ColorMap();
        colorMap.colorValues = new int[rows][cols];
        colorMap.colorNames = new String[rows][cols];
        // The reuse counts start fresh for each group.
        int[] timesPicked = new int[colors.length];
        float[] hsvColorGroupCenter = new float[3];
        hsvColorGroupCenter[0] = colorGroup.hueCenter;
        // Cells are visited from the last to the first. Because of the reuse penalty, the high
        // saturation and value cells pick first.
        for (int row = rows-1; row >= 0; row--) {
            for(int col = cols-1; col >= 0; col--) {
                timer.start("hsv-calc");
                // Saturation steps evenly across the range, and hue stays at hueCenter. For BLUE
                // (0.1 to 1), col 7 gives 1.0 and col 0 gives 0.1.
                hsvColorGroupCenter[1] = colorGroup.saturationRange[0] + (colorGroup.saturationRange[1] - colorGroup.saturationRange[0]) * col / (cols-1);
                hsvColorGroupCenter[2] = colorGroup.valueRange[0] + (colorGroup.valueRange[1] - colorGroup.valueRange[0]) * row / (rows-1);
                timer.start("match");
                int colorIndex = nearestColorIndex(hsvColorGroupCenter, hsvColors, timesPicked);
                ProductDatabase.ColorMatch match = colors[colorIndex];
                timesPicked[colorIndex] += 1;
                if (timesPicked[colorIndex] > 1) {
                    Log.d("PaletteView", String.format("pickedCount = %d, name = %s", timesPicked[colorIndex], match.name));
                }
                // The grid is stored as [col][row], so the first index is the saturation step.
                // This only fits because rows equals cols.
                colorMap.colorValues[col][row] = match.color;
                colorMap.colorNames[col][row] = match.name;
                timer.start("loop");
            }
        }
        timer.finish();
        return colorMap;
    }
}
