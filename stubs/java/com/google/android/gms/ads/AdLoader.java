// Stand-in for Google Mobile Ads' AdLoader (native ads): no network; each loadAd delivers on the
// main thread one test ad, app-install and content in turn (headline starting "Test Ad : "), to
// the listener given for that kind. Like the library, loadAd must be called on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

public class AdLoader {

    private final Builder builder;
    private int loads;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    public void loadAd(AdRequest request) {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("#008 Must be called on the main UI thread.");
        // loads counts calls on this loader only, so a fresh AdLoader starts with an app-install
        // ad whenever both kinds were asked for; the library serves whichever kind the network
        // returns.
        final boolean appInstallTurn = loads++ % 2 == 0;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener = builder.appInstallListener;
                NativeContentAd.OnContentAdLoadedListener contentListener = builder.contentListener;
                if (appInstallListener != null && (appInstallTurn || contentListener == null)) {
                    appInstallListener.onAppInstallAdLoaded(new NativeAppInstallAd(
                            "Test Ad : Sample App",
                            "This is a test app install ad, shown without an ad network.",
                            "INSTALL", "Google Play", "Free", 4.5,
                            new NativeAd.Image(new ColorDrawable(Color.rgb(0x42, 0x85, 0xf4)))));
                } else if (contentListener != null) {
                    contentListener.onContentAdLoaded(new NativeContentAd(
                            "Test Ad : Sample Content",
                            "This is a test content ad, shown without an ad network.",
                            "OPEN", "Sample Advertiser",
                            new NativeAd.Image(new ColorDrawable(Color.rgb(0x0f, 0x9d, 0x58)))));
                } else if (builder.adListener != null) {
                    builder.adListener.onAdFailedToLoad(3);  // no fill: no ad kind was asked for
                }
            }
        });
    }

    public static class Builder {

        private NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener;
        private NativeContentAd.OnContentAdLoadedListener contentListener;
        private AdListener adListener;
        private NativeAdOptions options;

        /**
         * The context and ad unit id are ignored, so every unit gets the same test ads; the
         * library sends the id with each request.
         */
        public Builder(Context context, String adUnitId) {
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            appInstallListener = listener;
            return this;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            contentListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            this.options = options;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
