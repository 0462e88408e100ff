/*
 * Android connectivity helpers: two checks read the active network from the system
 * ConnectivityManager, and one opens the system wireless settings screen.
 */
package cn.cydevex.netlib;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

public class Util {
    private static NetworkInfo activeNetwork(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the service is unavailable or no network is active, which both checks treat as
        // not connected.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isWifiConnected(Context c) {
        NetworkInfo info = activeNetwork(c);
        // Wi-Fi only: a connected mobile network returns false here.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isNetWorkConnected(Context c) {
        NetworkInfo info = activeNetwork(c);
        return info != null && info.isConnected();
    }

    public static void openWirelessSetting(Context c) {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        // c 不一定是Activity
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(intent);
    }
}
