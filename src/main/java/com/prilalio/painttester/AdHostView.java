/*
 * Hosts one ad inside a RelativeLayout and picks, per load, a native layout or a banner layout
 * using remote config values. loadAd checks the config's "isLoaded" flag once a second on the main
 * looper, up to seven times, then inflates the chosen layout into this view and keeps it in
 * adLayout. pause, resume, release and destroy are passed on to that layout when one exists. The
 * state field remembers the last pause or resume call so that a banner created later starts in the
 * matching state.
 */
package com.prilalio.painttester;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

class AdHostView extends RelativeLayout {

    /**
     * -1 until pause or resume is first called; pause sets 0 and resume sets 1.
     */
    int state = -1;
    AdLayout adLayout = null;

    public AdHostView(Context context) {
        super(context);
    }

    public AdHostView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each keyword is added to the request, and an empty array gives a request with none.
     */
    static AdRequest buildAdRequest(String[] keywords) {
        AdRequest.Builder builder = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("E8D24142214F17FB6B53754EA7AF9A33")
                .addTestDevice("85B2A6CBB81680FB61B8C5C85D7014AA")
                .addTestDevice("CA314ACB51CAC172BC7B3A4116C2B525")
                .addTestDevice("502F5F3B64088851DC63DCE12459862B");

        for (String keyword : keywords)
           builder.addKeyword(keyword);

        return builder.build();
    }

    private void loadAdWithRetry(final String[] keywords, final FirebaseRemoteConfig config, final boolean resumed, final int retries) {
        // Retries count down from loadAd's 7. At 0 the load goes ahead even if the flag is still
        // false, which happens about seven seconds after loadAd.
        if (!config.getBoolean("isLoaded") && retries > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadAdWithRetry(keywords, config, resumed, retries - 1);
                }
            }, 1000);
        }
        else {
            Double adNativePct = config.getDouble("android_ads_native_pct");
            long adNativeRefresh = config.getLong("android_ads_native_refresh");

            // Math.random is in [0,1), so a value of 0.3 picks native about 30% of the time and 1
            // or more always picks it.
            boolean tryNative = Math.random() <= adNativePct;

            AdRequest adRequest = buildAdRequest(keywords);

            if (tryNative) {
                Log.i("AdMob", "Native Ad");
                View content = LayoutInflater.from(getContext()).inflate(R.layout.ad_native_host, this);
                NativeAdLayout nativeAdLayout = content.findViewById(R.id.native_ad_layout);
                // The config value is multiplied by 1000, so 60 is passed to startLoading as
                // 60000.
                nativeAdLayout.startLoading(adRequest, adNativeRefresh * 1000);
                adLayout = nativeAdLayout;
            }
            else {
                Log.i("AdMob", "Banner Ad");
                View content = LayoutInflater.from(getContext()).inflate(R.layout.ad_banner, this);
                BannerAdLayout bannerAdLayout = content.findViewById(R.id.banner_ad_layout);
                // The banner is resumed at once if resume() was the last call, or if neither call
                // has happened yet and the caller passed resumed as true.
                bannerAdLayout.loadAd(adRequest, (state == 1) || (state == -1 && resumed));
                adLayout = bannerAdLayout;
            }
        }
    }

    void release() {
        if (adLayout != null)
            adLayout.release();
    }

    void loadAd(final String[] keywords, final FirebaseRemoteConfig config, final boolean resumed) {
        loadAdWithRetry(keywords, config, resumed, 7);
    }

    void pause() {
        if (adLayout != null)
            adLayout.pause();
        state = 0;
    }

    void resume() {
        state = 1;
        if (adLayout != null)
            adLayout.resume();
    }

    void destroy() {
        if (adLayout != null)
            adLayout.destroy();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Inflated ad views are appended as later children, so the close container is moved back
        // to the top on every layout pass.
        View closeContainer = findViewById(R.id.ad_host_close);
        if (closeContainer != null)
            closeContainer.bringToFront();
    }
}
