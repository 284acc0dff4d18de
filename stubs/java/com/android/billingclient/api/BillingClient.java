// Stand-in for Play Billing 1.x (com.android.billingclient.api), written from the project's calls: a billing service that answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A plain stand-in for the Play billing service. It connects at once, offers no SKU, owns no
 * purchase, and every purchase flow ends cancelled, without a purchase.
 */
public final class BillingClient {

    /**
     * Response codes of the billing calls.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponse {
        /** The service is not connected. */
        int SERVICE_DISCONNECTED = -1;
        /** Success. */
        int OK = 0;
        /** The user cancelled the purchase flow. */
        int USER_CANCELED = 1;
    }

    /**
     * Kinds of SKU.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        /** Subscriptions. */
        String SUBS = "subs";
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * @param context the app's context
     * @return a builder for a client
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Connects to the service; the listener hears OK at once.
     */
    public void startConnection(BillingClientStateListener listener) {
        this.ready = true;
        listener.onBillingSetupFinished(BillingResponse.OK);
    }

    /**
     * @return true while connected
     */
    public boolean isReady() {
        return this.ready;
    }

    /**
     * Closes the connection.
     */
    public void endConnection() {
        this.ready = false;
    }

    /**
     * Answers the SKU details asked for: this service offers none.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        listener.onSkuDetailsResponse(this.ready ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED,
                new ArrayList<SkuDetails>());
    }

    /**
     * @param skuType the kind of SKU
     * @return the purchases owned: always none
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(this.ready ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED,
                new ArrayList<Purchase>());
    }

    /**
     * Starts a purchase flow. It ends without a purchase: the listener given to the builder hears
     * USER_CANCELED and an empty list.
     *
     * @return OK once the flow has run, SERVICE_DISCONNECTED when not connected
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!this.ready) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        this.listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, Collections.<Purchase>emptyList());
        return BillingResponse.OK;
    }

    /**
     * Builds a client.
     */
    public static final class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        /**
         * Sets the listener that hears how purchase flows end.
         */
        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * @return the client, not yet connected
         */
        public BillingClient build() {
            return new BillingClient(this.listener);
        }
    }
}
