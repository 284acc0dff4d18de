// Stand-in for Play Billing 1.x (com.android.billingclient.api), written from the project's calls: a billing service that answers unpaid.
package com.android.billingclient.api;

import java.util.List;

/**
 * What a SKU details query asks for; this service offers no SKU, so the query keeps nothing.
 */
public class SkuDetailsParams {

    /**
     * @return a builder for the query
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Builds a SKU details query.
     */
    public static class Builder {

        private Builder() {
        }

        /**
         * Sets the SKU ids asked for.
         */
        public Builder setSkusList(List<String> skusList) {
            return this;
        }

        /**
         * Sets the kind of SKU, a BillingClient.SkuType.
         */
        public Builder setType(String type) {
            return this;
        }

        /**
         * @return the query
         */
        public SkuDetailsParams build() {
            return new SkuDetailsParams();
        }
    }
}
