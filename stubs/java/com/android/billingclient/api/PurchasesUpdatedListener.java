// Stand-in for the Play billing client's PurchasesUpdatedListener: told the result of a purchase
// flow (response code, purchases or null).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
