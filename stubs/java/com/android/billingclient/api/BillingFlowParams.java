// Stand-in for the Play billing client's BillingFlowParams: the product and type a purchase
// flow is for; h() gives the Builder, whose a(sku), b(type) set them and a() builds.
package com.android.billingclient.api;

public class BillingFlowParams {

    final String sku;
    final String type;

    private BillingFlowParams(Builder builder) {
        sku = builder.sku;
        type = builder.type;
    }

    public static Builder h() {
        return new Builder();
    }

    public static class Builder {

        private String sku;
        private String type;

        public Builder a(String sku) {
            this.sku = sku;
            return this;
        }

        public Builder b(String type) {
            this.type = type;
            return this;
        }

        public BillingFlowParams a() {
            return new BillingFlowParams(this);
        }
    }
}
