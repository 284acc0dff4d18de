// Stand-in for Play Billing 1.x (com.android.billingclient.api), written from the project's calls: a billing service that answers unpaid.
package com.android.billingclient.api;

import java.util.List;

/**
 * Hears how a purchase flow ended.
 */
public interface PurchasesUpdatedListener {

    /**
     * @param responseCode a BillingClient.BillingResponse code
     * @param purchases the purchases made
     */
    void onPurchasesUpdated(@BillingClient.BillingResponse int responseCode, List<Purchase> purchases);
}
