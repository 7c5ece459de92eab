/*
 * Checks when PurchaseController reports PRO. It is off after real billing setup in Robolectric,
 * on for a monthly subscription bought 20 days ago, off at 40 days or with purchase state 1, and
 * on when the PRO product is purchased.
 */
package ru.vellanix.apps.ultima.screen.subscription.ui;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static ru.vellanix.apps.ultima.MainActivityLauncher.idleUntil;

import android.content.Context;
import com.anjlab.android.iab.v3.*;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import ru.vellanix.apps.ultima.R;

@RunWith(RobolectricTestRunner.class)
public class PurchaseControllerTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void proOnlyWithAnActiveSubscriptionOrThePurchase() throws Exception {
        final PurchaseController controller = new PurchaseController(mContext);
        // Runs the main looper until billing reports itself initialized.
        idleUntil(() -> controller.isBillingInitialized);
        assertTrue(controller.isBillingInitialized);
        assertFalse(controller.isPROVersionEnabled()); // no Play Store

        // The billing processor field is swapped for mocks, so each check reads the mock's
        // answers.
        controller.billingProcessor = monthly(20, 0);
        assertTrue(controller.isPROVersionEnabled());
        controller.billingProcessor = monthly(40, 0);
        assertFalse(controller.isPROVersionEnabled());
        controller.billingProcessor = monthly(20, 1); // cancelled
        assertFalse(controller.isPROVersionEnabled());
        controller.billingProcessor = mock(BillingProcessor.class);
        // A plain mock answers false for isSubscribed, so isPurchased is the only call that
        // answers true.
        when(controller.billingProcessor.isPurchased(mContext.getString(R.string.PROVERSION_PURCHASE_ID))).thenReturn(true);
        assertTrue(controller.isPROVersionEnabled());
    }

    // bought days ago, not renewing
    private BillingProcessor monthly(int days, int purchaseState) {
        final String id = mContext.getString(R.string.SUBSCRIPTION_MONTHLY_ID);
        final BillingProcessor billing = mock(BillingProcessor.class);
        // isSubscribed is true in every case, so the outcomes differ only through the transaction
        // details.
        when(billing.isSubscribed(id)).thenReturn(true);
        // purchaseTime is now minus the given days in epoch millis; 20 days puts it 1,728,000,000
        // ms back.
        when(billing.getSubscriptionTransactionDetails(id)).thenReturn(new TransactionDetails(new PurchaseInfo(
                "{purchaseToken:t,purchaseTime:" + (System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)) + ",purchaseState:" + purchaseState + "}", null)));
        return billing;
    }
}
