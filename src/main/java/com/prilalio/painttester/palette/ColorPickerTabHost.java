/*
 * Hosts a two-tab color chooser: a grid palette of paint colors and a free color picker, both
 * reporting picks back through onColorChanged. Picks update the new color panel and, when a
 * palette cache is present, a label naming the paint or falling back to Custom. setPaletteCache
 * must run after inflation because it builds the tabs. With a null cache the palette content is
 * removed and only the custom tab is added.
 */
package com.prilalio.painttester.palette;

import afzkl.development.colorpickerview.view.ColorPanelView;
import afzkl.development.colorpickerview.view.ColorPickerView;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.prilalio.painttester.R;

/**
 * A tab host to integrate the Paint Palette color picker view
 */
public class ColorPickerTabHost extends TabHost implements PaletteListener {

    final String defaultLabel = "Custom";
    PaletteCache paletteCache;
    ColorPanelView oldColorPanel;
    ColorPanelView newColorPanel;
    public ColorPickerTabHost(Context context) {
        super(context);
    }

    public ColorPickerTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Text is black on light colors and white on dark ones, split at HSV value 0.5; a pure blue,
     * value 1, gets black, while a color of value 0.3 gets white.
     */
    private static void setLabel(TextView label, String colorName, int colorValue) {
        label.setText(colorName);
        float[] hsvColor = new float[3];
        Color.colorToHSV(colorValue, hsvColor);
        if (hsvColor[2] >= 0.5) {
            label.setTextColor(Color.BLACK);
        } else {
            label.setTextColor(Color.WHITE);
        }
    }
    private void setupTabs(boolean palettesOnly) {
        // Without palettes the palette content view is taken out of its parent, so it never shows
        // beside the custom tab.
        if (palettesOnly) {
            View palette = findViewById(R.id.tab_0);
            ViewGroup paletteParent = (ViewGroup)palette.getParent();
            paletteParent.removeView(palette);
        } else {
            TabSpec spec1 = newTabSpec("one");
            spec1.setContent(R.id.tab_0);
            spec1.setIndicator("Paint Palette");
            addTab(spec1);
        }

        // Set up the the second tab specification
        TabSpec spec2 = newTabSpec("two");
        spec2.setContent(R.id.tab_1);
        spec2.setIndicator("Custom Color");
        addTab(spec2);
    }
    @Override
    public void onColorChanged(int color) {
        newColorPanel.setColor(color);
        if (paletteCache != null) {
            TextView panelText = findViewById(R.id.color_panel_new_text);
            String colorName = paletteCache.nameForColor(color);
            // nameForColor only matches exact values, so any color not in the palette shows the
            // default label.
            setLabel(panelText, colorName != null ? colorName : defaultLabel, color);
        }
    }

    public int getColor(){
        return newColorPanel.getColor();
    }

    @Override
    public int getCurrentColor() {
        return getColor();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        oldColorPanel = findViewById(R.id.color_panel_old);
        newColorPanel = findViewById(R.id.color_panel_new);
        // TabHost needs setup() before any tab is added, and tabs are only added later through
        // setPaletteCache.
        setup();
        ((PaletteView)findViewById(R.id.palette)).setOnColorChangedListener(this);
        ((ColorPickerView)findViewById(R.id.color_picker_view)).setOnColorChangedListener(this);
    }

    public void setColor(int color){
        newColorPanel.setColor(color);
        oldColorPanel.setColor(color);
        TextView newText = findViewById(R.id.color_panel_new_text);
        TextView oldText = findViewById(R.id.color_panel_old_text);
        // With no palette cache both labels are left empty rather than set to the default label.
        String colorName = "";
        if (paletteCache != null) {
            colorName = paletteCache.nameForColor(color);
            if (colorName == null) colorName = defaultLabel;
        }
        setLabel(newText, colorName, color);
        setLabel(oldText, colorName, color);
    }

    public void setPaletteCache(PaletteCache paletteCache) {
        this.paletteCache = paletteCache;
        if (paletteCache == null) {
            setupTabs(true);
        } else {
            setupTabs(false);
            PaletteLayout paletteLayout = findViewById(R.id.palette_layout);
            paletteLayout.setPaletteCache(paletteCache);
        }
    }
}
