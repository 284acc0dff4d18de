// Stand-in for Play Billing 1.x (com.android.billingclient.api), written from the project's calls: a billing service that answers unpaid.
package com.android.billingclient.api;

/**
 * Hears how a connection to the billing service goes.
 */
public interface BillingClientStateListener {

    /**
     * @param billingResponseCode OK when connected
     */
    void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode);

    /**
     * The connection was lost.
     */
    void onBillingServiceDisconnected();
}
