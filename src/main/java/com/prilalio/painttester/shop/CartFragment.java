/*
 * Shows the cart as a list of paint and accessory rows with quantities, keeps an item count and
 * subtotal in sync, and hands the cart to a checkout URL. onViewCreated rebuilds the rows from a
 * products bundle taken from saved state or the launching intent, swaps a layout placeholder for a
 * BuyNowButton, installs a ShopAdapter and computes the first totals. The adapter calls
 * onItemChanged when a quantity changes, refreshing the cartItems, subtotal and itemCount fields
 * that the buy button's click handler reads. onSaveInstanceState writes the rows back in the same
 * bundle layout.
 */
package com.prilalio.painttester.shop;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.prilalio.painttester.PaintTesterApplication;
import com.prilalio.painttester.R;
import com.prilalio.painttester.RemoteConfigActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CartFragment extends ListFragment implements CartChangeListener {
    private BuyNowButton buyButton;
    /**
     * Holds only rows whose quantity is above zero; rebuilt from scratch by each onItemChanged.
     */
    private List<CartItem> cartItems;
    /**
     * Sum of quantity times price over every row, in dollars.
     */
    private float subtotal = 0f;
    private int itemCount = 0;
    /**
     * Used only for the checkout analytics value, never for the displayed subtotal.
     */
    private final double taxRate = 0.04;

    public CartFragment() {
    }

    @Override
    public void onItemChanged(ShopAdapter.ProductQuantity productQuantity) {
        List<ShopAdapter.ProductQuantity> productQuantities =
                ((ShopAdapter) getListAdapter()).getProductQuantityRows();

        cartItems = new ArrayList<CartItem>();
        subtotal = 0f;
        itemCount = 0;
        for (ShopAdapter.ProductQuantity item : productQuantities) {
            subtotal += item.quantity * item.product.price;
            itemCount += item.quantity;
            // Zero-quantity rows are skipped here because CartItem would raise any quantity below
            // 1 to 1.
            if(item.quantity > 0) {
                cartItems.add(new CartItem(new CartItem.ProductId(
                        String.valueOf(item.product.id), CartItem.ItemType.WALMART_ID),
                        item.quantity));
            }
        }

        // These views are looked up in the activity's layout and may be absent, hence the null
        // checks.
        TextView itemCountTextView = getActivity().findViewById(R.id.shop_items_count);
        TextView subtotalTextView = getActivity().findViewById(R.id.shop_subtotal);
        if(itemCountTextView != null) {
            if(itemCount == 1) {
                itemCountTextView.setText("1 item");
            } else {
                itemCountTextView.setText(String.format(Locale.US, "%d items", itemCount));
            }
        }
        if(subtotalTextView != null) {
            // %04.2f gives at least four characters with two decimals, so 7.0 becomes "7.00" and 0
            // becomes "0.00".
            subtotalTextView.setText(String.format(Locale.US, "Subtotal: %s %04.2f", "$", subtotal));
        }
        buyButton.setEnabled(itemCount > 0);
        // A solid color replaces the background drawable set by BuyNowButton.applyStyle: orange
        // when anything is in the cart, light gray otherwise.
        buyButton.setBackgroundColor(buyButton.isEnabled() ? 0xFFF47421 : Color.LTGRAY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (inflater == null) {
            inflater = getActivity().getLayoutInflater();
        }
        // Inflated without a parent; the placeholder button in this layout is replaced in
        // onViewCreated.
        return inflater.inflate(R.layout.activity_shop, null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        List<ShopAdapter.ProductQuantity> productQuantities =
                ((ShopAdapter) getListAdapter()).getProductQuantityRows();

        Bundle paintProducts = new Bundle();
        Bundle accessoryProducts = new Bundle();

        int matchCount = 0;
        int accessoriesCount = 0;

        for (ShopAdapter.ProductQuantity productQuantity : productQuantities) {
            Bundle colorQtyBundle = new Bundle();
            colorQtyBundle.putInt("quantity", productQuantity.quantity);
            colorQtyBundle.putBundle("product", productQuantity.product.toBundle());

            if(productQuantity.product instanceof ProductDatabase.ColorMatch) {
                paintProducts.putBundle(String.format(Locale.US, "%d", matchCount), colorQtyBundle);
                matchCount++;
            } else {
                accessoryProducts.putBundle(String.format(Locale.US, "%d", accessoriesCount), colorQtyBundle);
                accessoriesCount++;
            }
        }

        Bundle products = new Bundle();
        products.putBundle("paintProducts", paintProducts);
        products.putBundle("accessories", accessoryProducts);

        outState.putBundle("products", products);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Activity activity = getActivity();
        // Must run before any buildBuyUrl call, which needs WalmartSdk's publisher ID and default
        // parameters.
        WalmartSdk.initialize(activity);
        WalmartSdk.setLoggingEnabled(true);

        Bundle products = getActivity().getIntent().getBundleExtra("products");
        if (savedInstanceState != null && savedInstanceState.containsKey("products")) {
            products = savedInstanceState.getBundle("products");
        }
        if (products == null) {
            PaintTesterApplication
                    .reportError(
                            String.format("Null product bundle: %s",
                                    savedInstanceState == null ? "launch" : "rotation/resume"),
                            new Exception());
            // This is going to be an empty cart.
            products = new Bundle();
            products.putBundle("paintProducts", new Bundle());
            products.putBundle("accessories", new Bundle());
        }

        Bundle[] paintProductBundles = BundleArrayReader.readArray(products.getBundle("paintProducts"));
        ShopAdapter.ProductQuantity[] paintProducts = new ShopAdapter.ProductQuantity[paintProductBundles.length];
        // Convert bundles into Products
        for (int i = 0; i < paintProducts.length; ++i) {
            Bundle bundle = paintProductBundles[i];
            int quantity = bundle.getInt("quantity");
            ProductDatabase.ColorMatch colorMatch = ProductDatabase.ColorMatch.fromMatchBundle(bundle.getBundle("product"));

            paintProducts[i] = new ShopAdapter.ProductQuantity(colorMatch, quantity);
        }

        Bundle[] accessoryBundles = BundleArrayReader.readArray(products.getBundle("accessories"));
        ShopAdapter.ProductQuantity[] accessories = new ShopAdapter.ProductQuantity[accessoryBundles.length];
        // Convert bundles into Products
        for (int i = 0; i < accessories.length; ++i) {
            Bundle accessoryBundle = accessoryBundles[i];
            int quantity = accessoryBundle.getInt("quantity");
            ProductDatabase.Product accessory = ProductDatabase.Product.fromBundle(accessoryBundle.getBundle("product"));

            accessories[i] = new ShopAdapter.ProductQuantity(accessory, quantity);
        }

        // Put the buy now button into place
        buyButton = new BuyNowButton(activity);
        // Reads the fields at click time, so the latest totals are used. The analytics value is
        // subtotal times 1.04, so 10.00 is logged as 10.40. The handler then opens the checkout
        // URL in a viewer, sets result code 2 and closes the activity.
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle analyticsParams = new Bundle();
                analyticsParams.putDouble("value", subtotal * (1 + taxRate));
                analyticsParams.putString("currency", "USD");
                analyticsParams.putLong("quantity", itemCount);
                ((RemoteConfigActivity) getActivity()).analytics.logEvent("begin_checkout", analyticsParams);

                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                Uri u = Uri.parse(buyButton.buildBuyUrl(cartItems, "android"));
                Log.d("WalmartShopFragment", "uri = " + u);
                viewIntent.setData(u);
                getActivity().startActivity(viewIntent);
                getActivity().setResult(2);
                getActivity().finish();
            }
        });
        Button buyPlaceholder = getActivity().findViewById(R.id.walmart_buy_button_placeholder);
        // The button takes over the placeholder's layout params, but addView appends it as the
        // parent's last child rather than at the placeholder's position.
        buyButton.setLayoutParams(buyPlaceholder.getLayoutParams());
        ViewGroup parent = (ViewGroup) buyPlaceholder.getParent();
        parent.removeView(buyPlaceholder);
        parent.addView(buyButton);


        ShopAdapter adapter = new ShopAdapter(getActivity(), paintProducts, accessories);
        // The listener and adapter must be in place before onItemChanged, which reads its rows
        // through getListAdapter.
        adapter.setQuantityListener(this);
        setListAdapter(adapter);
        onItemChanged(null);

        Bundle analyticsParams = new Bundle();
        // Counts paint rows only, not accessories.
        analyticsParams.putInt("quantity", paintProductBundles.length);
        analyticsParams.putBoolean("shop_launch", savedInstanceState == null);

        ((RemoteConfigActivity) getActivity()).analytics.logEvent("shop_show", analyticsParams);
    }
}
