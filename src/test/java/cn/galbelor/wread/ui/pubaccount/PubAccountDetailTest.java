/*
 * Drives the app from launch through the discovery tab's search to a public account's detail page,
 * then exercises that page end to end against the records kept by server(). find and byClass walk
 * a view tree depth first and return the first match, and detailFromSearch uses them to reach the
 * result row and the page's article list. The single test runs in a fixed order: subscribe, group,
 * a second account's page opened over this one, cancel, share, read, and last the guest-to-login
 * recommend flow. That flow has to come last because it logs the guest in.
 */
package cn.galbelor.wread.ui.pubaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.cydevex.ui.widget.headfooterlistview.QueryListView;
import cn.galbelor.wread.AppTest;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;
import cn.galbelor.wread.ui.ActivityMain;
import cn.galbelor.wread.ui.article.read.ActivityRead;
import cn.galbelor.wread.ui.discovery.recommend.RecommendPubAccountActivity;
import cn.galbelor.wread.ui.pubaccount.detail.ActivityPubAccountDetail;

/** A public account's page, reached from a search result. */
public class PubAccountDetailTest extends AppTest {

    /** Finds the first descendant view with the id whose text contains the given text (or any, for null). */
    public static View find(View v, int id, String text) {
        // Pre-order match on the node itself, so the root can be returned. An id of 0 matches any
        // id and a null text matches any view. A non-null text matches only a TextView whose text
        // contains it, not one whose text equals it.
        if ((id == 0 || v.getId() == id) && (text == null || (v instanceof TextView && ((TextView) v).getText().toString().contains(text)))) {
            return v;
        }
        // No match here, so try the children from left to right. The first hit anywhere below ends
        // the search.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), id, text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** The first descendant view of the class. */
    public static View byClass(View v, Class<?> c) {
        // Uses the same depth-first, node-before-children order as find. It matches subclasses as
        // well, because it tests with isInstance.
        if (c.isInstance(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = byClass(g.getChildAt(i), c);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** From the start: the discovery tab's search, the account's name, its result row; the detail page with its articles. */
    public static ActivityPubAccountDetail detailFromSearch(String name) {
        // next(main) is the screen main started first. Finishing it clears the guide so that the
        // tabs can be used.
        ActivityMain main = startApp();
        next(main).finish(); // the guide
        main.getTabHost().setCurrentTab(1);
        Activity discovery = main.getCurrentActivity();
        discovery.findViewById(R.id.vSearch).performClick();
        Activity search = next(discovery);
        ((EditText) search.findViewById(R.id.etInputName)).setText(name);
        search.findViewById(R.id.ivSearch).performClick();
        // The search answers asynchronously, so wait until a row with the result-item id exists
        // before clicking it.
        waitUntil("search result", () -> find(search.getWindow().getDecorView(), R.id.layoutItem, null) != null);
        find(search.getWindow().getDecorView(), R.id.layoutItem, null).performClick();
        ActivityPubAccountDetail detail = (ActivityPubAccountDetail) next(search);
        final ListView list = ((QueryListView) byClass(detail.getWindow().getDecorView(), QueryListView.class)).listView();
        // The adapter counts header and footer views too. A count above their sum means at least
        // one article row has loaded.
        waitUntil("articles", () -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        screen(detail, "pubaccount_detail");
        return detail;
    }

    @Test
    public void subscribeGroupShareRecommendAndRead() throws Exception {
        // The name typed into the search has to match the title shown on the page, which the next
        // assertion checks.
        final ActivityPubAccountDetail detail = detailFromSearch("老电影");
        final View root = detail.getWindow().getDecorView();
        final ListView list = ((QueryListView) byClass(root, QueryListView.class)).listView();
        assertEquals("老电影", ((TextView) root.findViewById(R.id.textArticleTitle)).getText().toString());
        final long me = AppInstances.getAccount().getUserId();
        final TextView follows = (TextView) root.findViewById(R.id.tvFollowNum);
        // This text is the follower count with a 3-character prefix. For example "订阅 12" becomes
        // 12 after substring(3), and after subscribing the page must read "订阅 13".
        String before = follows.getText().toString();

        // A one-element array lets the callback lambda record the result, since a captured local
        // has to be effectively final.
        final boolean[] made = {false};
        // The group name carries the user id, so the dialog row can be found by a text that no
        // other group shares.
        AppInstances.getSubscribeGroupManager().createGroup("科技" + me, (res, tips) -> made[0] = res);
        waitUntil("group", () -> made[0]);

        // subscribe
        final View state = root.findViewById(R.id.viewFavorState);
        state.performClick();
        // The state view turns selected once the subscribe request succeeds.
        waitUntil("subscribed", state::isSelected);
        // The server's subscriber list for id 110 must now hold this user.
        assertTrue(server().subscribers(110).contains(me));
        assertEquals("订阅 " + (Integer.parseInt(before.substring(3)) + 1), follows.getText().toString());

        // put it in a group (made beforehand) through the group dialog
        state.performClick();
        // id 0 here means any view id, so the row is picked by its text alone.
        find(root, 0, "科技" + me).performClick(); // its row in the dialog
        root.findViewById(R.id.tvConfirm).performClick();
        // Checks the JSON text of the first group's pid list for 110. It also waits for all
        // requests to be answered, so that later steps start from a settled state.
        waitUntil("grouped", () -> server().member(me).optJSONArray("groups").optJSONObject(0).optJSONArray("pids").toString().contains("110") && requestsAnswered());

        // another account's page over this one: a cancel there leaves this account subscribed
        PubAccountBaseInfo poems = new PubAccountBaseInfo();
        // parseJSONObject fills the info from a minimal JSON object that holds only an id and a
        // name.
        poems.parseJSONObject(new JSONObject().put("id", 111).put("name", "诗词日历"));
        ActivityPubAccountDetail.open(detail, poems, null);
        // Pausing the detail page by hand lets the activity opened over it run as the foreground
        // page.
        new Instrumentation().callActivityOnPause(detail);
        Activity over = next(detail);
        View overState = over.findViewById(R.id.viewFavorState);
        overState.performClick();
        waitUntil("other subscribed", overState::isSelected);
        overState.performClick();
        over.findViewById(R.id.tvCancelSubscribe).performClick();
        waitUntil("other unsubscribed", () -> !overState.isSelected() && requestsAnswered());
        // Cancelling on the other account's page must leave this account's subscription on the
        // server untouched.
        assertTrue(server().subscribers(110).contains(me));
        over.finish();
        // Resuming the detail page makes its state view take clicks again for the next steps.
        new Instrumentation().callActivityOnResume(detail);

        // cancel through the dialog
        state.performClick();
        root.findViewById(R.id.tvCancelSubscribe).performClick();
        waitUntil("unsubscribed", () -> !state.isSelected());
        assertTrue(!server().subscribers(110).contains(me));

        // share to WeChat friends: the share stand-in reports it done
        root.findViewById(R.id.vgNavbarRight).performClick();
        click(root, "分享给好友");
        View wx = find(root, R.id.tvItem, "微信好友");
        // The text view itself is not the click target. Climb until the ancestor whose tag is an
        // Integer, which is the item the share panel listens on.
        while (!(wx.getTag() instanceof Integer)) {
            wx = (View) wx.getParent();
        }
        wx.performClick();
        // The share flow reports success only through this toast text.
        waitUntil("shared", () -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));

        // open an article
        int row = list.getHeaderViewsCount();
        // The row index starts after the header views. A fresh adapter view is passed because
        // performItemClick only needs a view and a position.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        Activity read = next(detail);
        assertTrue(read instanceof ActivityRead);
        read.finish();

        // recommend it: a guest logs in first, then the recommend page opens with this account
        root.findViewById(R.id.vgNavbarRight).performClick();
        click(root, "推荐到轻读");
        // The login screen is requested asynchronously, so wait until the detail page has queued
        // an intent.
        waitUntil("login", () -> shadowOf(detail).peekNextStartedActivity() != null);
        // Keep the login intent before next() consumes it, because receiveResult needs it to route
        // the result back.
        Intent toLogin = shadowOf(detail).peekNextStartedActivity();
        Activity login = next(detail);
        ((EditText) login.findViewById(R.id.textUsername)).setText("13800000003");
        ((EditText) login.findViewById(R.id.textPassword)).setText("123456");
        login.findViewById(R.id.bnLogin).performClick();
        // Login finishes its activity on success.
        waitUntil("logged in", login::isFinishing);
        // Hands login's result to the detail page by hand, and the detail page then opens the
        // recommend page.
        shadowOf(detail).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        Activity recommend = next(detail);
        assertTrue(recommend instanceof RecommendPubAccountActivity);
        screen(recommend, "pubaccount_recommend");
    }

    /**
     * Matches only views with the tvItem id, which the menu entries use, by contained text.
     */
    static void click(View root, String text) {
        find(root, R.id.tvItem, text).performClick();
    }
}
