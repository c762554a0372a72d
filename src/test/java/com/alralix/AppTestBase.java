/*
 * Base class of the screen tests. host runs before each test and sets up the environment. The
 * helpers let a test write the Facebook graph file, sign in through LoginActivity to MainActivity,
 * and wait on background work. They also read dialogs and put or read rows over HTTP on the Parse
 * server. waitFor is the one way a test lets background threads and the main looper progress
 * together, and signIn and awaitDialog depend on it.
 */
package com.alralix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The host's part for the job tests: permissions, the Play billing stand-in, a graph file for the
 * Facebook stand-in, rows on the Parse server of server/start.sh, and the sign-in of the start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The REST path of the BloodTypeData class on the local Parse server; store posts to it and
     * rowsOf queries it.
     */
    static final String ROWS = "http://127.0.0.1:1337/parse/classes/BloodTypeData";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /** A prefix for the Facebook ids of one test, so that other tests' and runs' rows don't match. */
    final String run = "t" + System.nanoTime() + "_";
    Application app;
    PlayBillingService play;
    File graph;

    @Before
    public void host() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // A new service object for each test, kept in play so that tests can reach it.
        play = new PlayBillingService(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(PlayBillingService.bindIntent(),
                new ComponentName("com.android.vending", "PlayBillingService"), play);
        graph = folder.newFile("graph.json");
        // The graph file lives in this test's temporary folder and is named through the
        // facebook.graph property, which the Facebook side reads.
        System.setProperty("facebook.graph", graph.getPath());
    }

    /**
     * The user is run + "me"; each friend is a name, its id run + that name, and a picture URL.
     */
    void writeGraph(String... namesAndPictures) throws Exception {
        JSONArray friends = new JSONArray();
        // Arguments come in name and picture pairs, and an odd count throws
        // ArrayIndexOutOfBoundsException at the last name. For example, writeGraph("Ann", "a.png")
        // gives one friend with id run + "Ann", name "Ann" and picture "a.png".
        for (int i = 0; i < namesAndPictures.length; i += 2)
            friends.put(new JSONObject().put("id", run + namesAndPictures[i]).put("name", namesAndPictures[i])
                    .put("picture", namesAndPictures[i + 1]));
        JSONObject user = new JSONObject().put("id", run + "me").put("name", "Dana Reyes");
        // The whole file is rewritten, so anything else in it, such as a feed, is replaced.
        Files.write(graph.toPath(), new JSONObject().put("user", user).put("friends", friends).toString().getBytes(StandardCharsets.UTF_8));
    }

    JSONArray feed() throws Exception {
        // optJSONArray gives null when the file has no feed array.
        return new JSONObject(new String(Files.readAllBytes(graph.toPath()), StandardCharsets.UTF_8)).optJSONArray("feed");
    }

    /**
     * Starts the launcher screen, taps its sign-in button and follows it to MainActivity.
     */
    MainActivity signIn() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_fb).performClick();
        // Sign-in runs on background requests, so the test polls until LoginActivity has recorded
        // a started activity.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return follow(login, MainActivity.class);
    }

    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // The recorded intent is taken, checked by class name, then cleared, so a later follow
        // from the same activity sees only newer starts. The new activity is built with that
        // intent so that its extras arrive.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        shadowOf(from).clearNextStartedActivities();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Allows twenty seconds of wall time. Each round advances the main looper by 20 ms of
        // virtual time to run posted callbacks, then sleeps 20 ms so background threads can
        // finish; past the deadline it fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Waits until the latest dialog says something, and returns it. */
    static String awaitDialog() throws Exception {
        waitFor(() -> dialogMessage() != null);
        return dialogMessage();
    }

    /** Whether the screen's loading dialog is up. */
    static boolean loading(BaseActivity screen) {
        // Idles first so that pending runOnUiThread work, such as a show or a hide, has run. The
        // field is read by its name in BaseActivity, so renaming that field breaks this.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ReflectionHelpers.getField(screen, "loadingDialog");
        return dialog != null && dialog.isShowing();
    }

    static void storeBloodType(String facebookId, String bloodType) throws Exception {
        store(new JSONObject().put("facebookid", facebookId).put("bloodtype", bloodType));
    }

    static void store(JSONObject row) throws Exception {
        HttpURLConnection post = parse(new URL(ROWS));
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = post.getOutputStream()) {
            out.write(row.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Parse answers 201 for a created row, and any other code fails the test.
        assertEquals(201, post.getResponseCode());
    }

    static JSONArray rowsOf(String facebookId) throws Exception {
        // The where clause is JSON such as {"facebookid":"t123_Ann"}, URL-encoded into the query
        // string. results holds the matching rows and is empty when none match.
        String where = URLEncoder.encode(new JSONObject().put("facebookid", facebookId).toString(), "UTF-8");
        try (InputStream in = parse(new URL(ROWS + "?where=" + where)).getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("results");
        }
    }

    private static HttpURLConnection parse(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Every request carries the app id and client key headers from GlobalUtils, which the
        // Parse server needs in order to accept it.
        connection.setRequestProperty("X-Parse-Application-Id", com.alralix.util.GlobalUtils.PARSE_APPLICATION_ID);
        connection.setRequestProperty("X-Parse-Client-Key", com.alralix.util.GlobalUtils.PARSE_CLIENT_KEY);
        return connection;
    }
}
