/*
 * Shows one Google Mobile Ads native ad at a time inside this layout and replaces it on a timer.
 * startLoading stores the request and interval, then schedules an immediate load. Each timer fires
 * on its own thread and posts to the main thread, which calls refreshAd to load an ad and schedule
 * the next refresh. The loader's callbacks choose the app-install or content template, release the
 * previous ad and views, inflate and fill the new one, and fade it in. refreshTimer is the shared
 * token: pause, cancel and rescheduling replace it or set it to null, so a timer post that is
 * already queued does nothing.
 */
package com.prilalio.painttester;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

class NativeAdLayout extends AdLayout {

    /**
     *  Refresh interval: the fixed number of milliseconds between refreshes of the ad
     */
    private final long defaultRefreshInterval = 30 * 1000;

    private Typeface typeface;
    /**
     * The one live timer. The posted runnable compares its own timer against this field, so
     * replacing the field or setting it to null cancels any refresh that is already queued.
     */
    private Timer refreshTimer;
    /**
     * Wall-clock milliseconds at which the current timer is due. pauseRefresh subtracts the
     * current time from it to get the time left.
     */
    private long nextRefreshTime;
    /**
     * A value of -1 means no paused refresh is waiting. resumeRefresh reschedules only when this
     * is zero or more.
     */
    private long remainingRefreshTime = -1;
    private long refreshInterval = defaultRefreshInterval;

    private AdRequest adRequest;
    private AdLoader adLoader;
    /**
     * The ad bound to the view on screen, which clearAds destroys before the next ad is shown.
     * Each populate call clears both fields and then sets one, so after it exactly one of the two
     * is non-null.
     */
    private NativeAppInstallAd installAd;
    private NativeContentAd contentAd;

    public NativeAdLayout(Context context) {
        super(context);
        loadTypeface();
    }

    public NativeAdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTypeface();
    }

    /**
     * Turns null and empty text both into null, so callers need only one check.
     */
    @Nullable
    private String nonEmptyString(@Nullable CharSequence s) {
        if(s == null || s.length() == 0)
            return null;
        return s.toString();
    }

    /**
     * Cancels any existing timer before starting a new one, so at most one refresh is pending. For
     * example, a waitPeriod of 30000 at time T sets nextRefreshTime to T+30000, and the task runs
     * once after 30 s.
     */
    private void scheduleRefresh(long waitPeriod) {
        if(refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        nextRefreshTime = new Date().getTime() + waitPeriod;

        // Held in a final local so the posted runnable can compare it with the field.
        final Timer timer = new Timer();
        refreshTimer = timer;
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread. The refresh is posted to the main
                // thread, where the ad loader must be built and used and where pause and cancel run.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // A pause, cancel or new schedule since this timer fired has replaced it.
                        if(refreshTimer != timer)
                            return;
                        // The one-shot timer has already fired, so cancelling it ends its thread.
                        // refreshAd then schedules the next timer.
                        refreshTimer.cancel();
                        refreshTimer = null;
                        refreshAd();
                    }
                });
            }
        }, waitPeriod);
    }

    /**
     * Replaces this layout's content with the app-install template and binds the given fields to
     * it. title and body must be non-null. The view stays at alpha 0 while it is built and then
     * fades in over 500 ms.
     */
    private void populateAppInstallAd(NativeAppInstallAd appInstallAd,@NonNull String title,@NonNull String body,@Nullable String callToAction,@Nullable String store,@Nullable Double rating,@Nullable String price,@Nullable NativeAd.Image icon) {
        String body1;
        String body2;
        String[] body_splitted = splitAtWhitespace(body, getResources().getInteger(R.integer.ad_native_body_overflow_len));
        body1 = body_splitted[0];
        body2 = body_splitted[1];

        // clearAds has to run before removeAllViews, because it finds the ad views among the
        // current children.
        clearAds();
        removeAllViews();
        System.gc();

        setAlpha(0);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with this layout as root attaches the template directly to it, and the
        // returned view is this layout itself.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.ad_native_app, this);

        NativeAppInstallAdView appInstallView = view.findViewById(R.id.native_ad);

        TextView nativeTitle = appInstallView.findViewById(R.id.native_headline);
        nativeTitle.setText(title);
        nativeTitle.setTypeface(typeface);
        // Headlines whose length reaches the shrink threshold get the smaller text size. Shorter
        // headlines get the normal size.
        if(title.length() >= getResources().getInteger(R.integer.ad_native_font_shrink_len_headline))
            nativeTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ad_native_font_size_headline_small));
        else
            nativeTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ad_native_font_size_headline));
        appInstallView.setHeadlineView(nativeTitle);

        TextView nativeBody1 = appInstallView.findViewById(R.id.native_body1);
        nativeBody1.setText(body1);
        nativeBody1.setTypeface(typeface);
        appInstallView.setBodyView(nativeBody1);

        // The second body line is filled but not registered with the ad view. Only the first line
        // is registered as the body asset.
        TextView nativeBody2 = appInstallView.findViewById(R.id.native_body2);
        nativeBody2.setText(body2);
        nativeBody2.setTypeface(typeface);

        // Builds one line from store, rating and price, and includes each only when it is present
        // (rating only when above zero). For example, store "Store", rating 4.5 and price "Free"
        // give "Store | 4.5 ★ Free". Price alone gives " Free" with a leading space.
        StringBuilder store_rating_price = new StringBuilder();
        boolean show_store = (store != null && store.length() > 0);
        boolean show_rating = (rating != null && rating > 0);
        boolean show_price = (price != null && price.length() > 0);
        if(show_store) {
            store_rating_price.append(store);
            if(show_rating || show_price)
                store_rating_price.append(" | ");
        }
        if(show_rating) {
            store_rating_price.append(rating.toString());
            store_rating_price.append(" ★");
        }
        if(show_price) {
            store_rating_price.append(" ");
            store_rating_price.append(price);
        }
        TextView storeRatingPriceView = appInstallView.findViewById(R.id.native_store_rating_price);
        storeRatingPriceView.setText(store_rating_price.toString());
        storeRatingPriceView.setTypeface(typeface);
        // Hidden when none of the three values is present, so the view takes no space.
        storeRatingPriceView.setVisibility(store_rating_price.length() > 0? View.VISIBLE : View.GONE);
        appInstallView.setStoreView(storeRatingPriceView);

        // Without an icon, the icon view is left as inflated and is not registered.
        if(icon != null) {
            ImageView iconView = appInstallView.findViewById(R.id.native_icon);
            iconView.setImageDrawable(icon.getDrawable());
            appInstallView.setIconView(iconView);
        }

        ImageButton circle_button = appInstallView.findViewById(R.id.native_action_circle);
        Button install_button = appInstallView.findViewById(R.id.native_action_install);

        // The install button is shown only when the call-to-action text is exactly INSTALL and the
        // template has such a button. In every other case the circle button becomes the call to
        // action.
        if(callToAction != null && callToAction.equals("INSTALL") && install_button != null) {
            install_button.setVisibility(View.VISIBLE);
            circle_button.setVisibility(View.GONE);
            appInstallView.setCallToActionView(install_button);
        } else {
            if(install_button != null)
                install_button.setVisibility(View.GONE);
            circle_button.setVisibility(View.VISIBLE);
            appInstallView.setCallToActionView(circle_button);
        }

        // Kept so that clearAds can destroy this ad when the next one replaces it.
        installAd = appInstallAd;
        // Called after every asset view is registered, so the ad view has all its assets in place
        // when the ad is attached.
        appInstallView.setNativeAd(appInstallAd);

        AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);
        fadeInAnimation.setDuration(500);
        // Alpha goes back to 1 when the animation starts, and the animation then drives the
        // visible fade from 0 to 1.
        setAlpha(1);
        startAnimation(fadeInAnimation);
    }

    /**
     * Follows the same steps as the app-install case but with the content template: split the
     * body, release the old ad, inflate, fill, bind and fade in. If advertiser is null, its view
     * is neither filled nor registered.
     */
    private void populateContentAd(NativeContentAd contentAd,@NonNull String title,@NonNull String body,@Nullable String advertiser) {
        String body1;
        String body2;
        String[] body_splitted = splitAtWhitespace(body, getResources().getInteger(R.integer.ad_native_body_overflow_len));
        body1 = body_splitted[0];
        body2 = body_splitted[1];

        clearAds();
        removeAllViews();
        System.gc();

        setAlpha(0);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.ad_native_content, this);

        NativeContentAdView contentView = view.findViewById(R.id.native_ad);

        // These lookups start from this layout. After removeAllViews the template is its only
        // child, so they find the template's views.
        TextView nativeTitle = findViewById(R.id.native_headline);
        nativeTitle.setText(title);
        nativeTitle.setTypeface(typeface);
        contentView.setHeadlineView(nativeTitle);

        TextView nativeBody1 = findViewById(R.id.native_body1);
        nativeBody1.setText(body1);
        nativeBody1.setTypeface(typeface);
        contentView.setBodyView(nativeBody1);

        TextView nativeBody2 = findViewById(R.id.native_body2);
        // The second body line is filled only if the template has one.
        if(nativeBody2 != null) {
            nativeBody2.setText(body2);
            nativeBody2.setTypeface(typeface);
        }

        if(advertiser != null) {
            TextView advertiserView = findViewById(R.id.native_advertiser);
            advertiserView.setText(advertiser);
            advertiserView.setTypeface(typeface);
            // Long advertiser names take the small headline size. Shorter names keep the
            // template's size.
            if (advertiser.length() >= getResources().getInteger(R.integer.ad_native_font_shrink_len_headline))
                advertiserView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ad_native_font_size_headline_small));
            contentView.setAdvertiserView(advertiserView);
        }

        // The circle button is always the call to action for content ads.
        ImageButton mainButton = findViewById(R.id.native_action_circle);
        contentView.setCallToActionView(mainButton);

        this.contentAd = contentAd;
        contentView.setNativeAd(contentAd);

        AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);
        fadeInAnimation.setDuration(500);
        setAlpha(1);
        startAnimation(fadeInAnimation);
    }

    /**
     * Returns two strings, and the second is null when text is no longer than splitIndex. Example
     * with splitIndex 10: "Great free paint app" has a space at index 10, so it gives "Great free"
     * and "paint app".
     */
    private String[] splitAtWhitespace(String text, int splitIndex) {
        String line1 = text;
        String line2 = null;

        if (text.length() > splitIndex) {
            // split at the last whitespace at or before splitIndex, if there is one, else at
            // splitIndex itself, keeping the character there
            for (int i = splitIndex; i >= 0; i--) {
                if (Character.isWhitespace(text.charAt(i))) {
                    splitIndex = i;
                    break;
                }
            }
            line1 = text.substring(0, splitIndex);
            // A whitespace character at the cut is dropped. A non-whitespace character at the cut
            // becomes the first character of the second line.
            line2 = text.substring(Character.isWhitespace(text.charAt(splitIndex)) ? splitIndex + 1 : splitIndex, text.length());
        }

        return new String[] { line1, line2 };
    }

    private void loadTypeface() {
        // Loaded once per instance from the app's assets and applied to every text view that the
        // populate methods fill.
        typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Montserrat-Regular.ttf");
    }

    private void scheduleDefaultRefresh() {
        scheduleRefresh(refreshInterval);
    }

    /**
     * Loads an ad now and schedules the next refresh one interval later, whether or not the load
     * succeeds. If the load fails, the listener reschedules at 30 s and that replaces this timer.
     */
    private void refreshAd() {
        loadAd();
        scheduleDefaultRefresh();
    }

    private void loadAd() {
        // The loader is built once and reused, so its listeners and options stay fixed. Every load
        // uses the adRequest stored by startLoading.
        if (adLoader == null) {
            String ad_unit_id = getResources().getString(R.string.native_ad_unit_id);
            adLoader = new AdLoader.Builder(getContext(), ad_unit_id)
                    .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                        @Override
                        public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
                            // Empty strings become null, so populateAppInstallAd treats missing
                            // and blank values the same way.
                            final String headline = nonEmptyString(ad.getHeadline());
                            final String body = nonEmptyString(ad.getBody());
                            final String callToAction = nonEmptyString(ad.getCallToAction());
                            final String store = nonEmptyString(ad.getStore());
                            final String price = nonEmptyString(ad.getPrice());
                            final Double rating = ad.getStarRating();
                            final NativeAd.Image icon = ad.getIcon();

                            Log.i("AdMob", "NATIVE APP INSTALL AD ==================");
                            Log.i("AdMob", "Headline: " + ad.getHeadline());
                            Log.i("AdMob", "Body: " + ad.getBody());
                            Log.i("AdMob", "CallToAction: " + ad.getCallToAction());
                            Log.i("AdMob", "Price: " + ad.getPrice());
                            Log.i("AdMob", "Store: " + ad.getStore());
                            Log.i("AdMob", "Rating: " + ad.getStarRating());
                            Log.i("AdMob", "Icon: " + (ad.getIcon() != null ? "Yes" : "No"));
                            final String prefix = "Test Ad : ";
                            // Removes the test-ad marker from headlines that start with it, before
                            // they are shown.
                            String displayHeadline = headline.startsWith(prefix) ? headline.replace(prefix, "") : headline;

                            populateAppInstallAd(ad, displayHeadline, body, callToAction, store, rating, price, icon);
                        }
                    }).forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                        @Override
                        public void onContentAdLoaded(NativeContentAd ad) {
                            final String headline = ad.getHeadline().toString();
                            final String body = ad.getBody().toString();
                            String advertiser = (ad.getAdvertiser() != null ? ad.getAdvertiser().toString() : null);

                            Log.i("AdMob", "NATIVE CONTENT AD ==================");
                            Log.i("AdMob", "Headline: " + ad.getHeadline());
                            Log.i("AdMob", "Body: " + ad.getBody());
                            Log.i("AdMob", "CallToAction: " + ad.getCallToAction());
                            Log.i("AdMob", "Advertiser: " + ad.getAdvertiser());
                            Log.i("AdMob", "Logo: " + (ad.getLogo() != null ? "Yes" : "No"));
                            final String prefix = "Test Ad : ";
                            String displayHeadline = headline.startsWith(prefix) ? headline.replace(prefix, "") : headline;
                            // An advertiser equal to the shown headline is dropped, so the same
                            // text does not appear twice.
                            advertiser = (displayHeadline.equals(advertiser) ? null : advertiser);

                            populateContentAd(ad, displayHeadline, body, advertiser);
                        }
                    }).withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            Log.e("AdMob", "onAdFailedToLoad: errorCode = " + errorCode);
                            // A failed load retries after 30 s and replaces the timer that
                            // refreshAd set.
                            scheduleRefresh(30000);
                        }
                    }).withNativeAdOptions(new NativeAdOptions.Builder()
                            .setAdChoicesPlacement(3)
                            .setRequestMultipleImages(false)
                            .setReturnUrlsForImageAssets(false)
                            .build()).build();
        }
        // Results arrive through the listeners above, and they render the ad, not this method.
        adLoader.loadAd(adRequest);
    }

    /**
     * Unbinds every asset view and the ad from each ad view among the children, then destroys the
     * held ads and clears both fields.
     */
    private void clearAds() {
        for(int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (NativeContentAdView.class.isInstance(view)) {
                NativeContentAdView nativeView = (NativeContentAdView) view;
                nativeView.setCallToActionView(null);
                nativeView.setNativeAd(null);
                nativeView.setAdvertiserView(null);
                nativeView.setBodyView(null);
                nativeView.setHeadlineView(null);
                nativeView.setImageView(null);
                nativeView.setLogoView(null);
                nativeView.setMediaView(null);
            } else if (NativeAppInstallAdView.class.isInstance(view)) {
                NativeAppInstallAdView nativeView = (NativeAppInstallAdView) view;
                nativeView.setCallToActionView(null);
                nativeView.setStoreView(null);
                nativeView.setHeadlineView(null);
                nativeView.setBodyView(null);
                nativeView.setNativeAd(null);
                nativeView.setIconView(null);
                nativeView.setImageView(null);
                nativeView.setMediaView(null);
                nativeView.setPriceView(null);
                nativeView.setStarRatingView(null);
            }
        }

        if(contentAd != null) {
            contentAd.destroy();
            contentAd = null;
        }
        if(installAd != null) {
            installAd.destroy();
            installAd = null;
        }
    }

    @Override
    void cancelRefresh() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Must be called before any refresh fires, because loadAd sends the adRequest stored here.
     */
    void startLoading(AdRequest adRequest, long refreshInterval) {
        this.adRequest = adRequest;
        this.refreshInterval = refreshInterval;
        // A zero delay loads the first ad at once, posted from the timer thread to the main thread.
        // Later loads follow refreshInterval.
        this.scheduleRefresh(0);
    }

    @Override
    void pauseRefresh() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        // Example: with the next refresh due at T+30000 and a pause at T+12000, this stores 18000.
        // If the due time has already passed, or nothing was ever scheduled (nextRefreshTime is
        // still 0), the result is negative and a full interval is stored instead.
        remainingRefreshTime = nextRefreshTime - new Date().getTime();
        if(remainingRefreshTime < 0)
            remainingRefreshTime = refreshInterval;
    }

    @Override
    void resumeRefresh() {
        // Resumes only a stored pause. Resetting the value to -1 makes a second resume do nothing.
        if(remainingRefreshTime >= 0) {
            scheduleRefresh(remainingRefreshTime);
            remainingRefreshTime = -1;
        }
    }

    @Override
    void stopRefresh() {
        // Stopping is the same as cancelling, and the loaded ad stays on screen.
        cancelRefresh();
    }

}
