// Stand-in for Play Billing 1.x (com.android.billingclient.api), written from the project's calls: a billing service that answers unpaid.
package com.android.billingclient.api;

/**
 * Details of a SKU on offer.
 */
public class SkuDetails {

    private final String sku;

    /**
     * @param sku the SKU's id
     */
    public SkuDetails(String sku) {
        this.sku = sku;
    }

    /**
     * @return the SKU's id
     */
    public String getSku() {
        return this.sku;
    }
}
