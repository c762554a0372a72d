/*
 * Lists the friends who have not yet stored a blood type and posts a request on Facebook aimed at
 * the checked ones. onCreate calls loadFriends, which shows the loading dialog and runs
 * parseFriends on a new thread. Its Parse query returns the rows of friends who already shared,
 * and the callback keeps every other friend of GlobalUtils.mFriends in mFriends and binds it to
 * friendAdapter. Row checkboxes and the select-all box set each Friend's isChecked flag. The send
 * button calls postMessage, which may first have to ask for publish permissions; onActivityResult
 * then calls it again, and requestCallback reports the outcome.
 */
package com.alralix;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.alralix.model.Friend;
import com.alralix.util.GlobalUtils;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.evlarex.imageloader.Search4BBMVolley;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BloodTypeRequestActivity extends BaseActivity {

    ListView listBloodRequest;
    CheckBox checkForAll;
    Button confirm;

    LayoutInflater vi;
    /**
     * Every one of these must be among the session's permissions before postMessage will post.
     */
    public static final List<String> PUBLISH_PERMISSIONS = Arrays.asList("user_friends", "publish_stream", "basic_info", "publish_actions");

    /**
     * postMessage resets all three counters on each send; send_count takes the number of friends
     * picked, and requestCallback adds one to total_count per finished request.
     */
    int receive_count = 0;
    int send_count = 0;
    int total_count = 0;
    /**
     * Null until the parseFriends callback creates it, which is why select-all checks it before
     * notifying.
     */
    friendAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blood_request);
        vi = getLayoutInflater();
        initUI();
        if (GlobalUtils.mFriends.size() == 0)
            showContentDialog("You have no FaceBook friends");
        else {
            loadFriends();
        }
    }

    /**
     * The answer to the publish permission request of postMessage: the post is sent again once the
     * session holds the permissions, and nothing more happens when they were denied.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The && short-circuits, so the permission check runs only when the session handled this
        // result.
        if (Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data)
                && isSubsetOf(PUBLISH_PERMISSIONS, Session.getActiveSession().getPermissions()))
            postMessage();
    }

    void initUI() {

        listBloodRequest = (ListView) findViewById(R.id.listBloodRequest);

        checkForAll = (CheckBox) findViewById(R.id.checkSelectAll);
        checkForAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the box's state onto every listed friend, then redraws so the visible row
                // checkboxes follow.
                for (int i = 0; i < mFriends.size(); i++) {
                    mFriends.get(i).isChecked = checkForAll.isChecked();
                }
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        });

        confirm = (Button) findViewById(R.id.btnSendRequest);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postMessage();
            }
        });
    }

    /**
     * Friends offered for a request; parseFriends replaces it, and the adapter, the select-all box
     * and postMessage all read isChecked from it.
     */
    public ArrayList<Friend> mFriends = new ArrayList<Friend>();

    void parseFriends() {
        // A fresh list on each load, so friends from an earlier load are not carried over.
        mFriends = new ArrayList<Friend>();

        ParseQuery<ParseObject> query = ParseQuery.getQuery("BloodTypeData");
        query.whereContainedIn("facebookid", GlobalUtils.mFB_ids);
        query.setLimit(999999999);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> dataList, ParseException e) {
                showLoadingDialog(false);
                if (e == null) {
                    // Collects the ids of friends who already have a row, whatever blood type it
                    // holds, since this query has no type filter.
                    ArrayList<String> delete_list = new ArrayList<String>();

                    for (int i = 0; i < dataList.size(); i++) {
                        String faceBookId = dataList.get(i).getString("facebookid");
                        delete_list.add(faceBookId);
                    }

                    // Only list friends who have not shared a blood type yet
                    for (int i = 0; i < GlobalUtils.mFriends.size(); i++) {
                        // Friends are matched by user_id against the row ids; for example, with
                        // friends 1, 2 and 3 and a row for 2, friends 1 and 3 are listed.
                        if (!delete_list.contains(GlobalUtils.mFriends.get(i).user_id)) {
                            mFriends.add(GlobalUtils.mFriends.get(i));
                        }
                    }
                    adapter = new friendAdapter(mFriends);
                    listBloodRequest.setAdapter(adapter);
                } else {
                    showErrorDialog(e.getMessage());
                }
            }
        });
    }

    /**
     * The loading dialog opened here is closed by the parseFriends callback; an exception thrown
     * while starting the query is shown on the UI thread through runOnUiThread.
     */
    void loadFriends() {
        showLoadingDialog(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    parseFriends();
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Runs for each executed request: a null error means success and shows "Request Completed",
     * otherwise Facebook's error message is shown, and an exception while reading the response is
     * shown as well.
     */
    Request.Callback requestCallback = new Request.Callback() {

        @Override
        public void onCompleted(Response response) {

            total_count++;
            showLoadingDialog(false);

            try {
                FacebookRequestError error = response.getError();
                if (error == null) {
                    showFinishDialog("Request Completed");
                } else {
                    showFinishDialog(error.getErrorMessage());
                }
            } catch (Exception e) {
                e.printStackTrace();
                showFinishDialog(e.getMessage());
            }
        }
    };

    /**
     * Sends nothing if no friend is checked. If the session lacks any PUBLISH_PERMISSIONS, only the
     * permission request is made and this call returns without posting.
     */
    void postMessage() {
        // Gathers the user_id of every checked friend; these ids become the allowed audience of
        // the post.
        final ArrayList<String> selected_friends = new ArrayList<String>();
        for (int i = 0; i < mFriends.size(); i++) {
            if (mFriends.get(i).isChecked)
                selected_friends.add(mFriends.get(i).user_id);
        }
        if (selected_friends.size() == 0) {
            Toast.makeText(this, "Please Select at least 1 friend", Toast.LENGTH_SHORT).show();
            return;
        }
        send_count = selected_friends.size();
        receive_count = 0;
        total_count = 0;
        showLoadingDialog(true);

        Session session = Session.getActiveSession();
        if (session != null) {
            List<String> permissions = session.getPermissions();
            // Without every PUBLISH_PERMISSIONS entry, only the permission prompt is started, and
            // the loading dialog opened above is closed because no post follows.
            if (!isSubsetOf(PUBLISH_PERMISSIONS, permissions)) {
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, PUBLISH_PERMISSIONS);
                session.requestNewPublishPermissions(newPermissionsRequest);
                showLoadingDialog(false);
                return;
            }
        }
        // Joins the ids with commas and no spaces; for example 11, 22 and 33 give "11,22,33".
        String send_id = "";
        for (int i = 0; i < selected_friends.size(); i++) {
            if (i == 0)
                send_id = selected_friends.get(i);
            else
                send_id = send_id + "," + selected_friends.get(i);
        }

        // A JSON privacy object with value CUSTOM whose allow field holds that list, e.g.
        // {"value":"CUSTOM","allow":"11,22,33"}, naming the picked friends as the audience.
        String privacy = "{\"value\":\"CUSTOM\",\"allow\":\"" + send_id + "\"}";
        String url = "App Store: https://appstore.example/app/id000000000\nGoogle Play Store: https://playstore.example/details?id=com.alralix";

        // Message, name, link and description make up the feed story; the store lines held in url
        // are appended to the message text.
        Bundle params = new Bundle();
        params.putString("message", "Would like to know your blood type, download the app BLOOD TYPE for free, share your blood type and get the blood types of all your Facebook friends with a single click. Now available on Apple Store & Google Play\n" + url);
        params.putString("name", "BloodType App on Google Play Store");
        params.putString("link", "https://social.example/pages/app-page");
        params.putString("description", "The best way to find friends with specific blood type");
        params.putString("privacy", privacy);
        // One POST to the user's own feed, me/feed, run asynchronously as a batch of one;
        // requestCallback handles its response.
        Request request = new Request(session, "me/feed", params, HttpMethod.POST, requestCallback);
        Request.executeBatchAsync(request);
    }

    /**
     * True when every element of subset is found in superset; an empty subset gives true, and
     * order or extra elements in superset make no difference.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same case-insensitive name sort as in BloodTypeActivity: 0 is ascending, 1 descending, and
     * any other value leaves the list unchanged.
     */
    public void sortList(ArrayList<Friend> mylist, final int direction) {
        Comparator c = new Comparator<Friend>() {
            @Override
            public int compare(Friend o1, Friend o2) {
                return o1.user_name.compareToIgnoreCase(o2.user_name);
            }

        };
        if (direction == 0)
            Collections.sort(mylist, c);
        else if (direction == 1)
            Collections.sort(mylist, Collections.reverseOrder(c));
    }

    class friendAdapter extends BaseAdapter {

        ArrayList<Friend> items;

        public friendAdapter(ArrayList<Friend> objects) {
            items = objects;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = new ViewHolder();

            // A row is inflated and its three views cached in the tag only when there is no
            // recycled row to reuse.
            if (convertView == null) {
                convertView = vi.inflate(R.layout.blood_request_item, null);
                holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
                holder.checkRequest = (CheckBox)convertView.findViewById(R.id.checkRequest);
                holder.img_profile = (ImageView) convertView.findViewById(R.id.img_friend);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.txtName.setText(mFriends.get(position).user_name);
            // The checkbox is set from the model on every bind, so a recycled row never shows the
            // previous friend's state.
            holder.checkRequest.setChecked(mFriends.get(position).isChecked);
            // A new listener is set on every bind because recycled rows show different positions;
            // it flips the flag of the friend at this row's position.
            holder.checkRequest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFriends.get(position).isChecked = !mFriends.get(position).isChecked;
                }
            });
            // The picture comes from Volley's ImageLoader, with the no-profile drawable shown
            // while loading and on failure.
            Search4BBMVolley.getImageLoader().get(mFriends.get(position).user_pic,
                    ImageLoader.getImageListener(holder.img_profile, R.drawable.ic_no_profile_image, R.drawable.ic_no_profile_image));
            return convertView;
        }

        private class ViewHolder {
            ImageView img_profile;
            TextView txtName;
            CheckBox checkRequest;
        }
    }
}
