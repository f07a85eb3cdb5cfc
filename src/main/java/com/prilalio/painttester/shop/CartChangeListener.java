/*
 * Receives a callback whenever a cart row's quantity changes.
 */
package com.prilalio.painttester.shop;

interface CartChangeListener {
    void onItemChanged(ShopAdapter.ProductQuantity productQuantity);
}
