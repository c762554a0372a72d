/*
 * Shows which of the user's friends have shared a given blood type. The type arrives as the
 * "BloodType" intent extra. onCreate draws it, shows the loading dialog and, unless
 * GlobalUtils.mFriends is empty, runs loadFriends on a new thread. loadFriends asks Parse for
 * BloodTypeData rows with that type among the friends' ids, maps each row back to a Friend, sorts
 * the matches by name and hands them to friendAdapter, which fills the list. The OK button only
 * closes the screen.
 */
package com.alralix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.alralix.model.Friend;
import com.alralix.util.GlobalUtils;
import com.evlarex.imageloader.Search4BBMVolley;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BloodTypeActivity extends BaseActivity {
    /**
     * Read once in onCreate; loadFriends filters the query by it, and both result messages repeat
     * it.
     */
    String bloodType;
    Button btnOk;
    ListView listBloodType;
    LayoutInflater vi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blood_type);
        vi = getLayoutInflater();

        bloodType = getIntent().getStringExtra("BloodType");
        initUI(bloodType);
        showLoadingDialog(true);

        // With no friends there is nothing to match, so no query is started.
        if (GlobalUtils.mFriends.size() == 0) {
            showContentDialog("You have no FaceBook friends");
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadFriends();
                    } catch (Exception e) {
                        showErrorDialog(e.getMessage());
                    }
                }
            }).start();
        }
    }

    void initUI(String bloodType) {
        TextView txtBloodType = (TextView) findViewById(R.id.txtBloodType);
        txtBloodType.setText(bloodType);
        listBloodType = (ListView) findViewById(R.id.listBloodType);

        btnOk = (Button) findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Filled only by the query callback and then used as the adapter's backing list, so it ends up
     * holding the matches in sorted order.
     */
    ArrayList<Friend> friendWithBloodType = new ArrayList<Friend>();

    void loadFriends() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("BloodTypeData");
        query.whereEqualTo("bloodtype", bloodType);
        // Only the friends' rows are asked for, so a server's cap on results is not spent on
        // others; a very high limit asks for every matching row in one query.
        query.whereContainedIn("facebookid", GlobalUtils.mFB_ids);
        query.setLimit(999999999);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> dataList, ParseException e) {
                // The loading dialog is closed first, whatever the outcome of the query.
                showLoadingDialog(false);
                if (e == null) {
                    for (int i = 0; i < dataList.size(); i++) {
                        String faceBookId = dataList.get(i).getString("facebookid");
                        // The row's id is looked up in GlobalUtils.mFB_ids, and the same index is
                        // read from GlobalUtils.mFriends, so the two lists are taken to line up
                        // one to one; ids not found (index -1) are skipped. For example, with ids
                        // [a, b, c] and rows for c and a, the friends at 2 and 0 are added.
                        int index = GlobalUtils.mFB_ids.indexOf(faceBookId);
                        if (index != -1)
                            friendWithBloodType.add(GlobalUtils.mFriends.get(index));
                    }
                    // An empty result still counts as success: it gets its own message, and no
                    // adapter is set.
                    if (friendWithBloodType.size() > 0) {
                        sortList(friendWithBloodType, 0);
                        friendAdapter adapter = new friendAdapter(friendWithBloodType);
                        listBloodType.setAdapter(adapter);

                        showContentDialog(String.format("You have %d friends with blood type %s ", friendWithBloodType.size(), bloodType));
                    } else {
                        showContentDialog("You don't have friends with blood type " + bloodType);
                    }
                } else {
                    showErrorDialog(e.getMessage());
                }
            }
        });
    }

    /**
     * Sorts in place by user_name, ignoring case: direction 0 is A to Z, 1 is Z to A, and any
     * other value leaves the list as it is. For example, Bob, alice, Carl becomes alice, Bob,
     * Carl.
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

    /**
     * Adapter over the list it is handed; it keeps that reference rather than its own copy of the
     * entries.
     */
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
            // Ids are just positions, so a row's id changes if the list order changes.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = new ViewHolder();

            // Rows are recycled: a row is inflated and its views cached in a ViewHolder tag only
            // when convertView is null; otherwise the cached views are reused.
            if (convertView == null) {
                convertView = vi.inflate(R.layout.blood_request_item1, null);
                holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
                holder.img_profile = (ImageView) convertView.findViewById(R.id.img_friend);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.txtName.setText(items.get(position).user_name);

            // The picture is fetched through Volley's ImageLoader; the no-profile drawable shows
            // while loading and when loading fails.
            Search4BBMVolley.getImageLoader().get(items.get(position).user_pic,
                    ImageLoader.getImageListener(holder.img_profile, R.drawable.ic_no_profile_image, R.drawable.ic_no_profile_image));
            return convertView;
        }

        private class ViewHolder {
            ImageView img_profile;
            TextView txtName;
        }
    }
}
