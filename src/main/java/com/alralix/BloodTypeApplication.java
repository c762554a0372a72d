package com.alralix;

import android.app.Application;

import com.alralix.util.GlobalUtils;
import com.evlarex.imageloader.Search4BBMVolley;
import com.parse.Parse;

/**
 * Once per process: keeps the context for GlobalUtils, connects Parse (its server comes from the
 * manifest's com.parse.SERVER_URL) and starts the picture queues.
 */
public class BloodTypeApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        GlobalUtils.init(this);
        Parse.initialize(this, GlobalUtils.PARSE_APPLICATION_ID, GlobalUtils.PARSE_CLIENT_KEY);
        Search4BBMVolley.init(this);
    }
}
