// Stand-in for Google Mobile Ads' formats.NativeAdOptions: the options set through its Builder.
package com.google.android.gms.ads.formats;

public class NativeAdOptions {

    final int adChoicesPlacement;
    final boolean requestMultipleImages;
    final boolean returnUrlsForImageAssets;

    private NativeAdOptions(Builder builder) {
        adChoicesPlacement = builder.adChoicesPlacement;
        requestMultipleImages = builder.requestMultipleImages;
        returnUrlsForImageAssets = builder.returnUrlsForImageAssets;
    }

    public static class Builder {

        /**
         * An unset placement stays 0 here, which the SDK defines as top left, while the SDK's
         * builder defaults to top right.
         */
        private int adChoicesPlacement;
        private boolean requestMultipleImages;
        private boolean returnUrlsForImageAssets;

        public Builder setAdChoicesPlacement(int placement) {
            adChoicesPlacement = placement;
            return this;
        }

        public Builder setRequestMultipleImages(boolean multiple) {
            requestMultipleImages = multiple;
            return this;
        }

        public Builder setReturnUrlsForImageAssets(boolean urlsOnly) {
            returnUrlsForImageAssets = urlsOnly;
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions(this);
        }
    }
}
