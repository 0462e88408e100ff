/*
 * Broadcast receiver that logs each incoming action and, only for the auto-install action string,
 * calls the settings screen's static routine to install the update package; null or other actions
 * are ignored.
 */
package cn.galbelor.wread.background.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.cydevex.util.LogEx;
import cn.galbelor.wread.ui.my.ActivitySetting;

public class PendingIntentReceiver extends BroadcastReceiver {
    public static final String kActionAutoInstall = "cn.galbelor.ting.antuoInstall";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogEx.i("action: " + action);

        if (action != null && action.equals(kActionAutoInstall)) {
            ActivitySetting.installUpdateApk();
        }
    }
}
