/*
 * Wraps an AdView found among this layout's inflated children, loading a request into it and
 * passing lifecycle calls through. Each load destroys the AdView held before, looks up R.id.adView
 * again and attaches a listener that logs each ad event and then runs the default behaviour.
 */
package com.prilalio.painttester;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

class BannerAdLayout extends AdLayout {

    /**
     * Null until loadAd finds the view, and null again after release.
     */
    AdView adView;

    public BannerAdLayout(Context context) {
        super(context);
    }

    public BannerAdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    void release() {
        // Unlike destroy, release clears the reference, so later pause, resume or destroy calls do
        // nothing until loadAd runs again.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    void loadAd(final AdRequest adRequest, boolean resume) {
        // A repeated loadAd destroys the earlier AdView before the lookup, which may return that
        // same view.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        adView = findViewById(R.id.adView);
        if (adView != null) {
            adView.setAdListener(new AdListener() {

                @Override
                public void onAdClosed() {
                    Log.i("AdMob", "onAdClosed");
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.i("AdMob", "onAdFailedToLoad");
                    super.onAdFailedToLoad(errorCode);
                }

                @Override
                public void onAdLeftApplication() {
                    Log.i("AdMob", "onAdLeftApplication");
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdLoaded() {
                    Log.i("AdMob", "onAdLoaded");
                    super.onAdLoaded();

                }

                @Override
                public void onAdOpened() {
                    Log.i("AdMob", "onAdOpened");
                    super.onAdOpened();
                }
            });
            adView.loadAd(adRequest);
            // The flag comes from the host's saved state, so a banner loaded while the host is
            // already resumed is resumed straight away.
            if (resume)
                adView.resume();
        }
    }

    @Override
    void pause() {
        if (adView != null)
            adView.pause();
    }

    @Override
    void resume() {
        if (adView != null)
            adView.resume();
    }

    @Override
    void destroy() {
        if (adView != null)
            adView.destroy();
    }
}
