/*
 * Collects subscription update counts from push data and shows them as one custom-layout
 * notification under a fixed ID. A single shared instance keeps a list of per-account entries,
 * newest first, with at most one entry per id. handleMessage merges incoming updates into that
 * list, then calls sendNotify. sendNotify creates the two RemoteViews and the Notification once,
 * refreshes their text from the list and reposts them. clear empties the list so the next message
 * counts as a fresh notification.
 */
package cn.galbelor.wread.background.notify;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

import cn.cydevex.util.AndroidPlatformUtil;
import cn.cydevex.util.Util;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppController;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.utils.UMAnalyticsHelper;
import cn.galbelor.wread.ui.utils.OpenActivityUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscribeUpdateNotifyManager {
    private static final SubscribeUpdateNotifyManager sInstance = new SubscribeUpdateNotifyManager();
    public static SubscribeUpdateNotifyManager instance() {
        return sInstance;
    }

    /**
     * Newest entries sit at index 0; the merge in handleMessage keeps each id at most once.
     */
    private final ArrayList<UpdateInfo> _updateInfos = new ArrayList<UpdateInfo>();

    public void handleMessage(JSONObject data) {
        AppInstances.getNotifyManager().checkSubscribeNotify();
        if (AppInstances.getAppAttriManager().isArticleUpdateNotifyEnable()) {
            JSONArray updates = data.optJSONArray("updates");
            if (null != updates) {
                // Captured before merging so sendNotify can tell a first notification from an
                // update to pending entries.
                boolean hasOldNotify = hasNotify();
                ArrayList<UpdateInfo> newInfos = new ArrayList<UpdateInfo>();
                for (int i = 0; i < updates.length(); ++i) {
                    JSONObject updateObj = updates.optJSONObject(i);
                    if (null == updateObj) {
                        // A non-object entry ends the call at once, so nothing from this batch is
                        // stored or shown.
                        return;
                    }
                    UpdateInfo newInfo = new UpdateInfo(updateObj);
                    // Duplicates are looked up first in this batch, then in the stored list, and
                    // their counts summed. Example: stored [A:2, B:1] and updates [A:3, C:1, A:1]
                    // give batch [A:5], then [A:5, C:1], then [C:1, A:6]; stored becomes [B:1],
                    // and the final list is [C:1, A:6, B:1].
                    UpdateInfo oldInfo = removeByID(newInfos, newInfo.id);
                    if (null == oldInfo) {
                        oldInfo = removeByID(newInfo.id);
                    }
                    if (null != oldInfo) {
                        newInfo.cnt += oldInfo.cnt;
                    }
                    newInfos.add(newInfo);
                }

                _updateInfos.addAll(0, newInfos);
                sendNotify(hasOldNotify);
            }
        }
    }

    public void clear() {
        _updateInfos.clear();
    }

    public boolean hasNotify() {
        return !_updateInfos.isEmpty();
    }

    /**
     * Removes only the first match, which suffices because ids are unique in the list; breaking
     * right after remove avoids the ConcurrentModificationException the for-each iterator would
     * throw on its next step.
     */
    private UpdateInfo removeByID(long id) {
        UpdateInfo reuslt = null;
        for (UpdateInfo info : _updateInfos) {
            if (info.id == id) {
                reuslt = info;
                _updateInfos.remove(info);
                break;
            }
        }
        return reuslt;
    }

    private UpdateInfo removeByID(ArrayList<UpdateInfo> infos, long id) {
        for (int i = 0; i < infos.size(); ++i) {
            if (infos.get(i).id == id) {
                return infos.remove(i);
            }
        }
        return null;
    }

    /**
     * Built once and reused; each send only rewrites their text and the ticker, time and defaults.
     */
    private RemoteViews contentView;
    private RemoteViews bigContentView;
    private Notification notification;
    /**
     * The init calls must run in this order because initNotification attaches contentView and
     * bigContentView, which would otherwise still be null.
     */
    private void sendNotify(boolean hasOldNotify) {
        if (!_updateInfos.isEmpty()) {
            initContentView();
            initBigContentView();
            initNotification();
            updateContentView();
            updateBigContentView();
            updateNotification();
            NotificationManager notification_mgr = (NotificationManager) AppController.instance().getSystemService(Context.NOTIFICATION_SERVICE);
            notification_mgr.notify(NotifyMessageHandler.kNotifyIDSubscribeUpdate, notification);
            // The analytics label differs by whether entries were already pending before this
            // message.
            if (hasOldNotify) {
                UMAnalyticsHelper.reportEvent(AppController.instance(),
                        "subscribed_update",
                        "\u66f4\u65b0\u901a\u77e5\u680f");
            } else {
                UMAnalyticsHelper.reportEvent(AppController.instance(),
                        "subscribed_update",
                        "\u5c55\u793a\u901a\u77e5\u680f");
            }
        }
    }

    private void initContentView() {
        if (null == contentView) {
            contentView = new RemoteViews(
                    AppController.instance().getPackageName(),
                    R.layout.notify_subscribe_update);
        }
    }

    private void initBigContentView() {
        if (null == bigContentView) {
            bigContentView = new RemoteViews(
                    AppController.instance().getPackageName(),
                    R.layout.notify_subscribe_update_big);
        }
    }

    @TargetApi(16)
    private void initNotification() {
        if (null == notification) {
            notification = new Notification();
            notification.icon = R.drawable.ic_launcher;
            notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
            notification.ledARGB = 0xff00ff00;
            notification.ledOnMS = 500;
            notification.ledOffMS = 1000;
            notification.contentView = contentView;
            // The expanded layout is attached only on API 16 and later, where the bigContentView
            // field exists.
            if (AndroidPlatformUtil.isBuildVersionCompatibleWith(16)) {
                notification.bigContentView = bigContentView;
            }
            PendingIntent pendingIntent = OpenActivityUtils.getPendingIntent(
                    OpenActivityUtils.ActivityType.kNotifySubscribeUpdate);
            notification.contentIntent = pendingIntent;
        }
    }

    private void updateNotification() {
        // The ticker names only the newest entry; the list is non-empty here because sendNotify
        // checks it first.
        UpdateInfo info = _updateInfos.get(0);
        String text = "\u300a" + info.name + "\u300b\u66f4\u65b0\u4e86" +
                info.cnt + "\u7bc7\u6587\u7ae0";
        notification.tickerText = text;
        notification.when = System.currentTimeMillis();
        // Vibration is requested unless Util.currentTimeIs23_08 returns true, in which case
        // defaults are cleared and the notification is silent.
        if (!Util.currentTimeIs23_08()) {
            notification.defaults = Notification.DEFAULT_VIBRATE;
        } else {
            notification.defaults = 0;
        }
    }

    private void updateContentView() {
        // Totals cnt over all entries; for [C:1, A:6, B:1] the collapsed view shows 8.
        int count = 0;
        for (UpdateInfo info : _updateInfos) {
            count += info.cnt;
        }
        String textUpdateInfo = "\u4f60\u8ba2\u9605\u7684\u516c\u4f17\u53f7\u66f4\u65b0\u4e86" +
                count + "\u7bc7\u6587\u7ae0";
        contentView.setTextViewText(R.id.textUpdateInfo, textUpdateInfo);
    }

    private void updateBigContentView() {
        String textUpdateInfo = "";
        // Lists at most the first five entries, one per line, so with seven pending accounts only
        // the five newest appear.
        for (int i = 0; i < 5 && i < _updateInfos.size(); ++i) {
            if (i > 0) {
                textUpdateInfo += "\n";
            }
            UpdateInfo info = _updateInfos.get(i);
            textUpdateInfo += "\u300a" + info.name + "\u300b\u66f4\u65b0\u4e86" +
                    info.cnt + "\u7bc7";
        }
        bigContentView.setTextViewText(R.id.textUpdateInfo, textUpdateInfo);
    }

    private class UpdateInfo {
        public long id;
        public String name;
        public int cnt;
        public UpdateInfo(JSONObject object) {
            // Missing fields read as id 0, an empty name and count 0.
            id = object.optLong("id");
            name = object.optString("name");
            cnt = object.optInt("cnt");
        }
    }
}
