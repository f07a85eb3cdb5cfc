// Stand-in for Google Mobile Ads' formats.NativeContentAdView: the frame layout showing a
// content ad, with its advertiser and logo views.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class NativeContentAdView extends NativeAdView {

    View advertiserView;
    View logoView;

    public NativeContentAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only stored; the real view also tracks this view's clicks.
     */
    public void setAdvertiserView(View view) {
        advertiserView = view;
    }

    public void setLogoView(View view) {
        logoView = view;
    }
}
