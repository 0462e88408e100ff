/*
 * Drives the Discovery tab end to end under Robolectric, from the app's start to the screens its
 * lists open. Each test starts through discovery(page), which closes the guide, waits for the
 * guest token and turns the pager. Static helpers do the rest. all walks a view tree by class, and
 * list waits for a shown ListView with enough items. layout forces a fixed 480 by 800 layout so
 * rows exist, and clickRow taps a row as a user would. post, subs and newMemberToken reach the
 * stub server directly for setup and checks. mMain is set only by discovery, and next(mMain)
 * yields the screens it starts, so every test calls discovery first.
 */
package cn.galbelor.wread.ui.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cn.galbelor.wread.AppTest;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.discovery.recommend.RecommendInfoList;
import cn.galbelor.wread.ui.ActivityMain;
import cn.galbelor.wread.ui.discovery.category.CategoryListItem;
import cn.galbelor.wread.ui.discovery.rank.RankInfoItemHolder;
import cn.galbelor.wread.ui.discovery.rank.RankPubAccountListActivity;
import cn.galbelor.wread.ui.discovery.rank.TopicDetailActivity;
import cn.galbelor.wread.ui.discovery.recommend.DayRecommendActivity;
import cn.galbelor.wread.ui.discovery.recommend.RPubAccountMore;
import cn.galbelor.wread.ui.discovery.recommend.RecommendDetailActivity;
import cn.galbelor.wread.ui.discovery.recommend.RecommendPubAccountActivity;
import cn.galbelor.wread.ui.discovery.search.ActivitySearch;
import cn.galbelor.wread.ui.my.account.ActivityLogin;
import cn.galbelor.wread.ui.my.account.AccountJobsTest;

/** The Discovery tab's jobs, each from the app's start against the stub server. */
public class DiscoveryTest extends AppTest {

    /**
     * The main activity of the current test's app start; only discovery assigns it, so it must run
     * before anything reads this field.
     */
    private ActivityMain mMain;

    /** The app started, the new user's guide closed, the Discovery tab on the given page. */
    private ActivityDiscovery discovery(int page) {
        mMain = startApp();
        // The first screen started from the main activity is the new user's guide; finishing it
        // returns control to the tabs.
        next(mMain).finish();
        // The guest login must have answered before any tab works, since later server calls and
        // subscriptions are keyed by this token.
        waitUntil("guest", () -> AppInstances.getAccount().getToken() != null);
        // Index 1 of the tab host is the Discovery tab, whose activity is then read back as the
        // current one.
        mMain.getTabHost().setCurrentTab(1);
        ActivityDiscovery d = (ActivityDiscovery) mMain.getCurrentActivity();
        ((ViewPager) d.findViewById(R.id.viewPager)).setCurrentItem(page);
        return d;
    }

    /** The view of a Discovery page. */
    static View page(ActivityDiscovery d, int i) {
        // The pager's FragmentPagerAdapter returns the fragment at i, and its view is returned;
        // that view is null once the pager has destroyed the page, as the recommendations test
        // checks.
        return ((android.support.v4.app.FragmentPagerAdapter) ((ViewPager) d.findViewById(R.id.viewPager)).getAdapter()).getItem(i).getView();
    }

    /** Views under root of the given class, in layout order. */
    @SuppressWarnings("unchecked")
    static <T> List<T> all(View root, Class<T> c) {
        // Depth-first, parent before children: a matching root comes before any matching child, so
        // get(0) on the result is the first match in layout order.
        List<T> out = new ArrayList<>();
        if (c.isInstance(root)) {
            out.add((T) root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(all(((ViewGroup) root).getChildAt(i), c));
            }
        }
        return out;
    }

    /** The visible list of a screen (or page) with at least n rows loaded. */
    static ListView list(View root, int n) {
        // A list qualifies only if it is shown, has an adapter and reports at least n + 2 items,
        // e.g. 5 for n = 3; waitUntil keeps polling until one does.
        waitUntil("list", () -> all(root, ListView.class).stream().anyMatch(l -> l.isShown() && l.getAdapter() != null && l.getAdapter().getCount() >= n + 2));
        // Finds the same list again after the wait, then lays it out so getChildAt has row views
        // to return.
        ListView l = all(root, ListView.class).stream().filter(x -> x.isShown() && x.getAdapter().getCount() >= n + 2).findFirst().get();
        layout(l);
        return l;
    }

    /**
     * Measures and lays out the whole window with EXACTLY specs of 480 by 800 pixels, so a
     * ListView creates child views for its visible rows without a real screen.
     */
    static void layout(View v) {
        View r = v.getRootView();
        r.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        r.layout(0, 0, 480, 800);
    }

    /** Clicks the first row whose view passes the test, as a user's tap on it. */
    static void clickRow(ListView l, java.util.function.Predicate<View> which) {
        // Each position is scrolled into view and laid out before its row view is read.
        for (int pos = 0; pos < l.getAdapter().getCount(); pos++) {
            l.setSelection(pos);
            layout(l);
            // Adapter positions map to children by subtracting the first visible one, e.g.
            // position 7 with 5 first visible is child 2; a null child is skipped.
            View row = l.getChildAt(pos - l.getFirstVisiblePosition());
            if (row != null && which.test(row)) {
                // Passes the adapter's own item id so the listener sees the same arguments a real
                // tap would give.
                l.performItemClick(row, pos, l.getAdapter().getItemId(pos));
                return;
            }
        }
        // Reached only when no position's row passed the test.
        throw new AssertionError("no such row");
    }

    /**
     * Posts the body as UTF-8 JSON to the stub host and parses the whole reply; nothing checks
     * "ret" here, so callers read it themselves.
     */
    static JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://m.app.example" + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    static JSONArray subs() {
        // Reads the subscriptions from the stub server's member record for the app's current
        // token; optJSONArray gives null if the record has no "subs" array.
        return server().memberByToken(AppInstances.getAccount().getToken()).optJSONArray("subs");
    }

    /** Taps the subscribe button of the list's first account row; returns that account's name. */
    static void subscribeFirst(ListView l) {
        // The count before the tap lets the wait expect exactly one more subscription on the
        // server, e.g. 2 before means 3 after.
        int n = subs().length();
        // Taps the first subscribe button anywhere under the list, found by id through all.
        all(l, View.class).stream().filter(v -> v.getId() == R.id.ivSubscribeState).findFirst().get().performClick();
        waitUntil("subscribed", () -> subs().length() == n + 1);
    }

    /** A new member registered with the server directly; returns its token. */
    static String newMemberToken(String name) throws Exception {
        // Asks for a register code, reads that code from the stub server, then registers with it;
        // the token is under "data".
        String phone = AccountJobsTest.newPhone();
        post("/verifycode/register", new JSONObject().put("phone", phone));
        return post("/account/register", new JSONObject().put("phone", phone).put("code", server().verifyCode(phone))
                .put("name", name).put("pw", "x")).getJSONObject("data").getString("token");
    }

    @Test
    public void recommendationsUpDetailAndGuestComment() {
        ActivityDiscovery d = discovery(0);
        // Waits for the recommendations list with at least 3 rows before taking its first up
        // count.
        ListView l = list(d.findViewById(R.id.lvQuery), 3);
        screen(mMain, "discovery_recommend");
        View row = all(l, View.class).stream().filter(v -> v.getId() == R.id.tvUpCount).findFirst().get();
        TextView up = (TextView) row;
        // The label's number before the tap; the wait expects exactly one more, e.g. 4 after 3.
        int before = Integer.parseInt(up.getText().toString());
        up.performClick();
        waitUntil("upped", () -> up.getText().toString().equals("" + (before + 1)));
        ((View) up.getParent().getParent()).performClick();
        Activity detail = next(mMain);
        assertTrue(detail instanceof RecommendDetailActivity);
        // the server holds the up: the detail's up members list the guest
        waitUntil("up member", () -> ((android.widget.GridView) detail.findViewById(R.id.gvUpMembers)).getCount() == before + 1);
        screen(detail, "recommend_detail");
        detail.findViewById(R.id.tvRecommender).performClick(); // the recommender's name opens the member page
        assertTrue(next(detail) instanceof cn.galbelor.wread.ui.my.member.ActivityMember);
        ((EditText) detail.findViewById(R.id.etInput)).setText("好号");
        detail.findViewById(R.id.bnSendComment).performClick();
        // A guest who sends a comment is sent to the login screen instead.
        assertTrue(next(detail) instanceof ActivityLogin);
        // Tapping the up area again takes the up back, so the up members fall back to the count
        // before.
        detail.findViewById(R.id.rlUp).performClick();
        waitUntil("up taken back", () -> ((android.widget.GridView) detail.findViewById(R.id.gvUpMembers)).getCount() == before);
        // paged two away, the page's view is destroyed: the shared list no longer calls the fragment
        ((ViewPager) d.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        // Runs the posted work so the pager's teardown of page 0 completes before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, page(d, 0));
        // Reads the list's private listener set by reflection; a FragmentRecommend still in it
        // would mean the destroyed page is still called.
        Set<?> listeners = ReflectionHelpers.getField(RecommendInfoList.getInstance(), "_updateListeners");
        assertFalse(listeners.stream().anyMatch(f -> f instanceof FragmentRecommend));
    }

    @Test
    public void dayRecommendations() throws Exception {
        String token = newMemberToken("日推");
        // two more today than the seed's two: today's group gets its "more" row (accounts 101.. only, 112 stays free)
        for (long pid = 101, added = 0; added < 2; pid++) {
            added += post("/pubaccountRecommend/recommendPubaccount", new JSONObject().put("token", token).put("pid", pid)
                    .put("text", "t")).getInt("ret") == 0 ? 1 : 0;
        }
        ActivityDiscovery d = discovery(0);
        ListView l = list(d.findViewById(R.id.lvQuery), 3);
        // The first "more" row's item layout opens the day's full recommendation list.
        all(l, RPubAccountMore.class).get(0).findViewById(R.id.layoutItem).performClick();
        Activity day = next(mMain);
        assertTrue(day instanceof DayRecommendActivity);
        // The day screen must show at least 4 rows, so the seed's recommendations and the two
        // added here are loaded.
        list(day.getWindow().getDecorView(), 4);
        screen(day, "day_recommend");
    }

    @Test
    public void hotAccountsSubscribeFromRow() {
        ActivityDiscovery d = discovery(1);
        ListView l = list(page(d, 1), 5);
        subscribeFirst(l);
        screen(mMain, "discovery_hot");
    }

    @Test
    public void ranksAndTopics() {
        ActivityDiscovery d = discovery(2);
        ListView l = list(page(d, 2), 4);
        screen(mMain, "discovery_rank");
        // Rank rows are told apart from topic rows by the data type their holder tag carries,
        // RankInfo here and TopicInfo below.
        clickRow(l, v -> v.getTag() instanceof RankInfoItemHolder && ((RankInfoItemHolder) v.getTag()).getData() instanceof cn.galbelor.wread.background.discovery.rank.RankInfo);
        Activity rank = next(mMain);
        assertTrue(rank instanceof RankPubAccountListActivity);
        // Subscribes from the first account row of the opened rank list.
        subscribeFirst(list(rank.getWindow().getDecorView(), 2));
        screen(rank, "rank_list");
        clickRow(l, v -> v.getTag() instanceof RankInfoItemHolder && ((RankInfoItemHolder) v.getTag()).getData() instanceof cn.galbelor.wread.background.discovery.rank.TopicInfo);
        Activity topic = next(mMain);
        assertTrue(topic instanceof TopicDetailActivity);
        list(topic.getWindow().getDecorView(), 2);
        screen(topic, "topic_detail");
    }

    @Test
    public void categoriesOpenTheirAccounts() {
        ActivityDiscovery d = discovery(3);
        ListView l = list(page(d, 3), 2);
        screen(mMain, "discovery_category");
        // Category rows are CategoryListItem views, and the first one opens the common account
        // list for that category.
        clickRow(l, v -> v instanceof CategoryListItem);
        Activity accounts = next(mMain);
        assertTrue(accounts instanceof ActivityOfficialAccountCommonList);
        subscribeFirst(list(accounts.getWindow().getDecorView(), 1));
        screen(accounts, "category_accounts");
    }

    @Test
    public void searchSuggestResultsSubscribeNoResult() {
        ActivityDiscovery d = discovery(0);
        d.findViewById(R.id.vSearch).performClick();
        Activity search = next(mMain);
        assertTrue(search instanceof ActivitySearch);
        EditText input = (EditText) search.findViewById(R.id.etInputName);
        input.setText("科技");
        ListView suggest = (ListView) search.findViewById(R.id.listViewSuggest);
        // Suggestions appear from the typed text alone, before the search button is pressed.
        waitUntil("suggestions", () -> suggest.getAdapter().getCount() > 0);
        screen(search, "search_suggest");
        search.findViewById(R.id.ivSearch).performClick();
        ListView results = list(search.findViewById(R.id.searchListContainer), 1);
        subscribeFirst(results);
        screen(search, "search_results");
        input.setText("没有这样的号zz");
        search.findViewById(R.id.ivSearch).performClick();
        // An empty search is reported only through a toast, so the test waits for that toast's
        // text.
        waitUntil("no result", () -> "查询不到相应公众号".equals(ShadowToast.getTextOfLatestToast()));
        screen(search, "search_none");
    }

    @Test
    public void recommendAnAccountAfterLogin() throws Exception {
        String phone = AccountJobsTest.registerMember("推荐者", "secret1");
        ActivityDiscovery d = discovery(0);
        // a guest is asked to log in first
        d.findViewById(R.id.vAdd).performClick();
        Activity login = next(mMain);
        assertTrue(login instanceof ActivityLogin);
        ((EditText) login.findViewById(R.id.textUsername)).setText(phone);
        ((EditText) login.findViewById(R.id.textPassword)).setText("secret1");
        login.findViewById(R.id.bnLogin).performClick();
        // The login screen finishes itself on success, so finishing marks the member as logged in.
        waitUntil("logged in", login::isFinishing);
        d.findViewById(R.id.vAdd).performClick();
        Activity form = next(mMain);
        assertTrue(form instanceof RecommendPubAccountActivity);
        form.findViewById(R.id.vgNavbarRight).performClick();
        // Submitting before an account is chosen only shows a toast, and the form stays open.
        assertEquals("请选择公众号", ShadowToast.getTextOfLatestToast());
        // choose the account through the search in select mode
        form.findViewById(R.id.tvImport).performClick();
        Activity search = next(form);
        ((EditText) search.findViewById(R.id.etInputName)).setText("城市摄影");
        search.findViewById(R.id.ivSearch).performClick();
        ListView results = list(search.findViewById(R.id.searchListContainer), 1);
        // In select mode the row's subscribe button picks the account and finishes the search.
        all(results, View.class).stream().filter(v -> v.getId() == R.id.ivSubscribeState).findFirst().get().performClick();
        waitUntil("account chosen", search::isFinishing);
        // Robolectric does not deliver results on its own: the search's result intent is handed
        // back to the form for its startActivityForResult request.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        assertEquals("城市摄影", ((TextView) form.findViewById(R.id.tvImport)).getText().toString());
        ((EditText) form.findViewById(R.id.etInput)).setText("拍得好");
        form.findViewById(R.id.vgNavbarRight).performClick();
        waitUntil("recommended", form::isFinishing);
        // The day is given in seconds, hence currentTimeMillis divided by 1000.
        JSONArray today = post("/pubaccountRecommend/dayRecommends", new JSONObject().put("day_t", System.currentTimeMillis() / 1000)).getJSONObject("data").getJSONArray("list");
        boolean found = false;
        for (int i = 0; i < today.length(); i++) {
            // Any entry of today's list whose JSON holds the comment text counts as the new
            // recommendation.
            found |= today.getJSONObject(i).toString().contains("拍得好");
        }
        assertTrue(today.toString(), found);
    }

    @Test
    public void discoveryRedDot() throws Exception {
        ActivityDiscovery d = discovery(1);
        subscribeFirst(list(page(d, 1), 5));
        Thread.sleep(1100);
        String token = newMemberToken("专题");
        // Three new recommendations to topic 1 by another member, after this user's subscription.
        recommendToTopic(token, 3);
        // the next start opens on Subscribe and finds something new in Discovery
        ActivityMain main = startApp();
        View dot = main.getTabWidget().getChildTabViewAt(1).findViewById(R.id.vFlagNotify);
        waitUntil("red dot", () -> dot.getVisibility() == View.VISIBLE);
        screen(main, "discovery_dot");
        // Tapping the Discovery tab hides the dot at once.
        main.getTabWidget().getChildTabViewAt(1).performClick();
        assertEquals(View.GONE, dot.getVisibility());
        // visited right after those recommendations: the start after finds nothing new
        ActivityMain again = startApp();
        // All app requests must be answered, and the looper idled, before the check, so a late
        // flag reply cannot turn the dot on afterwards.
        waitUntil("flag checked", AppTest::requestsAnswered);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, again.getTabWidget().getChildTabViewAt(1).findViewById(R.id.vFlagNotify).getVisibility());
    }

    /** Recommends n accounts to topic 1, one after another. */
    private static void recommendToTopic(String token, int n) throws Exception {
        // Same loop as the day recommendations: pids from 101 upward, counting only replies with
        // "ret" 0 until n recommendations to topic 1 succeed.
        for (long pid = 101, added = 0; added < n; pid++) {
            added += post("/pubaccountRecommend/recommend_topic", new JSONObject().put("token", token).put("tid", 1)
                    .put("pid", pid).put("text", "新")).getInt("ret") == 0 ? 1 : 0;
        }
    }
}
