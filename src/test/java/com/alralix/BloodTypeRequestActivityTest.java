/*
 * Tests of the screen that asks friends without a stored blood type: it lists them, refuses to
 * send with none selected, asks for publish consent through the session's authorize activity, and
 * only after consent makes one feed post whose privacy allows just the chosen friends.
 */
package com.alralix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.ListView;

import com.alralix.model.Friend;
import com.facebook.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class BloodTypeRequestActivityTest extends AppTestBase {

    @Test
    public void asksTheFriendsWithoutABloodTypeInOnePostAfterConsentAndNothingWhenDenied() throws Exception {
        writeGraph("Zoe", "", "Bob", "", "Amy", "");
        // Only Bob has a type, so Zoe and Amy remain, in graph order rather than by name.
        storeBloodType(run + "Bob", "O+");
        MainActivity main = signIn();
        main.findViewById(R.id.btnBloodTypeRequest).performClick();
        BloodTypeRequestActivity screen = follow(main, BloodTypeRequestActivity.class);
        ListView list = screen.findViewById(R.id.listBloodRequest);
        // The adapter is set later, so the test waits for it.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Zoe", ((Friend) list.getAdapter().getItem(0)).user_name);
        assertEquals("Amy", ((Friend) list.getAdapter().getItem(1)).user_name);

        screen.findViewById(R.id.btnSendRequest).performClick();
        assertEquals("Please Select at least 1 friend", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.checkSelectAll).performClick();
        // Each row is built afresh with no view to reuse, so the checked state must come from the
        // adapter's data.
        for (int i = 0; i < 2; i++)
            assertTrue(((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.checkRequest)).isChecked());

        screen.findViewById(R.id.btnSendRequest).performClick();
        ShadowActivity.IntentForResult consent = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, consent.requestCode);
        // Consent is denied: there is no second prompt, no loading dialog is left, and no feed
        // exists at all.
        shadowOf(screen).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertFalse(loading(screen));
        assertEquals(null, feed());

        screen.findViewById(R.id.btnSendRequest).performClick();
        consent = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(consent.intent, Activity.RESULT_OK, null);

        assertEquals("Request Completed", awaitDialog());
        // Both friends are asked in a single post.
        assertEquals(1, feed().length());
        JSONObject post = feed().getJSONObject(0);
        // The privacy value is JSON text whose allow list joins the chosen ids with commas in list
        // order, here run+Zoe then run+Amy.
        assertEquals("{\"value\":\"CUSTOM\",\"allow\":\"" + run + "Zoe," + run + "Amy\"}", post.getString("privacy"));
        assertTrue(post.getString("message").startsWith("Would like to know your blood type"));
    }

    @Test
    public void selectAllWithNoFriendsListedChangesNothing() throws Exception {
        writeGraph();
        MainActivity main = signIn();
        main.findViewById(R.id.btnBloodTypeRequest).performClick();
        BloodTypeRequestActivity screen = follow(main, BloodTypeRequestActivity.class);
        assertEquals("You have no FaceBook friends", awaitDialog());
        // With nothing listed, select all has nothing to check, so sending is still refused.
        screen.findViewById(R.id.checkSelectAll).performClick();
        screen.findViewById(R.id.btnSendRequest).performClick();
        assertEquals("Please Select at least 1 friend", ShadowToast.getTextOfLatestToast());
    }
}
