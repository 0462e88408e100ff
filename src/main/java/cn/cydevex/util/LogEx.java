package cn.cydevex.util;

import android.util.Log;

/**
 * Logging under one tag.
 */
public class LogEx {

    private static final String kTag = "LogEx";

    public static void v(String msg) {
        Log.v(kTag, msg);
    }

    public static void d(String msg) {
        Log.d(kTag, msg);
    }

    public static void i(String msg) {
        Log.i(kTag, msg);
    }

    public static void w(String msg) {
        Log.w(kTag, msg);
    }

    public static void e(String msg) {
        Log.e(kTag, msg);
    }
}
