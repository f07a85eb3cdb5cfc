// Stand-in for Google Mobile Ads' InterstitialAd: no network; loadAd reports onAdLoaded on the
// main thread and then isLoaded is true; show reports onAdOpened, then onAdClosed, and uses the ad
// up.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * There is no unit id check here; the library throws IllegalStateException when loadAd runs
     * before setAdUnitId.
     */
    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (adListener != null)
                    adListener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded)
            return;
        loaded = false;
        if (adListener != null)
            adListener.onAdOpened();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null)
                    adListener.onAdClosed();
            }
        });
    }
}
