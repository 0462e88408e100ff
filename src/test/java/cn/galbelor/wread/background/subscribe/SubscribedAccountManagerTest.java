/*
 * Checks that subscribing and unsubscribing through the app's subscribed-account manager reach the
 * stub server and change which accounts the subscribed article list returns. Two accounts are
 * subscribed as a list; the test then compares the server's member record and the accounts the
 * loaded articles come from. One account is then cancelled and the list refreshed, and that
 * account's articles must be gone. A change in the manager's update time serves as the sign that a
 * sync finished.
 */
package cn.galbelor.wread.background.subscribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import cn.galbelor.wread.AppTest;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;
import cn.galbelor.wread.background.data.PubAccountFrom;

/** Subscribing and unsubscribing through the app's SubscribedAccountManager, the subscribed articles fetched after. */
public class SubscribedAccountManagerTest extends AppTest {

    /**
     * Builds a minimal account holding only an id and a name derived from it; for example, pid 102
     * gives the name "p102".
     */
    static PubAccountBaseInfo account(long pid) throws Exception {
        PubAccountBaseInfo info = new PubAccountBaseInfo();
        info.parseJSONObject(new JSONObject().put("id", pid).put("name", "p" + pid));
        return info;
    }

    /**
     * Collects the distinct account ids across all loaded articles, so the check ignores how many
     * articles each account has and their order.
     */
    static Set<Long> pidsOfArticles(SubscribedArticleList list) {
        Set<Long> ret = new HashSet<>();
        for (int i = 0; i < list.itemCount(); i++) {
            ret.add(list.itemAt(i)._pubAccountID);
        }
        return ret;
    }

    @Test
    public void subscribeAndUnsubscribeReachServerAndArticles() throws Exception {
        next(startApp()).finish(); // the guide, skipped
        JSONObject me = server().memberByToken(AppInstances.getAccount().getToken());
        long mid = me.getLong("id");
        SubscribedAccountManager accounts = AppInstances.getSubscribedAccountManager();
        SubscribedArticleList articles = AppInstances.getSubscribedArticleList();
        List<PubAccountBaseInfo> two = new ArrayList<>();
        two.add(account(102));
        two.add(account(103));
        // A one-slot array lets the callback lambda set the success flag, since captured locals
        // must be effectively final.
        boolean[] done = new boolean[1];
        accounts.subscribeList(PubAccountFrom.kOther, two, (succ, msg) -> done[0] = succ);
        waitUntil("subscribed", () -> done[0] && accounts.itemCount() == 2);
        // Comparing the JSON strings also checks order: the server must hold 102, then 103.
        assertEquals(new JSONArray().put(102).put(103).toString(), server().member(mid).getJSONArray("subs").toString());
        // Refreshing before the manager's update time is set could load articles for a list of
        // accounts that is out of date.
        waitUntil("synced", () -> accounts.getUpdateTime() != 0);
        articles.refresh();
        waitUntil("articles", () -> !articles.isQuerying() && articles.itemCount() > 0);
        assertEquals(Set.of(102L, 103L), pidsOfArticles(articles));

        // The update time before the cancel; a different value marks that the cancel has synced.
        int t = accounts.getUpdateTime();
        done[0] = false;
        accounts.cancelSubscribe(accounts.getPubAccountById(103), (succ, msg) -> done[0] = succ);
        waitUntil("unsubscribed", () -> done[0] && accounts.getUpdateTime() != t);
        assertEquals(new JSONArray().put(102).toString(), server().member(mid).getJSONArray("subs").toString());
        assertNull(accounts.getPubAccountById(103));
        // the account list changed: the next refresh reloads, without the articles of the account left
        articles.refresh();
        waitUntil("articles again", () -> !articles.isQuerying());
        assertEquals(Set.of(102L), pidsOfArticles(articles));
        // The member must also be gone from the server's subscriber list for account 103.
        assertTrue(server().subscribers(103).indexOf(mid) < 0);
    }
}
