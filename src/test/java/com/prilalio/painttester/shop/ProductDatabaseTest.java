/*
 * Tests open the bundled product database synchronously (true, with no callback) and check that it
 * is open before each test and close it after. They cover exact and nearest colour matches, the
 * accessory list, and every paint colour matching back to its own paint.
 */
package com.prilalio.painttester.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ProductDatabaseTest {
    private ProductDatabase db;

    @Before
    public void open() {
        db = new ProductDatabase(RuntimeEnvironment.getApplication(), true, null);
        assertTrue(db.isOpen);
    }

    @After
    public void close() {
        db.close();
    }

    @Test
    public void matchColorFindsExactColor() throws Exception {
        ProductDatabase.ColorMatch match = db.matchColor(Color.rgb(89, 80, 80));
        assertEquals("Red 101", match.name);
        assertEquals("GLH0101", match.model);
        assertEquals(552100001, match.id);
        assertEquals(24.98, match.price, 0);
        // An exact colour reports an error of 0.
        assertEquals(0, match.error);
    }

    @Test
    public void matchColorFallsBackToNearestColor() throws Exception {
        ProductDatabase.ColorMatch match = db.matchColor(Color.rgb(90, 80, 82));
        assertEquals("Red 101", match.name);
        assertEquals(Color.rgb(89, 80, 80), match.color);
        // The query differs from Red 101 by 1 in red and 2 in blue, and the expected error of 5
        // equals 1² + 2².
        assertEquals(5, match.error);
    }

    @Test
    public void accessoriesAreTheNonPaintProducts() {
        ProductDatabase.Product[] accessories = db.getAccessories();
        assertEquals(5, accessories.length);
        assertEquals("Paint Roller 9 in", accessories[0].name);
        assertEquals(5.47, accessories[0].price, 0);
    }

    @Test
    public void paintColorsAreEveryPaintWithItsColor() throws Exception {
        ProductDatabase.ColorMatch[] paints = db.getPaintColors();
        Set<String> names = new HashSet<>();
        for (ProductDatabase.ColorMatch paint : paints) {
            // Every paint must match itself with error 0, so no two paints share a colour.
            ProductDatabase.ColorMatch match = db.matchColor(paint.color);
            assertEquals(paint.name, match.name);
            assertEquals(0, match.error);
            names.add(paint.name);
        }
        assertEquals(903, names.size());
        // 903 distinct names for 903 paints means no name repeats.
        assertEquals(903, paints.length);
    }
}
