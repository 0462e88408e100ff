/*
 * Drives the app end to end to check how a new article in a subscribed account reaches the user.
 * The test subscribes through the guide, waits for a push client bound to the member, then has the
 * stub server add articles, first with the article-update switch in the settings off and then with
 * it on. With the switch off, only the badge on the first tab counts up. With it on, a
 * notification under the subscribe-update id also appears, its ticker carrying the account name
 * and the running count, and tapping it routes ActivityMain to the subscribe screen and clears the
 * pending notice.
 */
package cn.galbelor.wread.background.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import cn.cydevex.ui.widget.headfooterlistview.QueryListView;
import cn.galbelor.wread.AppTest;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.push.PushTest;
import cn.galbelor.wread.ui.ActivityMain;
import cn.galbelor.wread.ui.subscribe.ActivitySubscribe;
import cn.zenrario.push.client.PushManager;

/** Subscribe updates: a new article of a subscribed account pushed to the app. */
public class SubscribeUpdateTest extends AppTest {
    /**
     * Runs before each test: the push client gets an active network, and the notice singleton's
     * count and notification are reset so an earlier test's notices can't raise the badge or leave
     * the notification already present.
     */
    @Before
    public void wifi() {
        PushTest.wifiNetwork();
        // a new process: the notice singleton starts empty (Robolectric keeps statics between tests)
        SubscribeUpdateNotifyManager.instance().clear();
        // The private notification field is nulled by reflection as well as calling clear(), so no
        // earlier notification object is carried into this test.
        ReflectionHelpers.setField(SubscribeUpdateNotifyManager.instance(), "notification", null);
    }

    /**
     * Stops the shared push manager so its thread does not run on into the next test.
     */
    @After
    public void stopPush() {
        PushManager.INSTANCE.stop();
    }

    /**
     * Opens the settings screen from the current tab's navbar, taps the update-notice switch once
     * and finishes the screen. Each call toggles the switch, so two calls bring it back to where
     * it started. The caller must first bring forward the tab whose navbar holds the settings
     * button (tab 2 here).
     */
    static void switchUpdateNotify(ActivityMain main) {
        main.getCurrentActivity().findViewById(R.id.vgNavbarRight).performClick();
        Activity setting = next(main);
        setting.findViewById(R.id.vArticleUpdateNotifySwitch).performClick();
        setting.finish();
    }

    @Test
    public void newArticleGivesBadgeAndNotificationWhenTheSettingAllows() throws Exception {
        ActivityMain main = startApp();
        // the guide: pick the first account, subscribe
        Activity guide = next(main);
        ListView list = ((QueryListView) guide.findViewById(R.id.lvOfficialAccount)).listView();
        // Header and footer rows are subtracted so only account rows are counted; more than two
        // are needed because the row at index 2 past the headers is picked next.
        waitUntil("guide accounts", () -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() > 2);
        // getView builds the third account's row straight from the adapter, so it can be clicked
        // without laying out the list.
        View row = list.getAdapter().getView(list.getHeaderViewsCount() + 2, null, list);
        row.findViewById(R.id.rlGuideItem).performClick();
        guide.findViewById(R.id.bnSubscribe).performClick();
        // The member id comes from the stub server's record for the app's token; the first
        // subscription found there is the account the test articles are added to.
        long mid = server().memberByToken(AppInstances.getAccount().getToken()).getLong("id");
        waitUntil("subscribed", () -> server().member(mid).optJSONArray("subs").length() > 0);
        long pid = server().member(mid).getJSONArray("subs").getLong(0);
        // Waits for a push client bound to this member before any article is added.
        PushTest.boundClient();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        TextView badge = (TextView) main.getTabHost().getTabWidget().getChildTabViewAt(0).findViewById(R.id.tvFlagNotify);
        // update notices off in the settings: the badge only
        main.getTabHost().setCurrentTab(2);
        // The first toggle is meant to turn notices off, so this relies on the setting being on at
        // start.
        switchUpdateNotify(main);
        server().addArticle(pid, "更新一", "<p>一</p>");
        waitUntil("badge", () -> badge.getVisibility() == View.VISIBLE);
        // The badge number after the first article is kept as a baseline; for example, with first
        // = 1 the next article must show 2.
        int first = Integer.parseInt(badge.getText().toString());
        assertNull(shadowOf(nm).getNotification(NotifyMessageHandler.kNotifyIDSubscribeUpdate));
        // on again: the next article gives the notification and a higher badge
        switchUpdateNotify(main);
        server().addArticle(pid, "更新二", "<p>二</p>");
        waitUntil("notification", () -> shadowOf(nm).getNotification(NotifyMessageHandler.kNotifyIDSubscribeUpdate) != null);
        // The notification and the badge are polled separately, since they need not change at the
        // same moment.
        waitUntil("badge count", () -> badge.getText().toString().equals(String.valueOf(first + 1)));
        Notification n = shadowOf(nm).getNotification(NotifyMessageHandler.kNotifyIDSubscribeUpdate);
        String name = AppInstances.getSubscribedAccountManager().getPubAccountById(pid)._name;
        // The account name is looked up by pid in the app's subscribed-account manager and shown
        // in title brackets, followed by the cumulative count: with first = 1 the ticker reports 2
        // articles.
        assertEquals("《" + name + "》更新了" + (first + 1) + "篇文章", n.tickerText.toString());
        // tapping it: ActivityMain on the subscribe tab, the update notice cleared
        n.contentIntent.send();
        // Sending the content intent only records an activity start in the shadow application;
        // that intent is then handed to the running main activity through onNewIntent.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, open);
        assertTrue(main.getCurrentActivity() instanceof ActivitySubscribe);
        assertFalse(SubscribeUpdateNotifyManager.instance().hasNotify());
    }
}
