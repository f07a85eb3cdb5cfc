/*
 * Describes a hue-saturation-value region as fixed constants, one per palette group: a hue center
 * and hue range in degrees, plus saturation and value ranges as fractions from 0 to 1.
 * PaletteCache samples the saturation and value ranges on a grid at the hue center, and
 * RenderScriptPaletteCache hands all three ranges to the script.
 */
package com.prilalio.painttester.palette;

/**
 * Models the center of a group of colors, and the allowable range in each color dimension, hue,
 * saturation, value
 */
class ColorGroup {
    float hueCenter;
    float [] hueRange;
    float [] saturationRange;
    float [] valueRange;

    static final ColorGroup RED = new ColorGroup(
            355, new float[] {-30, 20}, new float[] {0.2f, 0.7f}, new float[] {0.4f, 1f});
    static final ColorGroup ORANGE = new ColorGroup(
            30, new float[] {20, 40}, new float[] {0.3f, 0.9f}, new float[] {0.7f, 1f});
    static final ColorGroup YELLOW = new ColorGroup(
            55, new float[] {40, 70}, new float[] {0.2f, 0.7f}, new float[] {0.7f, 1f});
    static final ColorGroup GREEN = new ColorGroup(
            110, new float[] {70, 160}, new float[] {0.1f, 0.4f}, new float[] {0.3f, 1f});
    static final ColorGroup BLUE = new ColorGroup(
            205, new float[] {160, 260}, new float[] {0.1f, 1f}, new float[] {0.4f, 1f});
    static final ColorGroup PURPLE = new ColorGroup(
            290, new float[] {260, 330}, new float[] {0.1f, 0.4f}, new float[] {0.4f, 1f});
    /**
     * BROWN shares ORANGE's hue range and saturation range; the two differ only in value range,
     * 0.3 to 0.7 against 0.7 to 1.
     */
    static final ColorGroup BROWN = new ColorGroup(
            40, new float[] {20, 40}, new float[] {0.3f, 0.9f}, new float[] {0.3f, 0.7f});
    static final ColorGroup GRAY = new ColorGroup(
            40, new float[] {-139, 220}, new float[] {0, 0.2f}, new float[] {0.3f, 1f});

    /**
     * The arrays are stored as given, so every user of a constant shares the same arrays.
     */
    ColorGroup(float hueCenter, float[] hueRange, float[] saturationRange, float[] valueRange) {
        this.hueCenter = hueCenter;
        this.hueRange = hueRange;
        this.saturationRange = saturationRange;
        this.valueRange = valueRange;
    }
}
