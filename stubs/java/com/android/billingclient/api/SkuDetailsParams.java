// Stand-in for the Play billing client's SkuDetailsParams: the products and product type a
// listing query asks for; c() gives the Builder and the Builder's a() builds.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {

    final List<String> skus;
    final String type;

    private SkuDetailsParams(Builder builder) {
        skus = new ArrayList<>(builder.skus);
        type = builder.type;
    }

    public static Builder c() {
        return new Builder();
    }

    public static class Builder {

        private List<String> skus = new ArrayList<>();
        private String type;

        public Builder setSkusList(List<String> skus) {
            this.skus = skus;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public SkuDetailsParams a() {
            return new SkuDetailsParams(this);
        }
    }
}
