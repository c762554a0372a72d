/*
 * Stand-in for the Facebook Android SDK 3.x, which is not served and whose service cannot be
 * reached here. Only what the app calls. Its data is the JSON graph file named by the system
 * property facebook.graph: {"user": {id, name}, "friends": [{id, name, picture}], "feed": [...]}.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Opens for the graph file's user. A permission request starts the consent screen for result;
 * its answer, handed to onActivityResult, grants the asked permissions or none.
 */
public class Session {
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 64206;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        final Activity activity;
        final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.activity = activity;
            this.permissions = permissions;
        }
    }

    private static Session activeSession;
    private final List<String> permissions = new ArrayList<String>();
    private boolean opened;
    private NewPermissionsRequest pendingRequest;

    public static Session getActiveSession() {
        return activeSession;
    }

    /**
     * allowLoginUI is ignored and no login screen shows: the session opens at once from the graph
     * file with every asked permission, and the callback runs before this returns.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions, StatusCallback callback) {
        Session session = new Session();
        activeSession = session;
        try {
            JSONObject user = Request.readGraph().getJSONObject("user");
            if (user.optString("id").isEmpty())
                throw new IllegalStateException("The graph file has no user id");
            session.opened = true;
            session.permissions.addAll(permissions);
        } catch (Exception e) {
            callback.call(session, SessionState.CLOSED_LOGIN_FAILED, e);
            return session;
        }
        callback.call(session, SessionState.OPENED, null);
        return session;
    }

    public boolean isOpened() {
        return opened;
    }

    public List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<String>(permissions));
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        pendingRequest = request;
        Intent consent = new Intent().setClassName(request.activity, "com.facebook.LoginActivity")
                .putStringArrayListExtra("permissions", new ArrayList<String>(request.permissions));
        request.activity.startActivityForResult(consent, DEFAULT_AUTHORIZE_ACTIVITY_CODE);
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || pendingRequest == null)
            return false;
        // Any OK result grants every asked permission; the result Intent is never read, unlike the
        // SDK.
        if (resultCode == Activity.RESULT_OK) {
            for (String permission : pendingRequest.permissions) {
                if (!permissions.contains(permission))
                    permissions.add(permission);
            }
        }
        pendingRequest = null;
        return true;
    }
}
