/*
 * Stand-in for the Facebook Android SDK 3.x, which is not served and whose service cannot be
 * reached here. Only what the app calls. Its data is the JSON graph file named by the system
 * property facebook.graph: {"user": {id, name}, "friends": [{id, name, picture}], "feed": [...]}.
 */
package com.facebook;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Answers GET me, GET me/friends and POST me/feed from the graph file.
 */
public class Request {
    public interface Callback {
        void onCompleted(Response response);
    }

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public static RequestAsyncTask executeBatchAsync(Request... requests) {
        RequestAsyncTask task = new RequestAsyncTask(requests);
        task.execute();
        return task;
    }

    static File graphFile() throws IOException {
        String path = System.getProperty("facebook.graph");
        if (path == null)
            throw new IOException("No graph file: set the system property facebook.graph");
        return new File(path);
    }

    static JSONObject readGraph() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(graphFile().toPath()), StandardCharsets.UTF_8));
    }

    Response execute() {
        synchronized (Request.class) {
            try {
                // The token is checked locally, so a missing or closed session gets an error
                // without any call to the service.
                if (session == null || !session.isOpened())
                    return error("An active access token must be used to query information about the current user.");
                JSONObject graph = readGraph();
                if (httpMethod == HttpMethod.GET && graphPath.equals("me"))
                    return new Response(graph.getJSONObject("user"), null);
                if (httpMethod == HttpMethod.GET && graphPath.equals("me/friends")) {
                    JSONArray friends = graph.optJSONArray("friends");
                    return new Response(new JSONObject().put("data", friends == null ? new JSONArray() : friends), null);
                }
                if (httpMethod == HttpMethod.POST && graphPath.equals("me/feed")) {
                    // The service does not judge the publish permission; only the session's own
                    // list is checked.
                    if (!session.getPermissions().contains("publish_actions"))
                        return error("(#200) The user hasn't authorized the application to perform this action");
                    JSONArray feed = graph.optJSONArray("feed");
                    if (feed == null)
                        graph.put("feed", feed = new JSONArray());
                    JSONObject post = new JSONObject();
                    for (String key : parameters.keySet())
                        post.put(key, parameters.getString(key));
                    // The post id is a counter, the user id, an underscore and the feed's new
                    // length, such as 42_3 for a third post.
                    String id = graph.getJSONObject("user").getString("id") + "_" + (feed.length() + 1);
                    feed.put(post.put("id", id));
                    // The post is written back into the graph file, so later reads and runs see
                    // it.
                    Files.write(graphFile().toPath(), graph.toString(2).getBytes(StandardCharsets.UTF_8));
                    return new Response(new JSONObject().put("id", id), null);
                }
                return error("Unknown path components: /" + graphPath);
            } catch (Exception e) {
                return error(e.getMessage());
            }
        }
    }

    private static Response error(String message) {
        return new Response(null, new FacebookRequestError(message));
    }
}
