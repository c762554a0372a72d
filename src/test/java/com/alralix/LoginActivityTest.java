/*
 * Tests of Facebook sign-in against the graph file: a readable graph fills GlobalUtils with the
 * friends and saves the user to preferences, and an unreadable one shows the could-not-connect
 * dialog and stays on the login screen.
 */
package com.alralix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.alralix.util.BloodTypePreferenceManager;
import com.alralix.util.GlobalUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.file.Files;
import java.util.Arrays;

public class LoginActivityTest extends AppTestBase {

    @Test
    public void signingInLoadsTheUserAndTheFriendsInOrderAndOpensTheMenu() throws Exception {
        writeGraph("Zoe", "http://127.0.0.1/z.png", "Bob", "http://127.0.0.1/b.png", "Amy", "http://127.0.0.1/a.png");
        signIn();
        // Ids keep graph order (Zoe, Bob, Amy), not name order.
        assertEquals(Arrays.asList(run + "Zoe", run + "Bob", run + "Amy"), GlobalUtils.mFB_ids);
        assertEquals(3, GlobalUtils.mFriends.size());
        for (int i = 0; i < 3; i++)
            assertEquals(GlobalUtils.mFB_ids.get(i), GlobalUtils.mFriends.get(i).user_id);
        assertEquals("Bob", GlobalUtils.mFriends.get(1).user_name);
        assertEquals("http://127.0.0.1/b.png", GlobalUtils.mFriends.get(1).user_pic);
        assertEquals(run + "me", BloodTypePreferenceManager.getString("facebook_user_id", ""));
        assertEquals("Dana Reyes", BloodTypePreferenceManager.getString("user_name", ""));
    }

    @Test
    public void anUnreadableGraphFileShowsCouldNotConnectAndStays() throws Exception {
        // The file is not JSON, so reading the graph fails on sign-in.
        Files.write(graph.toPath(), "not json".getBytes());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_fb).performClick();
        assertEquals(login.getString(R.string.could_not_connect_facebook), awaitDialog());
        // Nothing is started and the login screen does not finish.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }
}
