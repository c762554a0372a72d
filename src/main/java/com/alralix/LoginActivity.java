/*
 * Drives the Facebook sign-in from a button tap through three asynchronous steps, each reporting
 * back in a callback: opening the session, reading the user, and reading the friends list. The
 * loading dialog stays up across all of them. Any failed step calls failed, which hides the dialog
 * and shows an error, and the chain stops there. Only the last step's success hides the dialog,
 * starts MainActivity and closes this screen. The user data goes into preferences, and the friends
 * go into the two shared lists in GlobalUtils.
 */
package com.alralix;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alralix.model.Friend;
import com.alralix.util.BloodTypePreferenceManager;
import com.alralix.util.GlobalUtils;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * The start. Signs in with Facebook, loads the user and the friends, then opens MainActivity.
 */
public class LoginActivity extends BaseActivity {
    /**
     * The permissions asked of the user when the session opens; "user_friends" is what the
     * me/friends request in loadFriends relies on.
     */
    public static final List<String> READ_PERMISSIONS = Arrays.asList("basic_info", "user_friends");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findViewById(R.id.btn_fb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoadingDialog(true);
                // true allows the login UI to appear, whose answer comes back through
                // onActivityResult.
                Session.openActiveSession(LoginActivity.this, true, READ_PERMISSIONS, new Session.StatusCallback() {
                    @Override
                    public void call(Session session, SessionState state, Exception exception) {
                        // Only an opened session moves on, and only an exception reports failure;
                        // any other state change leaves the loading dialog up and waits for the
                        // next callback.
                        if (session.isOpened())
                            loadUser(session);
                        else if (exception != null)
                            failed();
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the login UI's result to the active session, which then completes and calls the
        // status callback. With no active session, the result is ignored.
        if (Session.getActiveSession() != null)
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Can be called from any callback thread, since both dialog methods post to the UI thread.
     */
    void failed() {
        showLoadingDialog(false);
        showErrorDialog(getString(R.string.could_not_connect_facebook));
    }

    /**
     * Stores the user's id and name, then loads the friends.
     */
    void loadUser(final Session session) {
        Request.executeBatchAsync(new Request(session, "me", null, HttpMethod.GET, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                if (response.getError() != null) {
                    failed();
                    return;
                }
                // optString stores an empty string for an absent id or name rather than failing.
                JSONObject me = response.getGraphObject().getInnerJSONObject();
                BloodTypePreferenceManager.setString("facebook_user_id", me.optString("id"));
                BloodTypePreferenceManager.setString("user_name", me.optString("name"));
                // The friends are requested only after the user is stored, so the two requests
                // never run at the same time.
                loadFriends(session);
            }
        }));
    }

    /**
     * Fills GlobalUtils.mFriends and GlobalUtils.mFB_ids in the same order, then opens the menu.
     */
    void loadFriends(Session session) {
        Bundle params = new Bundle();
        // Limits each friend in the answer to these three fields.
        params.putString("fields", "id,name,picture");
        Request.executeBatchAsync(new Request(session, "me/friends", params, HttpMethod.GET, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                if (response.getError() != null) {
                    failed();
                    return;
                }
                // Both lists are emptied first so that a repeated sign-in doesn't add friends
                // twice; they are filled in the same loop so that index i of one matches index i
                // of the other.
                GlobalUtils.mFriends.clear();
                GlobalUtils.mFB_ids.clear();
                try {
                    JSONArray data = response.getGraphObject().getInnerJSONObject().getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject friend = data.getJSONObject(i);
                        // A friend without an id or name throws JSONException and ends in failed;
                        // a missing picture only gives an empty string.
                        GlobalUtils.mFriends.add(new Friend(friend.getString("id"), friend.getString("name"), friend.optString("picture"), ""));
                        GlobalUtils.mFB_ids.add(friend.getString("id"));
                    }
                } catch (JSONException e) {
                    failed();
                    return;
                }
                showLoadingDialog(false);
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                // Closing the login screen means Back from MainActivity does not return here.
                finish();
            }
        }));
    }
}
