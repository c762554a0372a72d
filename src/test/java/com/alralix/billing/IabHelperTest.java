/*
 * Tests IabHelper against PlayBillingService served in process. setUp registers that service for
 * the billing bind intent, builds a bare Activity, starts setup with the key given to the helper
 * and idles the main looper, so setup finishes before each test. The tests check that only one
 * asynchronous operation runs at a time, and that handleActivityResult claims only the request
 * code under way.
 */
package com.alralix.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
    Activity activity;
    IabHelper helper;
    /**
     * Filled in call order by listener, with one result and one purchase for each finished
     * purchase.
     */
    final List<IabResult> results = new ArrayList<IabResult>();
    final List<Purchase> purchases = new ArrayList<Purchase>();
    final IabHelper.OnIabPurchaseFinishedListener listener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            results.add(result);
            purchases.add(info);
        }
    };

    @Before
    public void setUp() {
        // Robolectric hands this service to any bind for bindIntent, under the Play Store's
        // package.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(PlayBillingService.bindIntent(),
                new ComponentName("com.android.vending", "PlayBillingService"), new PlayBillingService(RuntimeEnvironment.getApplication()));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper = new IabHelper(activity, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                assertTrue(result.isSuccess());
            }
        });
        // Runs the posted service connection, which completes setup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSecondAsyncOperationIsRefusedUntilFlagEndAsync() throws Exception {
        helper.launchPurchaseFlow(activity, "credit_10", 10001, listener, "");
        try {
            // The first launch left an operation under way, so this one must throw.
            helper.launchPurchaseFlow(activity, "credit_30", 10002, listener, "");
            fail("a second operation was started");
        } catch (IllegalStateException expected) {
        }
        // Clears the busy flag by hand, after which a launch goes through.
        helper.flagEndAsync();
        helper.launchPurchaseFlow(activity, "credit_30", 10002, listener, "");
        assertEquals(10002, shadowOf(activity).getLastIntentSenderRequest().requestCode);
    }

    @Test
    public void onlyThePurchaseUnderWayIsClaimedAndAPaidAnswerFailsVerificationWithThePlaceholderKey() {
        helper.launchPurchaseFlow(activity, "credit_70", 10003, listener, "payload");
        // This is not the code of the launch under way, so it is declined and the listener is not
        // called.
        assertFalse(helper.handleActivityResult(64206, Activity.RESULT_OK, new Intent()));
        assertTrue(results.isEmpty());

        // A paid answer whose data names the same SKU and payload; its signature cannot verify
        // under the key given to the helper.
        Intent paid = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"credit_70\",\"developerPayload\":\"payload\",\"purchaseToken\":\"t\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        assertTrue(helper.handleActivityResult(10003, Activity.RESULT_OK, paid));
        assertTrue(results.get(0).isFailure());
        assertEquals("Signature verification failed for sku credit_70 (response: -1003)", results.get(0).getMessage());
        assertEquals("credit_70", purchases.get(0).getSku());
        // The purchase was already handled, so the same code is no longer claimed.
        assertFalse(helper.handleActivityResult(10003, Activity.RESULT_OK, paid));
    }
}
