/*
 * Tests of the main menu. Share asks for publish_actions consent, does nothing when it is denied
 * and posts the promotion after consent. Rate opens the store page. Donate goes through
 * ConfirmDialog and the app's billing helper to PlayBillingService. signInWithBilling waits for
 * billing setup and the start-up inventory query, because a purchase can only be launched once no
 * other billing operation is under way.
 */
package com.alralix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;
import com.facebook.Session;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;

public class MainActivityTest extends AppTestBase {

    @Test
    public void shareAsksForPublishActionsStopsWhenDeniedAndPostsThePromotionAfterConsent() throws Exception {
        writeGraph();
        MainActivity main = signIn();
        main.findViewById(R.id.btnLike).performClick();
        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, consent.requestCode);
        // Only the publish permission is asked for.
        assertEquals("[publish_actions]", consent.intent.getStringArrayListExtra("permissions").toString());
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        // After the denial there is no second consent prompt and no loading dialog left over.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertFalse(loading(main));

        main.findViewById(R.id.btnLike).performClick();
        consent = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null);
        // The post completes after the result returns, so the test waits for its toast.
        waitFor(() -> "Request Completed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, feed().length());
        assertTrue(feed().getJSONObject(0).getString("message").startsWith("Download the app BLOOD TYPE for free"));
    }

    @Test
    public void shareAfterAFailedSignInLeavesNoLoadingDialog() throws Exception {
        writeGraph();
        MainActivity main = signIn();
        // A second sign-in with an unreadable graph fails; a share afterwards must still not leave
        // a loading dialog on the main screen.
        Files.write(graph.toPath(), "not json".getBytes());
        Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.btn_fb).performClick();
        main.findViewById(R.id.btnLike).performClick();
        assertFalse(loading(main));
    }

    @Test
    public void rateOpensTheStorePage() throws Exception {
        writeGraph();
        MainActivity main = signIn();
        main.findViewById(R.id.btnRate).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.alralix", store.getDataString());
    }

    /** Waits until billing setup and the inventory query at start are over, and returns the main screen. */
    MainActivity signInWithBilling() throws Exception {
        writeGraph();
        MainActivity main = signIn();
        // Reads private fields by reflection: setup must have succeeded and the helper's async
        // flag must be clear, or a purchase launch would throw, as IabHelperTest shows.
        waitFor(() -> (Boolean) ReflectionHelpers.getField(main, "setup_successed")
                && !(Boolean) ReflectionHelpers.getField(ReflectionHelpers.getField(main, "mHelper"), "asyncInProgress"));
        return main;
    }

    /**
     * Opens the donate dialog, clicks the given choice and idles the main looper, so that work
     * posted by the click runs before the caller checks.
     */
    Dialog donate(MainActivity main, int choice) {
        main.findViewById(R.id.btnDonate).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(choice).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void donatingFiveDollarsBuysCredit30AndTheUnpaidAnswerIsReported() throws Exception {
        MainActivity main = signInWithBilling();
        donate(main, R.id.btn_dollar5);
        ShadowActivity.IntentSenderRequest purchase = shadowOf(main).getLastIntentSenderRequest();
        // The five-dollar choice launches its purchase with request code 10002.
        assertEquals(10002, purchase.requestCode);
        // purchaseAnswer carries the user-cancelled response; the helper reports it for credit_30,
        // with its code -1005, in the toast.
        shadowOf(main).callOnActivityResult(10002, Activity.RESULT_CANCELED, PlayBillingService.purchaseAnswer());
        assertEquals("Purchase: credit_30:User canceled. (response: -1005)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noLaunchesNoPurchase() throws Exception {
        MainActivity main = signInWithBilling();
        // The no choice closes the dialog without launching any purchase.
        assertFalse(donate(main, R.id.btn_no).isShowing());
        assertNull(shadowOf(main).getLastIntentSenderRequest());
    }

    @Test
    public void aConfirmDialogShownAgainAndClosedWithoutAChoiceReportsNone() throws Exception {
        writeGraph();
        ConfirmDialog dialog = new ConfirmDialog(signIn());
        dialog.show();
        // A choice made during the first showing must not carry over: shown again and closed with
        // back, the dialog gives a result of -1.
        dialog.findViewById(R.id.btn_dollar5).performClick();
        dialog.show();
        dialog.onBackPressed();
        assertEquals(-1, dialog.getDialogResult());
    }

    @Test
    public void withoutTheBillingServiceSetupFailsAndAChoiceShowsAnError() throws Exception {
        // No component or service is served for the billing intent, so binding fails and setup
        // reports response 3.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(PlayBillingService.bindIntent(), null, null);
        writeGraph();
        MainActivity main = signIn();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Billing service unavailable on device. (response: 3)", ShadowToast.getTextOfLatestToast());
        donate(main, R.id.btn_dollar1);
        // With setup failed, a donate choice gives this dialog and launches nothing.
        assertEquals("Server connection is failed.", awaitDialog());
        assertNull(shadowOf(main).getLastIntentSenderRequest());
    }

    @Test
    public void anOwnedCreditPackFailsVerificationWithThePlaceholderKey() throws Exception {
        // Owned items come back with signatures that cannot verify under the key given to the app,
        // so the start-up inventory query fails.
        play.own("credit_10", "payload");
        writeGraph();
        signIn();
        assertEquals("Failed to query inventory. Please Retry it later.", awaitDialog());
    }
}
