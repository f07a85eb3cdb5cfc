// Stand-in for Google Mobile Ads' formats.NativeAppInstallAd: an app-install ad's assets, with
// the listener interface the AdLoader reports it to.
package com.google.android.gms.ads.formats;

/**
 * Unlike the SDK's abstract class, this stub is concrete and gets its assets through a public
 * constructor.
 */
public class NativeAppInstallAd extends NativeAd {

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }

    private final CharSequence headline;
    private final CharSequence body;
    private final CharSequence callToAction;
    private final CharSequence store;
    private final CharSequence price;
    private final Double starRating;
    private Image icon;

    public NativeAppInstallAd(CharSequence headline, CharSequence body, CharSequence callToAction,
                              CharSequence store, CharSequence price, Double starRating, Image icon) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.store = store;
        this.price = price;
        this.starRating = starRating;
        this.icon = icon;
    }

    public CharSequence getHeadline() {
        return headline;
    }

    public CharSequence getBody() {
        return body;
    }

    public CharSequence getCallToAction() {
        return callToAction;
    }

    public CharSequence getStore() {
        return store;
    }

    public CharSequence getPrice() {
        return price;
    }

    public Double getStarRating() {
        return starRating;
    }

    public Image getIcon() {
        return icon;
    }

    public void destroy() {
        icon = null;
    }
}
