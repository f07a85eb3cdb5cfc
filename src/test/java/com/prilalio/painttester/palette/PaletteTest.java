/*
 * Tests put product colours into 8 by 8 grids, one per colour group, and look each cell up by
 * name. The first test builds 72 paints (6 hues, 4 saturations, 3 values) and checks that every
 * grid cell of RenderScriptPaletteCache is one of them, has a name, and has a hue in its group's
 * range. It also checks that value rises down the rows and saturation rises across the columns.
 * The second test checks that a PaletteCache red grid measures hue distance around the zero point
 * of the circle.
 */
package com.prilalio.painttester.palette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.prilalio.painttester.shop.ProductDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaletteTest {
    @Test
    public void eachGroupGetsItsHuesSteppedBySaturationAndValue() {
        List<ProductDatabase.ColorMatch> colors = new ArrayList<>();
        List<Integer> values = new ArrayList<>();
        for (float hue : new float[]{0, 30, 55, 110, 205, 290}) {
            for (float s : new float[]{0.05f, 0.3f, 0.6f, 0.9f}) {
                for (float v : new float[]{0.35f, 0.7f, 1f}) {
                    ProductDatabase.ColorMatch match = new ProductDatabase.ColorMatch();
                    match.color = Color.HSVToColor(new float[]{hue, s, v});
                    // Names follow insertion order, "paint 0" to "paint 71".
                    match.name = "paint " + colors.size();
                    colors.add(match);
                    // values keeps the raw colour ints so each grid cell can be checked for
                    // membership.
                    values.add(match.color);
                }
            }
        }
        PaletteCache cache = new RenderScriptPaletteCache(RuntimeEnvironment.getApplication(),
                colors.toArray(new ProductDatabase.ColorMatch[0]));

        for (ColorGroup group : new ColorGroup[]{ColorGroup.RED, ColorGroup.ORANGE, ColorGroup.YELLOW,
                ColorGroup.GREEN, ColorGroup.BLUE, ColorGroup.PURPLE, ColorGroup.BROWN, ColorGroup.GRAY}) {
            int[][] grid = cache.getColorMap(group);
            float[][][] hsv = new float[8][8][3];
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 8; col++) {
                    assertTrue(values.contains(grid[row][col]));
                    assertTrue(cache.nameForColor(grid[row][col]).startsWith("paint "));
                    Color.colorToHSV(grid[row][col], hsv[row][col]);
                    float h = hsv[row][col][0];
                    // Subtracting 360 lets a hue just below 360, such as 355, match a range with a
                    // negative lower bound, as -5.
                    assertTrue(inRange(h, group.hueRange) || inRange(h - 360, group.hueRange));
                }
            }
            // Row 7 must be brighter than row 0 in the first column, and column 7 more saturated
            // than column 0 in the first row.
            assertTrue(hsv[7][0][2] > hsv[0][0][2]);
            assertTrue(hsv[0][7][1] > hsv[0][0][1]);
        }
    }

    @Test
    public void redGroupTakesHuesJustPastZero() {
        ProductDatabase.ColorMatch near = new ProductDatabase.ColorMatch();
        near.color = Color.HSVToColor(new float[]{5, 0.5f, 0.8f});
        ProductDatabase.ColorMatch far = new ProductDatabase.ColorMatch();
        far.color = Color.HSVToColor(new float[]{180, 0.5f, 0.8f});
        // far is listed first, so the result cannot come from array order alone.
        PaletteCache cache = new PaletteCache(new ProductDatabase.ColorMatch[]{far, near});
        // the first cell matched, hue 355: 5 is ten degrees round the circle from it
        assertEquals(near.color, cache.getColorMap(ColorGroup.RED)[7][7]);
    }

    private static boolean inRange(float h, float[] range) {
        // Both bounds are inclusive.
        return h >= range[0] && h <= range[1];
    }
}
