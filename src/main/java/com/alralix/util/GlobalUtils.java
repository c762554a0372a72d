/*
 * Process-wide static helpers: init stores a Context that showMessage later uses to build toasts,
 * so init must run before any message is shown. Two static lists hold Friend objects and string
 * ids shared across the app.
 */
package com.alralix.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.alralix.model.Friend;

import java.util.ArrayList;

public class GlobalUtils {
	public static Context context;	
	public static ArrayList<Friend> mFriends = new ArrayList<Friend>();
	public static ArrayList<String> mFB_ids = new ArrayList<String>();
	public static void init(Context context){
		GlobalUtils.context = context;		
	}
	/**
	 * The two branches differ only in duration, and each toast sits at the bottom of the screen,
	 * raised 90 pixels.
	 */
	public static void showMessage(String msg, boolean isLong){
		if(isLong)
		{
			Toast toast = Toast.makeText(GlobalUtils.context, msg, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.BOTTOM, 0, 90);
			toast.show();
		}
		else
		{
			Toast toast = Toast.makeText(GlobalUtils.context, msg, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.BOTTOM, 0, 90);
			toast.show();
		}
	}
	public static String PARSE_APPLICATION_ID = "YOUR_PARSE_APPLICATION_ID";
	public static String PARSE_CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";
}
