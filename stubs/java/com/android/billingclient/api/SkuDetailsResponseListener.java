// Stand-in for Play Billing 1.x (com.android.billingclient.api), written from the project's calls: a billing service that answers unpaid.
package com.android.billingclient.api;

import java.util.List;

/**
 * Hears the answer to a SKU details query.
 */
public interface SkuDetailsResponseListener {

    /**
     * @param responseCode a BillingClient.BillingResponse code
     * @param skuDetailsList the details found
     */
    void onSkuDetailsResponse(@BillingClient.BillingResponse int responseCode, List<SkuDetails> skuDetailsList);
}
