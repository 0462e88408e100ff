/*
 * Starts the app from its launcher against the stub server and checks the work done at start and
 * at exit. At start, device info is reported to /stat/report_user_info with a positive width, and
 * the online resource manager saves non-empty day and night scripts. The test then plants two
 * pictures, one dated eight days back. It subscribes to the guide's first account, opens the first
 * article on the subscribe tab, and destroys the read activity and then main. At exit, the reading
 * report must name that article, the old picture must be removed, and the fresh one must stay.
 */
package cn.galbelor.wread.background.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import cn.cydevex.ui.widget.headfooterlistview.QueryListView;
import cn.galbelor.wread.AppTest;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.article.ArticleBaseInfo;
import cn.galbelor.wread.background.manager.OnlineResourceManager;
import cn.galbelor.wread.background.manager.UpLoadDeviceInfoManager;
import cn.galbelor.wread.ui.ActivityMain;
import cn.galbelor.wread.push.PushTest;
import cn.galbelor.wread.ui.article.read.ActivityRead;
import cn.zenrario.push.client.PushManager;

/** AppController's start and exit work, from the app's start against the stub server. */
public class StartExitWorkTest extends AppTest {

    /**
     * The number of server stats entries recorded before this test's app started. report() looks
     * only past this point, so requests from earlier tests are ignored.
     */
    private int mStats;

    /** The last body the server got on this path in this test, or null. */
    JSONObject report(String path) {
        JSONObject found = null;
        List<JSONObject> stats = server().stats();
        for (JSONObject o : stats.subList(mStats, stats.size())) {
            // A later match replaces an earlier one, so the last body for the path is the one
            // returned.
            if (path.equals(o.optString("path"))) {
                found = o;
            }
        }
        return found;
    }

    /** A new process: the per-process device info reporter starts over (Robolectric keeps statics between tests). */
    @Before
    public void newProcess() {
        // The reporter is a static singleton, and clearing it makes this test's start report
        // device info again.
        ReflectionHelpers.setStaticField(UpLoadDeviceInfoManager.class, "sInstance", null);
        PushTest.wifiNetwork();
    }

    @After
    public void stopPush() {
        // Push is stopped so that it does not run on into the next test.
        PushManager.INSTANCE.stop();
    }

    @Test
    public void startReportsDeviceAndFetchesResourcesExitReportsReadingAndClearsOldPictures() throws Exception {
        // This is taken before startApp so that the requests made at start are counted.
        mStats = server().stats().size();
        ActivityMain main = startApp();
        // start: device info reported, the online config's scripts downloaded
        waitUntil("device info", () -> report("/stat/report_user_info") != null);
        assertTrue(report("/stat/report_user_info").getInt("width") > 0);
        OnlineResourceManager res = AppInstances.getOnlineResourceManager();
        waitUntil("online scripts", () -> res.getDayJsCachePath() != null && new File(res.getDayJsCachePath()).length() > 0
                && new File(res.getNightJsCachePath()).length() > 0);
        File pics = new File(AppInstances.getPathManager().pictureDir());
        File old = new File(pics, "old.jpg"), fresh = new File(pics, "fresh.jpg");
        Files.write(old.toPath(), new byte[]{1});
        Files.write(fresh.toPath(), new byte[]{1});
        // Eight days old is older than the one-week limit, while the fresh file keeps the current
        // time.
        old.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8));
        // read an article: subscribe to the guide's first account, open its first article, close it
        Activity guide = next(main);
        ListView accounts = ((QueryListView) guide.findViewById(R.id.lvOfficialAccount)).listView();
        waitUntil("guide accounts", () -> accounts.getAdapter().getCount() - accounts.getHeaderViewsCount() - accounts.getFooterViewsCount() > 0);
        // Position getHeaderViewsCount() is the first account row. Clicking its item view and then
        // Subscribe subscribes to that account.
        accounts.getAdapter().getView(accounts.getHeaderViewsCount(), null, accounts).findViewById(R.id.rlGuideItem).performClick();
        guide.findViewById(R.id.bnSubscribe).performClick();
        // Tab 0 is the subscribe tab.
        main.getTabHost().setCurrentTab(0);
        View decor = main.getWindow().getDecorView();
        waitUntil("articles", () -> {
            // The window is measured and laid out on every poll, before the current tab's list is
            // looked up and its rows are counted.
            decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 480, 800);
            QueryListView l = (QueryListView) main.getCurrentActivity().findViewById(R.id.listView);
            return l != null && l.listView().getAdapter().getCount() > l.listView().getHeaderViewsCount();
        });
        ListView articles = ((QueryListView) main.getCurrentActivity().findViewById(R.id.listView)).listView();
        int pos = articles.getHeaderViewsCount();
        ArticleBaseInfo article = (ArticleBaseInfo) articles.getAdapter().getItem(pos);
        // The article row is clicked with the same position that was used to read the expected
        // article.
        articles.performItemClick(articles.getAdapter().getView(pos, null, articles), pos, 0);
        Activity read = next(main);
        assertTrue(read instanceof ActivityRead);
        assertFalse(read.isFinishing());
        // The read activity is destroyed before main, the way the screen on top closes first.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(read);
        // exit: reading stats reported, pictures older than a week cleared
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
        waitUntil("reading reported", () -> report("/stat/report") != null);
        // The first entry of the reading report's list must carry the id of the article that was
        // opened.
        assertEquals(article._id, report("/stat/report").getJSONArray("list").getJSONObject(0).getLong("aid"));
        waitUntil("old picture cleared", () -> !old.exists());
        assertTrue(fresh.exists());
    }
}
