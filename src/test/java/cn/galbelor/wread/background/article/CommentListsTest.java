/*
 * Both tests start the app, finish the guide, and wait until the account has a token before
 * working with comments. The first test posts 21 comments on one article and checks them against
 * the server. It then loads the first page through CommentInitDataModel, builds a NewCommentList
 * from it, and fetches the rest with queryMore, checking that every comment appears once. The
 * second test posts five comments on another article, likes four of them, and expects the
 * refreshed HotCommentList to hold exactly those four.
 */
package cn.galbelor.wread.background.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;

import cn.galbelor.wread.AppTest;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.article.comment.CommentInitDataModel;
import cn.galbelor.wread.background.article.comment.HotCommentList;
import cn.galbelor.wread.background.article.comment.NewCommentList;
import cn.galbelor.wread.background.data.Comment;

/** Comments posted through the app's CommentTaskManager and listed, a page and the next, by the comment lists; the hot ones by likes. */
public class CommentListsTest extends AppTest {

    @Test
    public void postedCommentsAreListedPageByPage() throws Exception {
        // startApp gives main, next(main) opens the guide, and the guide is finished at once.
        next(startApp()).finish(); // the guide
        // Posting needs a token, and the account gets its token asynchronously after the start.
        waitUntil("guest", () -> AppInstances.getAccount().getToken() != null);
        long me = AppInstances.getAccount().getUserId(), aid = 1013;
        final Comment[] posted = new Comment[1];
        for (int i = 0; i < 21; i++) { // one page and one more
            // posted[0] is cleared before each post so that the wait that follows sees only this
            // post's callback.
            posted[0] = null;
            AppInstances.getCommentTaskManager().postComment(aid, "第" + i + "条", (ok, msg, c) -> posted[0] = c);
            waitUntil("posted " + i, () -> posted[0] != null);
        }
        assertEquals("第20条", posted[0]._commentContent);
        assertEquals(me, posted[0]._writerID);
        // The server lists all 21 comments under this member, in order, so entry 20 is the last
        // one posted.
        assertEquals(21, server().comments(me).size());
        JSONObject last = server().comments(me).get(20);
        assertEquals(aid, last.getLong("aid"));
        assertEquals(posted[0]._id, last.getLong("id"));

        CommentInitDataModel model = AppInstances.getCommentInitDataModel();
        final boolean[] done = new boolean[1];
        model.registerGetCommentInitDataListener((ok, msg) -> done[0] = ok);
        model.update(aid);
        waitUntil("first page", () -> done[0]);
        NewCommentList list = new NewCommentList(aid);
        // The list starts from the first page that the model fetched, together with the total
        // count.
        list.initListByArticleRequestResult(model.getJSONNewComment(), model.getCommentCount());
        assertTrue(model.getCommentCount() >= 21);
        // The first page holds fewer items than the total, so a further page must exist.
        assertTrue(list.itemCount() < model.getCommentCount() && list.hasMore());
        done[0] = false;
        list.queryMore((ok, more, msg) -> done[0] = ok);
        waitUntil("next page", () -> done[0]);
        assertFalse(list.hasMore());
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < list.itemCount(); i++) {
            ids.add(list.itemAt(i)._id);
        }
        // Collecting the ids in a set catches duplicates across pages. The set's size must equal
        // the total, and it must include the last comment posted.
        assertEquals(model.getCommentCount(), ids.size());
        assertTrue(ids.contains(posted[0]._id));
    }

    @Test
    public void moreHotCommentsAreTheLikedOnes() throws Exception {
        next(startApp()).finish(); // the guide
        waitUntil("guest", () -> AppInstances.getAccount().getToken() != null);
        long aid = 1014;
        final Comment[] posted = new Comment[1];
        final boolean[] done = new boolean[1];
        // Comments 0 to 3 are liked and comment 4 is not. Each like waits for its callback before
        // the next post.
        for (int i = 0; i < 5; i++) { // four liked, more than the article's first answer holds, and one not
            posted[0] = null;
            AppInstances.getCommentTaskManager().postComment(aid, "热" + i, (ok, msg, c) -> posted[0] = c);
            waitUntil("posted " + i, () -> posted[0] != null);
            if (i < 4) {
                done[0] = false;
                AppInstances.getCommentTaskManager().likeComment(posted[0]._id, (ok, msg) -> done[0] = ok);
                waitUntil("liked " + i, () -> done[0]);
            }
        }
        HotCommentList hot = new HotCommentList(aid);
        done[0] = false;
        hot.registerOnQueryFinishListener((ok, refresh, msg) -> done[0] = ok);
        hot.refresh();
        waitUntil("hot comments", () -> done[0]);
        // Only the liked comments come back as hot, and none of them is the unliked "热4".
        assertEquals(4, hot.itemCount());
        for (int i = 0; i < hot.itemCount(); i++) {
            assertTrue(hot.itemAt(i)._commentContent.startsWith("热") && !"热4".equals(hot.itemAt(i)._commentContent));
        }
    }
}
