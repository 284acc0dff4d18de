// Stand-in for Play Billing 1.x (com.android.billingclient.api), written from the project's calls: a billing service that answers unpaid.
package com.android.billingclient.api;

/**
 * What a purchase flow is to buy; every flow here ends without a purchase, so it keeps nothing.
 */
public class BillingFlowParams {

    /**
     * @return a builder for the flow
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Builds the parameters of a purchase flow.
     */
    public static class Builder {

        private Builder() {
        }

        /**
         * Sets the SKU to buy.
         */
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        /**
         * Sets the subscription the new one replaces.
         */
        public Builder setOldSku(String oldSku) {
            return this;
        }

        /**
         * @return the parameters
         */
        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
