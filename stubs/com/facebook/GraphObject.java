/*
 * Stand-in for the Facebook Android SDK 3.x, which is not served and whose service cannot be
 * reached here. Only what the app calls. Its data is the JSON graph file named by the system
 * property facebook.graph: {"user": {id, name}, "friends": [{id, name, picture}], "feed": [...]}.
 */
package com.facebook;

import org.json.JSONObject;

public interface GraphObject {
    /**
     * Only the JSON accessor is here; the SDK interface also offers property get, set and cast
     * methods.
     */
    JSONObject getInnerJSONObject();
}
