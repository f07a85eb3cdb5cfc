// Stand-in for the Play billing client's Purchase: a() the product bought, c() the purchase's
// JSON (productId, purchaseState); PurchasesResult's a() lists the purchases of a query.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    private final String sku;
    private final String json;

    Purchase(String sku, String json) {
        this.sku = sku;
        this.json = json;
    }

    public String a() {
        return sku;
    }

    public String c() {
        return json;
    }

    public static class PurchasesResult {

        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> a() {
            return purchases;
        }
    }
}
