/*
 * Tests drive ShopActivity's CartFragment through its list rows, its buy button and a number
 * picker. openShop builds the "products" extra from two bundles: two paint rows at quantity 1 and
 * every accessory at quantity 0. Each row is a product bundle plus a quantity, stored under its
 * index as a string key. Results are read from the count and subtotal TextViews, from the started
 * activity's URL and result code, and from the analytics log.
 */
package com.prilalio.painttester.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import com.prilalio.painttester.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The cart holds Red 101 and Gray 1003 (24.98 each, quantity 1) and the accessories (quantity 0). */
@RunWith(RobolectricTestRunner.class)
public class CartFragmentTest {
    private ShopActivity activity;
    private CartFragment cart;

    private static Bundle row(ProductDatabase.Product product, int quantity) {
        Bundle row = new Bundle();
        row.putBundle("product", product.toBundle());
        // These "product" and "quantity" keys make up the row layout that the activity reads from
        // the extra.
        row.putInt("quantity", quantity);
        return row;
    }

    @Before
    public void openShop() throws Exception {
        // a device always has one; the buy URL carries it
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        ProductDatabase db = new ProductDatabase(RuntimeEnvironment.getApplication(), true, null);
        Bundle paints = new Bundle();
        // rgb(89, 80, 80) is exactly Red 101, as ProductDatabaseTest shows, and white matches Gray
        // 1003.
        paints.putBundle("0", row(db.matchColor(Color.rgb(89, 80, 80)), 1));
        paints.putBundle("1", row(db.matchColor(Color.WHITE), 1));
        Bundle accessories = new Bundle();
        ProductDatabase.Product[] products = db.getAccessories();
        for (int i = 0; i < products.length; i++) {
            accessories.putBundle(String.valueOf(i), row(products[i], 0));
        }
        // The rows hold bundles made by toBundle, so the database is closed before the activity
        // starts.
        db.close();
        Bundle extra = new Bundle();
        extra.putBundle("paintProducts", paints);
        extra.putBundle("accessories", accessories);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopActivity.class);
        // setup() takes the activity through its lifecycle until it is resumed, so the cart
        // fragment is already in android.R.id.content.
        activity = Robolectric.buildActivity(ShopActivity.class, intent.putExtra("products", extra)).setup().get();
        cart = (CartFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Rows: 0 paints header, 1 Red 101, 2 Gray 1003, 3 accessories header, 4 roller (5.47)... */
    private void click(int row, int button) {
        // Each call inflates a fresh row view with no convertView, and clicks on it still change
        // the cart totals.
        cart.getListAdapter().getView(row, null, null).findViewById(button).performClick();
    }

    private void assertCart(String count, String subtotal) {
        assertEquals(count, ((TextView) activity.findViewById(R.id.shop_items_count)).getText().toString());
        assertEquals(subtotal, ((TextView) activity.findViewById(R.id.shop_subtotal)).getText().toString());
    }

    @Test
    public void quantitiesSetCountSubtotalAndButton() {
        BuyNowButton buy = ReflectionHelpers.getField(cart, "buyButton");
        // 2 times 24.98 gives 49.96; one roller adds 5.47 for 55.43; removing both paints leaves
        // 5.47.
        assertCart("2 items", "Subtotal: $ 49.96");
        click(4, R.id.incrementButton);
        assertCart("3 items", "Subtotal: $ 55.43");
        click(1, R.id.decrementButton);
        click(2, R.id.decrementButton);
        assertCart("1 item", "Subtotal: $ 5.47");
        assertTrue(buy.isEnabled());
        click(4, R.id.decrementButton);
        assertCart("0 items", "Subtotal: $ 0.00");
        // With no items left the buy button is disabled.
        assertFalse(buy.isEnabled());
    }

    @Test
    public void addToCartOpensBuyUrlWithItemsAndPublisher() {
        click(1, R.id.incrementButton);
        // Red 101 goes to 2 and the roller to 1, which gives the items field of id|quantity pairs
        // checked below.
        click(4, R.id.incrementButton);
        ((BuyNowButton) ReflectionHelpers.getField(cart, "buyButton")).performClick();
        Uri url = shadowOf(activity).getNextStartedActivity().getData();
        // a LinkShare publisher id: the cart URL is encoded twice into RD_PARM1
        Uri cartUrl = Uri.parse(Uri.decode(url.getQueryParameter("RD_PARM1")));
        assertEquals("painttester", url.getQueryParameter("id"));
        assertEquals("/cart/buynow", cartUrl.getPath());
        assertEquals("552100001|2,552100903|1,552000001|1", cartUrl.getQueryParameter("items"));
        assertEquals("9774d56d682e549c", cartUrl.getQueryParameter("deviceid"));
        // The activity sets result code 2 when the buy URL is opened.
        assertEquals(2, shadowOf(activity).getResultCode());
        String checkout = ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(i -> i.msg)
                .filter(m -> m.contains("begin_checkout")).findFirst().get();
        Matcher value = Pattern.compile("value=([0-9.]+)").matcher(checkout);
        assertTrue(value.find());
        // the order: 3 paints at 24.98 and a roller at 5.47, with 4% tax
        assertEquals(80.41 * 1.04, Double.parseDouble(value.group(1)), 0.01);
    }

    @Test
    public void pickerWorksAgainOnceItsValueIsInBounds() {
        HorizontalNumberPicker picker = cart.getListAdapter().getView(1, null, null).findViewById(R.id.shop_item_row_number_picker);
        // The row's value is 1, so a minimum of 2 puts it out of bounds until setValue(3) brings
        // it back in.
        picker.setMinValue(2);
        // The buttons are checked only after a draw, which is where the picker's button state is
        // read back here.
        picker.draw(new Canvas());
        picker.setValue(3);
        picker.draw(new Canvas());
        assertTrue(picker.findViewById(R.id.decrementButton).isClickable());
        assertTrue(picker.findViewById(R.id.incrementButton).isClickable());
    }
}
