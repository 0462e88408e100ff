/*
 * Builds pending intents that open the main activity with an activity-type extra, and decodes that
 * extra when the main activity receives the intent. getPendingIntent writes the type's int under
 * kKeyActivityType, and handleIntent reads it back and maps it to the enum. Only the
 * subscribe-update type leads to action: it clears the notification manager and reports a click
 * event.
 */
package cn.galbelor.wread.ui.utils;

import android.app.PendingIntent;
import android.content.Intent;

import cn.galbelor.wread.background.AppController;
import cn.galbelor.wread.background.notify.SubscribeUpdateNotifyManager;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.ActivityMain;

public class OpenActivityUtils {
    public static final String kKeyActivityType = "ActivityType";

    public static enum ActivityType {
        kNone(-1),
        kNotifySubscribeUpdate(1);


        private int value;

        private ActivityType(int value) {
            this.value = value;
        }

        public int toInt() {
            return this.value;
        }

        /**
         * Overloads the enum's built-in valueOf(String); any int that matches no constant maps to
         * kNone.
         */
        public static ActivityType valueOf(int value) {
            for (ActivityType type: values()) {
                if(type.toInt() == value) {
                    return type;
                }
            }
            return kNone;
        }
    }

    private static Intent getIntent(ActivityType activityType) {
        Intent intent = new Intent(AppController.instance(), ActivityMain.class);
        intent.putExtra(kKeyActivityType, activityType.toInt());
        // NEW_TASK is needed because the intent is started from the application context. CLEAR_TOP
        // with SINGLE_TOP reuses an existing main activity and delivers the intent to it instead
        // of stacking a new copy.
        int flag = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        intent.setFlags(flag);
        return intent;
    }

    private static PendingIntent getPendingIntent(ActivityType activityType, Intent intent) {
        // Using the type's int as the request code gives each type its own PendingIntent, and
        // FLAG_UPDATE_CURRENT overwrites the extras of one that already exists with the same code.
        return PendingIntent.getActivity(
                AppController.instance(), activityType.toInt(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent getPendingIntent(ActivityType activityType) {
        Intent intent = getIntent(activityType);
        return getPendingIntent(activityType, intent);
    }
    public static void handleIntent(Intent intent) {
        // A missing extra defaults to 0, which matches no type, so the result is kNone and the
        // switch does nothing.
        ActivityType activityType = ActivityType.valueOf(intent.getIntExtra(kKeyActivityType, 0));
        switch (activityType) {
            case kNotifySubscribeUpdate:
                SubscribeUpdateNotifyManager.instance().clear();
                UMAnalyticsHelper.reportEvent(AppController.instance(), "subscribed_update", "点击通知栏");
                break;
        }
    }
}
