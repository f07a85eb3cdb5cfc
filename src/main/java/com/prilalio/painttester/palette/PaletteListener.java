package com.prilalio.painttester.palette;

import afzkl.development.colorpickerview.view.ColorPickerView;

/**
 * Interface that combines OnColorChangedListener with a method to get the current color
 */
interface PaletteListener extends ColorPickerView.OnColorChangedListener {
    /**
     * This lets the palette read the host's color, so it can preselect the matching cell.
     */
    int getCurrentColor();
}
