/*
 * Tests the subscribe tab from a new guest's start, and also provides helpers that the group tests
 * import. startAndSubscribe launches the app, picks accounts in the new-user guide and passes the
 * guide's result back to the main screen by hand. It then waits until the server and the local
 * account manager agree on the subscriptions. Screens are measured and laid out at 480 by 800 so
 * that list views create their row children, and rows, withText and pull work on those rows. The
 * tests cover the accounts page, pushed badges with pull-to-refresh and load-more, group article
 * lists, cancelling from a long press, and the article cache read with no network.
 */
package cn.galbelor.wread.ui.subscribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;

import cn.cydevex.ui.widget.headfooterlistview.QueryListView;
import cn.galbelor.wread.AppTest;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.article.cache.ArticleCacheModel;
import cn.galbelor.wread.background.article.cache.ImgSrcLink;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;
import cn.galbelor.wread.background.data.article.ArticleImage;
import cn.galbelor.wread.background.picture.PictureImpl;
import cn.galbelor.wread.background.data.article.ArticleBaseInfo;
import cn.galbelor.wread.background.subscribe.SubscribedArticleList;
import cn.galbelor.wread.background.subscribe.group.GroupArticleList;
import cn.galbelor.wread.background.subscribe.group.SubscribeGroupManager;
import cn.galbelor.wread.ui.ActivityMain;
import cn.galbelor.wread.ui.GuideForNewUserActivity;
import cn.galbelor.wread.ui.article.ArticleItem;
import cn.galbelor.wread.ui.article.ArticleListView;
import cn.galbelor.wread.ui.article.read.ActivityRead;
import cn.galbelor.wread.ui.pubaccount.detail.ActivityPubAccountDetail;
import cn.galbelor.wread.ui.pubaccount.item.PubAccountGuideListItem;
import cn.zenrario.push.client.PushManager;

/** The subscribe tab from a new guest's start: the guide, subscribed articles and accounts. */
public class SubscribeTabTest extends AppTest {

    /** Rows of a list view of the given class, after laying out the screen. */
    static <T extends View> List<T> rows(Activity shown, ListView lv, Class<T> c) {
        // A ListView creates child views only during layout, so without this the list could have
        // no children. Only rows that fit on screen are returned.
        layout(shown);
        List<T> ret = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            // Skips header, footer and other rows whose view is not of the wanted class.
            if (c.isInstance(lv.getChildAt(i))) {
                ret.add(c.cast(lv.getChildAt(i)));
            }
        }
        return ret;
    }

    static void layout(Activity shown) {
        View v = shown.getWindow().getDecorView();
        // Both specs are EXACTLY, which gives every screen the same fixed 480 by 800 size
        // regardless of its content.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
    }

    static JSONObject me() {
        // Looks up the server's member record by the current account's token, so it follows
        // whichever account is logged in.
        return server().memberByToken(AppInstances.getAccount().getToken());
    }

    /** Starts the app; in the guide the accounts of these rows are picked and subscribed; returns ActivityMain. */
    static ActivityMain startAndSubscribe(int... picks) {
        int n = picks.length;
        ActivityMain main = startApp();
        // The main screen starts the guide for a result. The request is taken here and launched by
        // hand.
        ShadowActivity.IntentForResult started = shadowOf((Activity) main).getNextStartedActivityForResult();
        Activity guide = launch(started.intent);
        assertTrue(guide instanceof GuideForNewUserActivity);
        QueryListView accounts = (QueryListView) guide.findViewById(R.id.lvOfficialAccount);
        // Waits for more than two guide rows, since the tests pick rows up to index 2.
        waitUntil("guide accounts", () -> accounts.listView().getAdapter().getCount() > 2);
        List<PubAccountGuideListItem> items = rows(guide, accounts.listView(), PubAccountGuideListItem.class);
        // Picks are indexes into the laid-out rows, in the order given. Picking the same index
        // twice clicks it twice.
        for (int i : picks) {
            items.get(i).findViewById(R.id.rlGuideItem).performClick();
        }
        guide.findViewById(R.id.bnSubscribe).performClick();
        assertTrue(guide.isFinishing());
        // Delivers the guide's result code to the main screen by hand, with no data intent.
        shadowOf((Activity) main).receiveResult(started.intent, shadowOf(guide).getResultCode(), null);
        // and the resync that each subscription starts answered, so that its groups don't overwrite a later change
        waitUntil("subscribed", () -> me().optJSONArray("subs").length() == n
                && AppInstances.getSubscribedAccountManager().itemCount() == n && requestsAnswered());
        return main;
    }

    static ActivitySubscribe subscribeTab(ActivityMain main) {
        // Tab 0 is the subscribe tab, and the layout gives its lists their rows.
        main.getTabHost().setCurrentTab(0);
        layout(main);
        return (ActivitySubscribe) main.getCurrentActivity();
    }

    @Test
    public void guideSubscribesPickedAccounts() throws Exception {
        ActivityMain main = startAndSubscribe(0, 1);
        ActivitySubscribe tab = subscribeTab(main);
        ((ViewPager) tab.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        ListView lv = (ListView) tab.findViewById(R.id.lvPubAccount);
        List<SubscribePubAccountItem> items = rows(main, lv, SubscribePubAccountItem.class);
        screen(main, "subscribe_accounts");
        JSONArray subs = me().getJSONArray("subs");
        assertEquals(2, items.size());
        for (int i = 0; i < 2; i++) {
            // Each shown account's id must appear in the JSON text of the server's subscription
            // list.
            assertTrue(subs.toString().contains(String.valueOf(((PubAccountBaseInfo) items.get(i).getTag())._id)));
        }
    }

    /** A finger pulling the list down from its top and letting go. */
    static void pull(ListView lv) {
        // All events share one down time. The finger goes down near the top at y 10, moves to 400
        // and then 790 at 100 ms steps, and lifts at 790. That stays inside the 800-pixel screen.
        long t = SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 100, 790, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, 790, 0));
    }

    /** The network the device is on (the push client connects on Wi-Fi; the article cache runs on Wi-Fi only). */
    static void network(int type, String name) {
        // The factory takes no type name, so the name is set by reflection on the framework field.
        // It is then made the active network of the shadow ConnectivityManager.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", name);
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    @After
    public void stopPush() {
        // Stops the push client after every test, so a connection from one test does not carry
        // into the next.
        PushManager.INSTANCE.stop();
    }

    @Test
    public void subscribedArticlesRefreshMoreBadgeAndRead() throws Exception {
        // Wi-Fi is on so that the push client connects and the pushed notices can raise the badge.
        network(ConnectivityManager.TYPE_WIFI, "WIFI");
        // Subscribes only the account in guide row 2, so the subscription list holds a single pid.
        ActivityMain main = startAndSubscribe(2);
        long pid = me().getJSONArray("subs").getLong(0);
        long mid = me().getLong("id");
        // Waits until one of the member's client ids is among the push server's connected clients.
        waitUntil("push client", () -> server().clientIds(mid).stream().anyMatch(server().push().connectedClients()::contains));
        ActivitySubscribe tab = subscribeTab(main);
        ArticleListView lv = (ArticleListView) tab.findViewById(R.id.listView);
        SubscribedArticleList list = AppInstances.getSubscribedArticleList();
        waitUntil("articles", () -> list.itemCount() > 0 && !list.isQuerying());
        // Keeps the count from before the new articles so the total after load-more can be
        // checked.
        int old = list.itemCount();
        // 22 new articles: pushed notices bring the badge; a pull brings the newest 20, scrolling down the rest
        for (int i = 0; i < 22; i++) {
            server().addArticle(pid, "新文章" + i, "<p>新内容</p>");
        }
        TextView badge = (TextView) main.findViewById(R.id.tvFlagNotify);
        waitUntil("badge", () -> badge.getVisibility() == View.VISIBLE);
        screen(main, "subscribe_badge");
        network(ConnectivityManager.TYPE_MOBILE, "MOBILE"); // no article cache paging the list
        pull(lv.listView());
        // A refresh loads a first page of 20, so the list holds exactly the 20 newest of the 22
        // new articles.
        waitUntil("refresh", () -> !list.isQuerying() && list.itemCount() == 20);
        TextView tip = (TextView) tab.findViewById(R.id.tvTipBar);
        assertEquals("更新了20篇文章", tip.getText().toString());
        assertEquals(View.GONE, badge.getVisibility());
        screen(main, "subscribe_articles_refreshed");
        // Selecting the last loaded row and laying out scrolls the list to its end, which triggers
        // loading the next page. That brings the remaining 2 new articles plus the old ones, 22 +
        // old in all.
        lv.listView().setSelection(19);
        layout(main);
        waitUntil("load more", () -> !list.isQuerying() && list.itemCount() == 22 + old);
        screen(main, "subscribe_articles_more");
        // The first data row sits after the header views.
        int top = lv.listView().getHeaderViewsCount();
        View row = lv.listView().getAdapter().getView(top, null, lv.listView());
        lv.listView().performItemClick(row, top, 0);
        Activity read = next(tab);
        assertTrue(read instanceof ActivityRead);
        // The newest article is the last one added, index 21 of the loop, so it is the top row.
        assertEquals("新文章21", ((ArticleBaseInfo) row.getTag())._title);
        // The reader must load the article's link in its WebView.
        assertEquals(((ArticleBaseInfo) row.getTag()).sLink, shadowOf((WebView) read.findViewById(R.id.webView)).getLastLoadedUrl());
        screen(read, "subscribe_read");
    }

    /** The view showing this text under root, or its nearest ancestor that takes clicks. */
    static View withText(View root, String text) {
        // Needs an exact text match. From the match it climbs to the nearest ancestor that has a
        // click listener, but it stops at the root view.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            View v = root;
            while (!v.hasOnClickListeners() && v.getParent() instanceof View && v != root.getRootView()) {
                v = (View) v.getParent();
            }
            // If no view up the chain takes clicks, it returns the matching text view itself.
            return v.hasOnClickListeners() ? v : root;
        }
        // Depth-first over children, and the first match below wins. A view that is not a
        // ViewGroup ends the loop at once.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = withText(((ViewGroup) root).getChildAt(i), text);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    @Test
    public void groupChosenInTheSheetShowsItsArticles() throws Exception {
        ActivityMain main = startAndSubscribe(0, 1);
        // Uses the second subscribed account, so the group's articles can be told apart from the
        // first account's articles.
        long pid = me().getJSONArray("subs").getLong(1);
        SubscribeGroupManager groups = AppInstances.getSubscribeGroupManager();
        // Creates the group through the manager rather than the UI, with no callback, and then
        // waits on its item count.
        groups.createGroup("阅读组", null);
        waitUntil("group", () -> groups.itemCount() == 1);
        // Puts the second account in the group by its locally held info.
        groups.itemAt(0).addPubAccount(AppInstances.getSubscribedAccountManager().getPubAccountById(pid), null);
        waitUntil("group account", () -> groups.itemAt(0).itemCount() == 1);
        ActivitySubscribe tab = subscribeTab(main);
        tab.findViewById(R.id.vgSelectGroup).performClick();
        screen(main, "subscribe_group_sheet");
        // Picks the group in the sheet by its exact name.
        withText(main.getWindow().getDecorView(), "阅读组").performClick();
        GroupArticleList list = groups.itemAt(0).getArticleList();
        waitUntil("group articles", () -> list.itemCount() > 0 && !list.isQuerying());
        ArticleListView lv = (ArticleListView) tab.findViewById(R.id.listView);
        List<ArticleItem> rows = rows(main, lv.listView(), ArticleItem.class);
        screen(main, "subscribe_group_articles");
        assertEquals("阅读组", ((TextView) tab.findViewById(R.id.tvSelectedGroupName)).getText().toString());
        assertTrue(rows.size() > 0);
        // Every laid-out article row must come from the one account in the group.
        for (ArticleItem row : rows) {
            assertEquals(pid, ((ArticleBaseInfo) row.getTag())._pubAccountID);
        }
    }

    @Test
    public void subscribedAccountsOpenAndCancel() throws Exception {
        ActivityMain main = startAndSubscribe(0, 1);
        ActivitySubscribe tab = subscribeTab(main);
        ((ViewPager) tab.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        ListView lv = (ListView) tab.findViewById(R.id.lvPubAccount);
        SubscribePubAccountItem row = rows(main, lv, SubscribePubAccountItem.class).get(0);
        PubAccountBaseInfo info = (PubAccountBaseInfo) row.getTag();
        // Clicks the row at its real adapter position, which getPositionForView works out, so
        // header rows are accounted for.
        lv.performItemClick(row, lv.getPositionForView(row), 0);
        Activity detail = next(tab);
        assertTrue(detail instanceof ActivityPubAccountDetail);
        screen(detail, "subscribe_account_detail");
        detail.finish();
        // long press: the sheet, cancel the subscription
        lv.getOnItemLongClickListener().onItemLongClick(lv, row, lv.getPositionForView(row), 0);
        withText(main.getWindow().getDecorView(), "取消订阅").performClick();
        // Waits until both the server and the shown list are down to one account.
        waitUntil("cancelled", () -> me().optJSONArray("subs").length() == 1 && rows(main, lv, SubscribePubAccountItem.class).size() == 1);
        assertTrue(!me().getJSONArray("subs").toString().contains(String.valueOf(info._id)));
        // The row left is a different account object from the one cancelled.
        assertTrue(rows(main, lv, SubscribePubAccountItem.class).get(0).getTag() != info);
    }

    @Test
    public void subscribedArticlesCachedAndReadOffline() throws Exception {
        // Wi-Fi is needed for the article cache to run.
        network(ConnectivityManager.TYPE_WIFI, "WIFI");
        ActivityMain main = startAndSubscribe(1);
        subscribeTab(main);
        SubscribedArticleList list = AppInstances.getSubscribedArticleList();
        // The cache reports when it is done by a toast that names how many recent articles it
        // cached. The count must match the list size.
        waitUntil("cached", () -> list.itemCount() > 0 && ("已缓存最近" + list.itemCount() + "篇文章").equals(ShadowToast.getTextOfLatestToast()));
        for (int i = 0; i < list.itemCount(); i++) {
            ArticleBaseInfo a = list.itemAt(i);
            for (ArticleImage img : a._imgList) {
                assertTrue(img.getPicture().isDownloaded());
            }
            ArticleCacheModel cache = new ArticleCacheModel(a._id, a.sLink);
            // Each article must load from the local database and be cacheable.
            assertTrue(cache.loadFromLocalDB() && cache.canCache());
            for (ImgSrcLink link : cache.getArticleImgUrls()) {
                // Each image link of the cached page must have its file at the picture cache path.
                assertTrue(new File(PictureImpl.getCachePath(link.link)).exists());
            }
        }
        // offline: the reader shows the cached page with the cached pictures
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        // Setting the active network to null takes the device offline for the reader.
        cm.setActiveNetworkInfo(null);
        ArticleListView lv = (ArticleListView) main.getCurrentActivity().findViewById(R.id.listView);
        int pos = 0;
        ArticleCacheModel cache;
        // Walks forward to the first article that loads from the cache and has at least one image,
        // so the page check below has an image to test.
        while (!(cache = new ArticleCacheModel(list.itemAt(pos)._id, list.itemAt(pos).sLink)).loadFromLocalDB() || cache.getArticleImgUrls().isEmpty()) {
            pos++; // the first article with pictures
        }
        // The list position adds the header count to the article's index in the data list.
        int at = lv.listView().getHeaderViewsCount() + pos;
        View row = lv.listView().getAdapter().getView(at, null, lv.listView());
        lv.listView().performItemClick(row, at, 0);
        Activity read = next(main);
        ArticleBaseInfo a = (ArticleBaseInfo) row.getTag();
        String page = shadowOf((WebView) read.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        ImgSrcLink img = cache.getArticleImgUrls().get(0);
        // The offline page is loaded as data with a base URL. It must hold the title, point to the
        // local cached picture path and not hold the image's original source.
        assertTrue(page.contains(a._title) && page.contains(PictureImpl.getCachePath(img.link)) && !page.contains(img.src));
    }
}
