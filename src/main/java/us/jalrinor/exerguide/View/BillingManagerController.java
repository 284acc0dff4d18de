/*
 * Wraps a Play Billing client for two subscription products and keeps the fetched product details,
 * the owned purchases and which of the two plans is held. The constructor opens the connection,
 * and once setup reports OK it queries purchases and then product details. Every later request
 * goes through executeServiceRequest, which runs it at once when connected or reconnects first. A
 * purchase launched with initiatePurchaseFlow reports back through onPurchasesUpdated, which
 * re-reads purchases and then calls the listener passed to that flow. Callers read the results
 * through the getters.
 */
package us.jalrinor.exerguide.View;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import us.jalrinor.library.utility.TPUtility;

public class BillingManagerController implements PurchasesUpdatedListener {

    // Default value of mBillingClientResponseCode until BillingManager is initialized
    private static final int BILLING_MANAGER_NOT_INITIALIZED  = -1;

    private static final String TAG = "BillingManagerController";
    private static final String SKU_MONTHLY = "monthly1";
    private static final String SKU_ANNUAL = "annual1";

    /**
     * Holds the last setup response code. Until setup finishes it stays at the -1 sentinel, which
     * isBillingClientConnectionStarted reads as not started.
     */
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;
    /**
     * Set to true on a successful setup and to false on disconnect; executeServiceRequest uses it
     * to decide whether it must reconnect first.
     */
    private boolean mIsServiceConnected;
    private BillingClient mBillingClient;
    private Context context;
    private BillingClientListener mBillingClientListener;

    public enum SubscriptionEnum {
        NONE, MONTHLY, ANNUAL
    }

    /**
     * Product ids sent with the details query. The getters match these same ids while ignoring
     * case.
     */
    private static List<String> getSkuList() {
        return Arrays.asList(SKU_MONTHLY, SKU_ANNUAL);
    }

    public interface BillingClientListener {
        void onPurchasesUpdated();
    }

    /**
     * Filled by the querySkuDetails callback. The getters scan it and return the first entry whose
     * id matches.
     */
    private final List<SkuDetails> mSkuDetails = new ArrayList<>();
    private final List<Purchase> mPurchases = new ArrayList<>();

    /**
     * Starts as NONE and is set only by queryPurchases. initiatePurchaseFlow reads it to pass the
     * plan already held as the old SKU.
     */
    private SubscriptionEnum subscriptionEnum = SubscriptionEnum.NONE;

    public BillingManagerController(Context context) {
        this.context = context;
        // Registers this object as the purchases listener, so results of a launched purchase flow
        // arrive in onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(context).setListener(this).build();

        // SERVICE CONNECTION
        startServiceConnection(() -> {
            // Both queries run only inside the success callback. If setup fails, neither runs
            // until a later request reconnects.
            queryPurchases();
            querySkuDetails();
        });
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // On OK the purchase list passed in is not used; purchases are re-read from the client
        // instead. When already connected that re-read runs synchronously, so subscriptionEnum is
        // current when the listener is called. USER_CANCELED is ignored and any other code is
        // logged.
        if (responseCode == BillingClient.BillingResponse.OK) {
            //ALl good
            queryPurchases();
            mBillingClientListener.onPurchasesUpdated();
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
        } else {
            // Handle any other error codes.
            TPUtility.logErrorInCrashlytics(TAG, "Issue with onPurchasesUpdated, Response Code: " + responseCode);
        }
    }

    /**
     * Query the SKU details from Play Store.
     */
    private void querySkuDetails() {
        executeServiceRequest(() -> {
            final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(getSkuList());
            params.setType(BillingClient.SkuType.SUBS);
            //Notice: querySkuDetailsAsync is ASYNC
            mBillingClient.querySkuDetailsAsync(params.build(), (responseCode, skuDetailsList) -> {
                // Process the result
                if (responseCode != BillingClient.BillingResponse.OK) {
                    TPUtility.logErrorInCrashlytics(TAG, "Issue with querying SkuDetails, response code: " + responseCode);
                } else {
                    // Results are appended to the entries already held rather than replacing them.
                    mSkuDetails.addAll(skuDetailsList);
                }
            });
        });
    }

    /**
     * Queries the owned subscriptions and stores the current subscription type
     */
    private void queryPurchases() {
        executeServiceRequest(() -> {
            // Cleared before the query, so after a failed query the list stays empty while
            // subscriptionEnum keeps its previous value.
            mPurchases.clear();
            Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
            if (purchasesResult.getResponseCode() == BillingClient.BillingResponse.OK) {
                // The shared controller's purchase state is cleared only on an OK response, before
                // the new list is scanned.
                ExerGuideController.shared().clearPurchase();
                mPurchases.addAll(purchasesResult.getPurchasesList());
                // The first purchase whose id matches either plan decides the value; for example,
                // annual1 listed before monthly1 gives ANNUAL. If nothing matches, the previous
                // value is left unchanged.
                for(Purchase purchase : mPurchases){
                    if(purchase.getSku().equalsIgnoreCase(SKU_MONTHLY)){
                        subscriptionEnum = SubscriptionEnum.MONTHLY;
                        break;
                    }
                    else if(purchase.getSku().equalsIgnoreCase(SKU_ANNUAL)){
                        subscriptionEnum = SubscriptionEnum.ANNUAL;
                        break;
                    }
                }
            } else {
                TPUtility.logErrorInCrashlytics(TAG, "Issue with querying purchases, response code: " + purchasesResult.getResponseCode());
            }
        });
    }

    /**
     * Runs a request that requires an established BillingClient connection.
     * <p>
     * If the service is connected, the runnable is run right away; otherwise a new connection
     * is started and the runnable is run once it succeeds.
     *
     * @param runnable request to execute once connection is established or if already connected.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect
            startServiceConnection(runnable);
        }
    }

    /**
     * Creates and starts a connection to Billing client
     *
     * @param executeOnSuccess - run after and if, successful connection
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode) {
                // executeOnSuccess runs only on OK; with any other code it is dropped, not
                // retried. The response code is stored after that in both cases.
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                mBillingClientResponseCode = billingResponseCode;
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only clears the flag; the next executeServiceRequest starts a new connection.
                mIsServiceConnected = false;
            }
        });
    }

    public void initiatePurchaseFlow(final AppCompatActivity activity, final SkuDetails skuDetails, BillingClientListener billingClientListener) {
        // The listener is stored when the request actually runs, which after a reconnect is only
        // once setup succeeds.
        executeServiceRequest(() -> {
            mBillingClientListener = billingClientListener;
            BillingFlowParams.Builder flowParams  = BillingFlowParams.newBuilder();
            flowParams.setSkuDetails(skuDetails);
            //for an existing subscription
            switch(subscriptionEnum){
                case NONE:
                    break;
                case MONTHLY:
                    flowParams.setOldSku(SKU_MONTHLY);
                    break;
                case ANNUAL:
                    flowParams.setOldSku(SKU_ANNUAL);
                    break;
            }
            BillingFlowParams params = flowParams.build();
            mBillingClient.launchBillingFlow(activity, params);
        });
    }

    public boolean isBillingClientConnectionStarted(){
        // True only after setup has finished with response code 0; before that the field holds -1.
        return mBillingClientResponseCode == 0;
    }

    public SkuDetails getMonthlySubscriptionDetails(){
        // Returns null when details have not arrived yet or when no entry matches. The size check
        // only skips the loop for an empty list.
        if(mSkuDetails.size() > 0) {
            for (SkuDetails skuDetails : mSkuDetails) {
                if (skuDetails.getSku().equalsIgnoreCase(SKU_MONTHLY))
                    return skuDetails;
            }
        }
        return null;
    }

    public SkuDetails getAnnualSubscriptionDetails(){
        if(mSkuDetails.size() > 0) {
            for (SkuDetails skuDetails : mSkuDetails) {
                if (skuDetails.getSku().equalsIgnoreCase(SKU_ANNUAL))
                    return skuDetails;
            }
        }
        return null;
    }
    public SubscriptionEnum getSubscriptionEnum(){
        return subscriptionEnum;
    }

    public void destroy()
    {
        // The connection is ended, and the reference cleared, only when the client reports ready.
        if(mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }

    }
}
