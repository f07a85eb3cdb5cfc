// Stand-in for the Play billing client's BillingClient, with the short names the app calls
// (Builder a() builds, a() is isReady, a(type) queries purchases). There is no store: it
// connects at once, lists the one product the app sells from the listing held here, and knows
// no purchase unless a test recorded one with recordPurchase; nothing in the app calls that. A
// purchase flow answers unpaid (cancelled) unless a test recorded a purchase of its product.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    /** The store's listing of the product the app sells. */
    private static final SkuDetails[] LISTING = {
            new SkuDetails("upgrade", "$2.99", "Upgrade (Paint Tester)",
                    "No more ads, and photos painted in high resolution."),
    };

    private static final List<Purchase> purchases = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(Builder builder) {
        listener = builder.listener;
    }

    /** Test hook: records a purchase of sku (state purchased) for later purchase queries. */
    public static void recordPurchase(String sku) {
        String json = "{\"productId\":" + JSONObject.quote(sku) + ",\"purchaseState\":0}";
        synchronized (purchases) {
            purchases.add(new Purchase(sku, json));
        }
    }

    /** Test hook: forgets the recorded purchases. */
    public static void clearPurchases() {
        synchronized (purchases) {
            purchases.clear();
        }
    }

    /**
     * The context is ignored here; the library's builder uses it to bind to the Play Store billing
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean a() {
        return ready;
    }

    /**
     * Setup always succeeds with code 0 on the next main-looper turn, and
     * onBillingServiceDisconnected is never called, whereas the library can report setup errors
     * and lost connections.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(0);
            }
        });
    }

    public Purchase.PurchasesResult a(String skuType) {
        List<Purchase> result = new ArrayList<>();
        if ("inapp".equals(skuType)) {
            synchronized (purchases) {
                result.addAll(purchases);
            }
        }
        return new Purchase.PurchasesResult(result);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> found = new ArrayList<>();
        if ("inapp".equals(params.type)) {
            for (SkuDetails details : LISTING) {
                if (params.skus.contains(details.a()))
                    found.add(details);
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(0, found);
            }
        });
    }

    /**
     * Opens no store: the flow starts (0) and answers with the purchase of the flow's product
     * (0, OK) when a test recorded one, otherwise that the user did not pay (1, cancelled).
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final List<Purchase> bought = new ArrayList<>();
        synchronized (purchases) {
            for (Purchase purchase : purchases) {
                if (purchase.a().equals(params.sku))
                    bought.add(purchase);
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onPurchasesUpdated(bought.isEmpty() ? 1 : 0, bought.isEmpty() ? null : bought);
            }
        });
        return 0;
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient a() {
            return new BillingClient(this);
        }
    }
}
