/*
 * Handles one-time in-app purchases and remembers them locally. The constructor builds the billing
 * client with this object as its purchase listener and then calls connectBilling at once. After a
 * connection succeeds, the purchases the account already owns pass through handlePurchase. Every
 * later update from onPurchasesUpdated does the same. handlePurchase writes one boolean per sku
 * into the shared preferences under purchaseKey, and isPurchased reads that flag back.
 * querySkuDetails and launchPurchase only start store requests. Their results reach the
 * BillingCallback, posted onto the main looper.
 */
package com.prilalio.painttester;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages in-app purchase billing
 */
public class BillingManager implements com.android.billingclient.api.PurchasesUpdatedListener {

    /**
     * Delay before a failed setup is retried: 60000 ms is one minute, and each retry gets a fresh
     * Timer.
     */
    final long retryDelayMs = 60000;	// 60 seconds
    private final Activity activity;
    private final SharedPreferences prefs;
    private final BillingCallback callback;
    private final com.android.billingclient.api.BillingClient billingClient;
    /**
     * Holds the pending retry, if any. connectBilling cancels and clears it first, so a new
     * connection attempt never leaves an older retry waiting.
     */
    private Timer purchaseRetryTimer;

    /**
     * Receiver for billing results. Every call this class makes on it is posted to the main
     * looper, so implementations run on the UI thread.
     */
    interface BillingCallback {

        void onSkuDetailsLoaded(Bundle skuDetails);
        void onSkuDetailsError(int responseCode);
        void onPurchasesChanged();
        void onPurchaseError(int responseCode);
    }

    /**
     * The activity is kept because launchBillingFlow needs it. Connection starts here but finishes
     * asynchronously, so requests made right after construction can find billingClient.a() false.
     */
    BillingManager(Activity activity, SharedPreferences prefs, BillingCallback callback) {
        this.activity = activity;
        this.prefs = prefs;
        this.callback = callback;
        billingClient = com.android.billingclient.api.BillingClient.newBuilder(activity).setListener(this).a();
        connectBilling();
    }

    /**
     * Synchronized because it is entered from the constructor, from the disconnect callback and
     * from the retry Timer's own thread. No new connection is started while billingClient.a()
     * returns true.
     */
    private synchronized void connectBilling() {
        if (purchaseRetryTimer != null) {
            purchaseRetryTimer.cancel();
        }
        purchaseRetryTimer = null;

        if (!billingClient.a()) {
            Log.d("InAppPurchase", "startConnection");

            billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    // reconnect right away
                    Log.i("InAppPurchase", "billing service disconnected");
                    // Reconnects with no delay, unlike the setup-failure branch below, which waits
                    // retryDelayMs.
                    connectBilling();
                }

                @Override
                public void onBillingSetupFinished(int billingResponseCode) {
                    // Only response code 0 counts as success. On success, purchases of type
                    // "inapp" are replayed through handlePurchase, so the stored flags are
                    // refreshed every time the service connects.
                    if (billingResponseCode == 0 && billingClient != null) {
                        Log.i("InAppPurchase", "billing service connected");
                        com.android.billingclient.api.Purchase.PurchasesResult result = billingClient.a("inapp");

                        // process these purchases.
                        if (result != null && result.a() != null) {
                            for (com.android.billingclient.api.Purchase purchase : result.a()) {
                                handlePurchase(purchase);
                            }
                        }

                    } else {
                        Log.w("InAppPurchase", "billing service NOT connected, response = " + billingResponseCode);
                        // try to schedule retrying the connection
                        purchaseRetryTimer = new Timer();
                        purchaseRetryTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                connectBilling();
                            }
                        }, retryDelayMs);
                    }
                }
            });
        }
    }

    /**
     * The string from purchase.a() becomes the preference key. purchase.c() is parsed as JSON to
     * read purchaseState. A missing purchaseState counts as 0, which means purchased. Unparseable
     * JSON leaves -1, which stores false. For example, {"purchaseState":1} stores false under
     * purchaseKey of that sku. commit() writes synchronously, so the flag is saved before
     * onPurchasesChanged is posted.
     */
    private void handlePurchase(com.android.billingclient.api.Purchase purchase) {
        if (purchase != null) {
            String sku = purchase.a();
            int purchaseState = -1;
            try {
                JSONObject json = new JSONObject(purchase.c());
                purchaseState = json.optInt("purchaseState", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.i("InAppPurchase", "handlePurchase:  " + sku + ", state = " + purchaseState);
            // a purchase state of 0 means purchased
            boolean purchased = purchaseState == 0;
            prefs.edit().putBoolean(purchaseKey(sku), purchased).commit();
        }
    }

    /**
     * Builds the preference key as "p." followed by the sku, for example "pro" becomes "p.pro".
     * handlePurchase and isPurchased must use the same key.
     */
    static String purchaseKey(String sku) {
        return String.format("p.%s", sku);
    }

    /**
     * Response 0 with a list updates the flags and then notifies onPurchasesChanged. Response 0
     * with a null list only logs, and no callback is made. Any other code goes to onPurchaseError;
     * code 1 is logged as a user cancel rather than as an error.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<com.android.billingclient.api.Purchase> purchases) {
        if (responseCode == 0) {
            if (purchases != null) {
                Log.d("InAppPurchase", "onPurchasesUpdated");

                for (com.android.billingclient.api.Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }

                // Posting to the main looper delivers the callback on the UI thread whatever
                // thread this listener runs on, and only after every flag in the loop has been
                // committed.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onPurchasesChanged();
                    }
                });

            } else {
                Log.i("InAppPurchase", "onPurchasesUpdated: null purchases");
            }
        } else {

            if (responseCode == 1) {
                Log.i("InAppPurchase", "purchased cancelled");
            } else {
                Log.e("InAppPurchase", "purchase error: " + responseCode);
            }
            Log.d("InAppPurchase", "onPurchasesUpdated: " +  responseCode);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onPurchaseError(responseCode);
                }
            });

        }
    }

    /**
     * Reads only the stored flag, so it answers without a connection. A sku that was never
     * recorded returns false.
     */
    public boolean isPurchased(String sku) {
        return prefs.getBoolean(purchaseKey(sku), false);
    }

    /** returns response code */
    public int querySkuDetails(String sku) {
        // The returned code only says whether the request was sent: 0 when billingClient.a()
        // allowed the async query, and -1 otherwise. The details or the error arrive later through
        // the callback.
        int responseCode = -1;
        List<String> skuList = new ArrayList<>(1);
        skuList.add(sku);

        // Query the purchase async
        com.android.billingclient.api.SkuDetailsParams.Builder params = com.android.billingclient.api.SkuDetailsParams.c();
        // Limits the lookup to this one sku and to type "inapp", the same type used when purchases
        // are queried and launched.
        params.setSkusList(skuList).setType("inapp");

        if (billingClient.a()) {
            Log.d("InAppPurchase", "querySkuDetailsAsync");
            billingClient.querySkuDetailsAsync(params.a(), new com.android.billingclient.api.SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(final int responseCode, final List<com.android.billingclient.api.SkuDetails> skuDetailsList) {
                    Log.d("InAppPurchase", "onSkuDetailsResponse: " + responseCode);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The loop breaks after one pass, so only the first SkuDetails entry
                            // becomes a Bundle with keys sku, title, message and price. A code of
                            // 0 with an empty list calls neither onSkuDetailsLoaded nor
                            // onSkuDetailsError.
                            if (responseCode == 0 && skuDetailsList != null) {
                                for (com.android.billingclient.api.SkuDetails skuDetails : skuDetailsList) {
                                    final String sku = skuDetails.a();
                                    final String price = skuDetails.b();
                                    final String message = skuDetails.d();
                                    final String title = skuDetails.c();
                                    final Bundle skuData = new Bundle();
                                    skuData.putString("sku", sku);
                                    skuData.putString("title", title);
                                    skuData.putString("message", message);
                                    skuData.putString("price", price);
                                    callback.onSkuDetailsLoaded(skuData);
                                    break;
                                }
                            } else {
                                callback.onSkuDetailsError(responseCode);
                            }
                        }
                    });
                }
            });

            responseCode = 0;
        }
        else {
            responseCode = -1;
        }
        return responseCode;
    }

    /**
     * Opens the purchase flow for one sku of type "inapp" and returns the immediate code from
     * launchBillingFlow. The outcome of the purchase arrives later in onPurchasesUpdated.
     */
    public int launchPurchase(String sku) {
        com.android.billingclient.api.BillingFlowParams billingParams = com.android.billingclient.api.BillingFlowParams.h()
                .a(sku)
                .b("inapp")
                .a();
        int responseCode = billingClient.launchBillingFlow(activity, billingParams);
        Log.d("InAppPurchase", "launchBillingFlow: " + responseCode);
        return responseCode;
    }
}
