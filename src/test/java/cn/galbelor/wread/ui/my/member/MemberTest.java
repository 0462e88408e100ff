/*
 * Walks from a public account found by search to one of its articles, then to the comments, and
 * opens the member page of the commenter 小明. It checks that page's subscription and favourite
 * counts against server().member(1), then opens each list and compares its row count with the stub
 * server.
 */
package cn.galbelor.wread.ui.my.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static cn.galbelor.wread.ui.pubaccount.PubAccountDetailTest.byClass;
import static cn.galbelor.wread.ui.pubaccount.PubAccountDetailTest.find;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import cn.cydevex.ui.widget.headfooterlistview.QueryListView;
import cn.galbelor.wread.AppTest;
import cn.galbelor.wread.R;
import cn.galbelor.wread.ui.discovery.ActivityOfficialAccountCommonList;
import cn.galbelor.wread.ui.pubaccount.PubAccountDetailTest;

/** Another member's page, reached from a comment's author under an article. */
public class MemberTest extends AppTest {

    @Test
    public void profileSubscriptionsAndFavourites() {
        // 厨房日记 → its article → the comments → 小明, who wrote one
        Activity detail = PubAccountDetailTest.detailFromSearch("厨房日记");
        // The article list sits inside a QueryListView, which is located by its class in the view
        // tree.
        ListView articles = ((QueryListView) byClass(detail.getWindow().getDecorView(), QueryListView.class)).listView();
        // The first row after the header views is the first article.
        int row = articles.getHeaderViewsCount();
        // The item click is fed the adapter's own view for that row, since the list may not be
        // laid out yet.
        articles.performItemClick(articles.getAdapter().getView(row, null, articles), row, 0);
        Activity read = next(detail);
        read.findViewById(R.id.rlSkipToComment).performClick();
        final Activity comments = next(read);
        // Comments load asynchronously, so the test polls until an author name 小明 appears.
        waitUntil("comment", () -> find(comments.getWindow().getDecorView(), R.id.tvUserName, "小明") != null);
        find(comments.getWindow().getDecorView(), R.id.tvUserName, "小明").performClick();
        final Activity member = next(comments);
        final JSONObject server = server().member(1);
        // The profile fills in asynchronously; its name showing means the member data has arrived.
        waitUntil("profile", () -> "小明".equals(((TextView) member.findViewById(R.id.tvBaseName)).getText().toString()));
        // The counts are compared as text, built from the length of the server's subs and favors
        // arrays.
        assertEquals("" + server.optJSONArray("subs").length(), ((TextView) member.findViewById(R.id.tvFollowNum)).getText());
        assertEquals("" + server.optJSONArray("favors").length(), ((TextView) member.findViewById(R.id.tvFavoutiteNum)).getText());
        screen(member, "member");

        // his subscriptions
        member.findViewById(R.id.relaFollow).performClick();
        Activity subs = next(member);
        assertTrue(subs instanceof ActivityOfficialAccountCommonList);
        final ListView subsList = ((QueryListView) byClass(subs.getWindow().getDecorView(), QueryListView.class)).listView();
        // At least one item row must appear before the rows are counted.
        waitUntil("subscriptions", () -> find(subsList, R.id.layoutItem, null) != null);
        assertEquals(server.optJSONArray("subs").length(), countRows(subsList));
        screen(subs, "member_subscriptions");

        // his favourites
        member.findViewById(R.id.relaFavourite).performClick();
        Activity favs = next(member);
        final ListView favList = ((QueryListView) byClass(favs.getWindow().getDecorView(), QueryListView.class)).listView();
        // The favourites list is compared with the server's favourites for member 1, leaving out
        // header and footer views, and is polled until they match.
        waitUntil("favourites", () -> favList.getAdapter().getCount() - favList.getHeaderViewsCount() - favList.getFooterViewsCount() == server().favourites(1).size());
        screen(favs, "member_favourites");
    }

    /**
     * Counts data rows only, subtracting the header and footer views that the adapter also
     * reports.
     */
    private static int countRows(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }
}
