// Stand-in for Play Billing 1.x (com.android.billingclient.api), written from the project's calls: a billing service that answers unpaid.
package com.android.billingclient.api;

import java.util.List;

/**
 * A purchase owned. The stand-in BillingClient never makes one.
 */
public class Purchase {

    private String sku;

    /**
     * @return the SKU bought
     */
    public String getSku() {
        return this.sku;
    }

    /**
     * Answer to a purchases query.
     */
    public static class PurchasesResult {

        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        /**
         * @return a BillingClient.BillingResponse code
         */
        public int getResponseCode() {
            return this.responseCode;
        }

        /**
         * @return the purchases owned
         */
        public List<Purchase> getPurchasesList() {
            return this.purchasesList;
        }
    }
}
