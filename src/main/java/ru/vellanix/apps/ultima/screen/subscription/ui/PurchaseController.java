/*
 * Decides whether the PRO features are unlocked, based on the in-app billing library. The
 * constructor creates and starts the BillingProcessor with this object as its handler. The library
 * later calls onBillingInitialized, and until then isPROVersionEnabled returns false. Once billing
 * is ready, the check accepts an active monthly subscription, an active yearly subscription or a
 * purchased one-time PRO product.
 */
package ru.vellanix.apps.ultima.screen.subscription.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseState;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.concurrent.TimeUnit;

import ru.vellanix.apps.ultima.R;

public class PurchaseController implements BillingProcessor.IBillingHandler{
    /**
     * Written by the billing callback and read by isPROVersionEnabled; no other code in this class
     * resets it.
     */
    boolean isBillingInitialized = false;
    Context context;
    BillingProcessor billingProcessor;

    public PurchaseController(Context context){
        this.context = context;
        billingProcessor = new BillingProcessor(context, context.getString(R.string.LICENSE_KEY), this);
        billingProcessor.initialize();
    }

    public boolean isPROVersionEnabled(){
        // When the PROVERSION_AVAILABLE resource is false, everything counts as unlocked, without
        // consulting billing.
        if(!context.getResources().getBoolean(R.bool.PROVERSION_AVAILABLE)) return true;
        if(isBillingInitialized){
            final TransactionDetails subscriptionMonthlyTransactionDetails = billingProcessor.getSubscriptionTransactionDetails(context.getString(R.string.SUBSCRIPTION_MONTHLY_ID));
            final TransactionDetails subscriptionYearlyTransactionDetails = billingProcessor.getSubscriptionTransactionDetails(context.getString(R.string.SUBSCRIPTION_YEARLY_ID));


            // Grace windows in milliseconds: 31 days is 2,678,400,000 and 365 days is
            // 31,536,000,000.
            final long DAY_31 = TimeUnit.DAYS.toMillis(31);
            final long DAY_365 = TimeUnit.DAYS.toMillis(365);

            boolean isSubscriptionMonthly = billingProcessor.isSubscribed(context.getString(R.string.SUBSCRIPTION_MONTHLY_ID));
            // The library must first report the product as subscribed; only then are its
            // transaction details checked against the window.
            isSubscriptionMonthly = isSubscriptionMonthly?isSubscriptionActive(subscriptionMonthlyTransactionDetails, DAY_31):false;
            boolean isSubscriptionYearly = billingProcessor.isSubscribed(context.getString(R.string.SUBSCRIPTION_YEARLY_ID));
            isSubscriptionYearly = isSubscriptionYearly?isSubscriptionActive(subscriptionYearlyTransactionDetails, DAY_365):false;
            boolean isCustomSubscription = billingProcessor.isPurchased(context.getString(R.string.PROVERSION_PURCHASE_ID));

            if(isSubscriptionMonthly || isSubscriptionYearly || isCustomSubscription) return true;
            else return false;
        }
        return false;
    }

    /**
     * Returns false for missing details or a canceled, expired or refunded state. Otherwise the
     * subscription counts as active if it auto-renews or was bought within the window. For
     * example, a monthly plan bought 20 days ago that does not auto-renew is active (20 ≤ 31),
     * while one bought 40 days ago is not.
     */
    private boolean isSubscriptionActive(TransactionDetails subscriptionTransactionDetails, long expiredDeltaTime){
        if(subscriptionTransactionDetails==null) return false;

        final PurchaseState purchaseState = subscriptionTransactionDetails.purchaseInfo.purchaseData.purchaseState;
        if(purchaseState==PurchaseState.Canceled ||
                purchaseState==PurchaseState.SubscriptionExpired ||
                purchaseState==PurchaseState.Refunded)
            return false;

        final long autobillDelta = System.currentTimeMillis() - subscriptionTransactionDetails.purchaseInfo.purchaseData.purchaseTime.getTime();
        // The ternary binds looser than ||, so this reads as (autoRenewing || delta ≤ window) ?
        // true : false.
        return subscriptionTransactionDetails.purchaseInfo.purchaseData.autoRenewing || autobillDelta<=expiredDeltaTime?true:false;
    }

    @Override
    public void onBillingInitialized() {
        // Called by the billing library once it is ready, which enables the subscription checks in
        // isPROVersionEnabled.
        isBillingInitialized=true;
    }

    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {

    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, @Nullable Throwable error) {

    }
}
