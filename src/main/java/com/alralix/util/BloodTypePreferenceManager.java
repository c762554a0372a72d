/*
 * Reads and writes string values in one private SharedPreferences file named "BloodType", looked
 * up anew on every call.
 */
package com.alralix.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored values (blood_type, facebook_user_id, user_name), kept in its
 * SharedPreferences through GlobalUtils.context.
 */
public class BloodTypePreferenceManager {
    private static SharedPreferences preferences() {
        // GlobalUtils.context must be set before the first call.
        return GlobalUtils.context.getSharedPreferences("BloodType", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static void setString(String key, String value) {
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // read right after this sees the new value.
        preferences().edit().putString(key, value).apply();
    }
}
