/*
 * Walks the app's first launch. startApp runs the splash through to ActivityMain, and next() opens
 * the activity that main then started. With no subscriptions that is the new-user guide. The test
 * waits until the guide's list has more rows than its headers and footers, which means accounts
 * have arrived from the stub server. It then finishes the guide and checks each of main's three
 * tabs, saving a screenshot of every step.
 */
package cn.galbelor.wread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

import cn.cydevex.ui.widget.headfooterlistview.QueryListView;

import cn.galbelor.wread.ui.ActivityMain;
import cn.galbelor.wread.ui.GuideForNewUserActivity;
import cn.galbelor.wread.ui.discovery.ActivityDiscovery;
import cn.galbelor.wread.ui.my.ActivityMy;
import cn.galbelor.wread.ui.subscribe.ActivitySubscribe;

/** The start: the launcher intent to ActivityMain and its three tabs, a PNG of each under target/screens/. */
public class AppStart extends AppTest {

    @Test
    public void startReachesMainWithItsTabs() {
        ActivityMain main = startApp();
        screen(main, "main");
        // first launch with no subscriptions: the guide, with the server's guide accounts
        final Activity guide = next(main);
        assertTrue(guide instanceof GuideForNewUserActivity);
        final QueryListView accounts = (QueryListView) guide.findViewById(R.id.lvOfficialAccount);
        waitUntil("guide accounts", () -> accounts.listView().getAdapter().getCount() > accounts.listView().getHeaderViewsCount() + accounts.listView().getFooterViewsCount());
        screen(guide, "guide");
        guide.finish();
        assertEquals(3, main.getTabHost().getTabWidget().getTabCount());
        Class<?>[] tabs = {ActivitySubscribe.class, ActivityDiscovery.class, ActivityMy.class};
        String[] names = {"subscribe", "discovery", "my"};
        // Tab position i must match tabs[i] and names[i], so the order is subscribe, discovery,
        // my.
        for (int i = 0; i < tabs.length; i++) {
            main.getTabHost().setCurrentTab(i);
            Activity tab = main.getCurrentActivity();
            assertTrue(tabs[i].isInstance(tab));
            screen(main, "main_" + names[i]);
        }
    }
}
