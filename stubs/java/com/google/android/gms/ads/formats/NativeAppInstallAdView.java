// Stand-in for Google Mobile Ads' formats.NativeAppInstallAdView: the frame layout showing an
// app-install ad, with its store, icon, price and rating views.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class NativeAppInstallAdView extends NativeAdView {

    View storeView;
    View iconView;
    View priceView;
    View starRatingView;

    public NativeAppInstallAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStoreView(View view) {
        storeView = view;
    }

    public void setIconView(View view) {
        iconView = view;
    }

    public void setPriceView(View view) {
        priceView = view;
    }

    public void setStarRatingView(View view) {
        starRatingView = view;
    }
}
