/*
 * Connects eight palette group buttons to the palette grid. Clicking a button fetches that group's
 * color map from the palette cache, shows it, and remembers the button's view id in shared
 * preferences. setPaletteCache restores the last group by clicking its button, so it must run
 * after inflation, and it is the point where the first grid appears.
 */
package com.prilalio.painttester.palette;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.prilalio.painttester.R;

class PaletteLayout extends LinearLayout implements View.OnClickListener {

    PaletteView paletteView;
    PaletteCache paletteCache;

    public PaletteLayout(Context context) {
        super(context);
    }

    public PaletteLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPaletteCache(PaletteCache paletteCache) {
        this.paletteCache = paletteCache;
        SharedPreferences pref = getContext().getSharedPreferences("com.prilalio.painttester", Context.MODE_PRIVATE);
        int lastView = pref.getInt("lastPaletteGroup", 0);
        // The stored value is a view id; if no child has that id, the blue group is used instead.
        View lastViewButton = findViewById(lastView);
        if (lastViewButton == null) {
            lastViewButton = findViewById(R.id.palette_group_blue);
        }
        // performClick goes through onClick, which both loads the grid and writes the id back to
        // preferences.
        lastViewButton.performClick();
    }
    @Override
    public void onClick(View v) {

        switch(v.getId()) {
            // getColorMap builds a group's grid on its first request and returns the cached grid
            // after that.
            case R.id.palette_group_blue: paletteView.setColors(paletteCache.getColorMap(ColorGroup.BLUE));
                break;
            case R.id.palette_group_red: paletteView.setColors(paletteCache.getColorMap(ColorGroup.RED));
                break;
            case R.id.palette_group_orange: paletteView.setColors(paletteCache.getColorMap(ColorGroup.ORANGE));
                break;
            case R.id.palette_group_yellow: paletteView.setColors(paletteCache.getColorMap(ColorGroup.YELLOW));
                break;
            case R.id.palette_group_green: paletteView.setColors(paletteCache.getColorMap(ColorGroup.GREEN));
                break;
            case R.id.palette_group_purple: paletteView.setColors(paletteCache.getColorMap(ColorGroup.PURPLE));
                break;
            case R.id.palette_group_brown: paletteView.setColors(paletteCache.getColorMap(ColorGroup.BROWN));
                break;
            case R.id.palette_group_gray: paletteView.setColors(paletteCache.getColorMap(ColorGroup.GRAY));
                break;
        }

        SharedPreferences pref = getContext().getSharedPreferences("com.prilalio.painttester", Context.MODE_PRIVATE);
        // apply saves the id asynchronously, so the click returns without waiting on storage.
        pref.edit().putInt("lastPaletteGroup", v.getId()).apply();

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        paletteView = findViewById(R.id.palette);
        int[] groupButtons = {
                R.id.palette_group_red,
                R.id.palette_group_orange,
                R.id.palette_group_yellow,
                R.id.palette_group_green,
                R.id.palette_group_blue,
                R.id.palette_group_purple,
                R.id.palette_group_brown,
                R.id.palette_group_gray,
        };
        // Only these eight buttons get this listener, so onClick only sees ids handled by its
        // switch.
        for (int id: groupButtons) {
            findViewById(id).setOnClickListener(this);
        }
    }

}
