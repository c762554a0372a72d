/*
 * Stand-in for the Facebook Android SDK 3.x, which is not served and whose service cannot be
 * reached here. Only what the app calls. Its data is the JSON graph file named by the system
 * property facebook.graph: {"user": {id, name}, "friends": [{id, name, picture}], "feed": [...]}.
 */
package com.facebook;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its requests off the main thread, then calls their callbacks on it, in order.
 */
public class RequestAsyncTask extends AsyncTask<Void, Void, List<Response>> {
    private final Request[] requests;

    public RequestAsyncTask(Request... requests) {
        this.requests = requests;
    }

    @Override
    protected List<Response> doInBackground(Void... params) {
        List<Response> responses = new ArrayList<Response>();
        // The requests run one after another against the file, not as one network batch.
        for (Request request : requests)
            responses.add(request.execute());
        return responses;
    }

    @Override
    protected void onPostExecute(List<Response> responses) {
        for (int i = 0; i < requests.length; i++) {
            if (requests[i].callback != null)
                requests[i].callback.onCompleted(responses.get(i));
        }
    }
}
