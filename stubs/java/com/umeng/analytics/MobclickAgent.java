// Stand-in for the Umeng analytics SDK (com.umeng.analytics), which is not rebuilt here.
// Online params are never set, so getConfigParams returns null and the app's defaults apply;
// events are only logged.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static String getConfigParams(Context context, String key) {
        return null;
    }

    public static void updateOnlineConfig(Context context) {
    }

    public static void onEvent(Context context, String eventId) {
        Log.i(TAG, "event " + eventId);
    }

    public static void onEvent(Context context, String eventId, HashMap<String, String> map) {
        Log.i(TAG, "event " + eventId + " " + map);
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
