/*
 * Runtime-registered receiver that uses one permission-guarded filter for the app's install-update
 * action and the push actions, and hands the push intents to PushReceiver.
 */
package cn.galbelor.wread.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.cydevex.util.LogEx;
import cn.galbelor.wread.ui.my.ActivitySetting;

public class DynamicReceiver extends BroadcastReceiver {

    public static final String kActionInstallUpdateApk = "cn.galbelor.wread.installUpdateApk";
    // Only apps signed as this one (itself, its push process and its notifications) may send these.
    public static final String kPermissionBroadcast = "cn.galbelor.wread.permission.BROADCAST";

    public void register(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(kActionInstallUpdateApk);
        PushReceiver.addAction(intentFilter);
        // Because a permission is passed, Android delivers only broadcasts from senders that hold
        // it; the null handler makes onReceive run on the main thread.
        context.registerReceiver(this, intentFilter, kPermissionBroadcast, null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogEx.i("DynamicReceiver action: " + action);
        if (action != null) {
            if (kActionInstallUpdateApk.equals(action)) {
                ActivitySetting.installUpdateApk();
            } else {
                // Any other action that reaches here is one of the push actions added by
                // PushReceiver.addAction.
                PushReceiver.handleIntent(intent);
            }
        }
    }
}
