// Stand-in for Google Mobile Ads' formats.NativeAdView: the frame layout the native ad views
// share, holding the ad and the asset views registered for it.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public abstract class NativeAdView extends FrameLayout {

    NativeAd nativeAd;
    View headlineView;
    View bodyView;
    View callToActionView;
    View imageView;
    View mediaView;

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
    }

    /**
     * Views are only stored here; the library's view also registers them for click and impression
     * tracking.
     */
    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public void setBodyView(View view) {
        bodyView = view;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public void setImageView(View view) {
        imageView = view;
    }

    public void setMediaView(View view) {
        mediaView = view;
    }
}
