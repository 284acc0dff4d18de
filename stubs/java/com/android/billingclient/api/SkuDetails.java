// Stand-in for Play Billing 1.x (com.android.billingclient.api), written from the project's calls: a billing service that answers unpaid.
package com.android.billingclient.api;

/**
 * Details of a SKU on offer. The stand-in BillingClient offers none.
 */
public class SkuDetails {

    private String sku;

    /**
     * @return the SKU's id
     */
    public String getSku() {
        return this.sku;
    }
}
