// Stand-in for the Play billing client's SkuDetails: one product's store listing, read through
// the short names the app calls: a() sku, b() price, c() title, d() description.
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;
    private final String price;
    private final String title;
    private final String description;

    SkuDetails(String sku, String price, String title, String description) {
        this.sku = sku;
        this.price = price;
        this.title = title;
        this.description = description;
    }

    public String a() {
        return sku;
    }

    public String b() {
        return price;
    }

    public String c() {
        return title;
    }

    public String d() {
        return description;
    }
}
