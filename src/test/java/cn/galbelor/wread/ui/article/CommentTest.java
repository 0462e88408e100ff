/*
 * Walks the comment screen of one article opened from the reader. A guest tapping send is sent to
 * login; the member then posts a comment, replies to someone else's comment, likes that comment,
 * deletes the reply, and tries to delete a comment already removed on the server. After each step
 * the test checks the comments the stub server holds and the comment count shown in the reader,
 * which stays open beneath the comment screen. Rows are found through the Comment object each list
 * child holds as its tag, after a forced layout so the children exist. Closing the screen must
 * leave the shared comment data model without a listener.
 */
package cn.galbelor.wread.ui.article;

import static cn.galbelor.wread.ui.article.ReadTest.find;
import static cn.galbelor.wread.ui.article.ReadTest.layout;
import static cn.galbelor.wread.ui.article.ReadTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cn.galbelor.wread.AppTest;
import cn.galbelor.wread.R;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.Comment;
import cn.galbelor.wread.ui.ActivityMain;
import cn.galbelor.wread.ui.article.read.ActivityComment;
import cn.galbelor.wread.ui.article.read.ActivityRead;

/** The comments of an article, opened from the reader. */
public class CommentTest extends AppTest {

    /**
     * Returns the first laid-out row whose tagged comment is by the member when own is true, or by
     * anyone else when own is false. It returns null if no current child matches, so the list must
     * be laid out first.
     */
    static View row(ListView list, long mid, boolean own) {
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            if (tag instanceof Comment && (((Comment) tag)._writerID == mid) == own) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Looks up a comment by id among those the stub server holds for a writer; returns null if
     * absent.
     */
    static JSONObject mine(long mid, long id) {
        for (JSONObject o : server().comments(mid)) {
            if (o.optLong("id") == id) {
                return o;
            }
        }
        return null;
    }

    @Test
    public void postReplyLikeDeleteAndTheReaderCountFollows() throws Exception {
        String phone = ReadTest.newMember();
        ActivityMain main = startApp();
        ActivityRead read = ReadTest.openArticle(main, 1001);
        // The count text starts empty, so parsing waits until the reader has filled it in.
        waitUntil("count", () -> !text(read, R.id.tvCommentCount).isEmpty());
        int count = Integer.parseInt(text(read, R.id.tvCommentCount));
        read.findViewById(R.id.rlSkipToComment).performClick();
        ActivityComment comments = (ActivityComment) next(read);
        ListView hot = (ListView) comments.findViewById(R.id.lvHotComment), news = (ListView) comments.findViewById(R.id.lvNewComment);
        // The new-comment list must hold at least as many rows as the reader's count before the
        // test acts.
        waitUntil("comments", () -> news.getAdapter() != null && news.getAdapter().getCount() >= count);
        assertTrue(hot.getAdapter().getCount() > 0); // the seed comment with likes
        // a guest is sent to login
        comments.findViewById(R.id.bnSendComment).performClick();
        // The guest's send tap opened the login screen; logging in there returns to the comments.
        ReadTest.login(comments, phone);
        long mid = server().memberByPhone(phone).getLong("id");
        EditText input = (EditText) comments.findViewById(R.id.etInput);
        comments.findViewById(R.id.bnSendComment).performClick();
        // Empty input is refused with a toast, and the server still holds no comment for the
        // member.
        assertEquals("还没有输入评论!", ShadowToast.getTextOfLatestToast());
        input.setText("写得好");
        comments.findViewById(R.id.bnSendComment).performClick();
        // requestsAnswered is required as well, so no call is still in flight when the next step
        // starts.
        waitUntil("posted", () -> server().comments(mid).size() == 1 && requestsAnswered());
        waitUntil("reader count", () -> text(read, R.id.tvCommentCount).equals("" + (count + 1)));
        long first = server().comments(mid).get(0).getLong("id");
        // reply to someone else's comment: a click on its row
        layout(comments);
        View other = row(news, mid, false);
        Comment src = (Comment) other.getTag();
        // Clicking another member's row switches the input to reply mode, shown by the hint
        // prefix.
        news.performItemClick(other, news.indexOfChild(other), 0);
        assertTrue(input.getHint().toString().startsWith("回复 "));
        input.setText("同意");
        comments.findViewById(R.id.bnSendComment).performClick();
        waitUntil("replied", () -> server().comments(mid).size() == 2 && requestsAnswered());
        // The server stores the replied-to comment's text with the reply.
        assertEquals(src._commentContent, server().comments(mid).get(1).getString("sreview"));
        // like it (its row, rebound since the reply went in on top)
        int likes = src._likeCount;
        layout(comments);
        View liked = null;
        // Rows are matched by tag identity with src because the reply, inserted on top, shifted
        // positions; the loop keeps the last match.
        for (int i = 0; i < news.getChildCount(); i++) {
            liked = news.getChildAt(i).getTag() == src ? news.getChildAt(i) : liked;
        }
        final View likedRow = liked;
        likedRow.findViewById(R.id.vLike).performClick();
        waitUntil("liked", () -> ((TextView) likedRow.findViewById(R.id.tvLikeCount)).getText().toString().equals("" + (likes + 1)));
        assertEquals(likes + 1, mine(src._writerID, src._id).getInt("likes"));
        // delete the reply (newest, row 0), confirmed in the dialog
        layout(comments);
        // The reply is the newest comment, so it is in row 0.
        View reply = news.getChildAt(0);
        long replyId = ((Comment) reply.getTag())._id;
        news.getOnItemLongClickListener().onItemLongClick(news, reply, 0, 0);
        find(comments.getWindow().getDecorView(), R.id.bnConfirm).performClick();
        waitUntil("deleted", () -> mine(mid, replyId).optBoolean("deleted"));
        // After the reply is deleted the count shows count + 1 again, because the first comment is
        // still counted.
        waitUntil("reader count", () -> text(read, R.id.tvCommentCount).equals("" + (count + 1)));
        screen(comments, "comments");
        // the first comment deleted meanwhile elsewhere: -19, its row stays
        ReadTest.post("/article/del_review", new JSONObject().put("token", AppInstances.getAccount().getToken()).put("rid", first));
        layout(comments);
        int rows = news.getAdapter().getCount();
        // Row 0 now holds that first comment; the server refuses the delete, a toast reports it,
        // and the adapter keeps the same number of rows.
        news.getOnItemLongClickListener().onItemLongClick(news, news.getChildAt(0), 0, 0);
        find(comments.getWindow().getDecorView(), R.id.bnConfirm).performClick();
        waitUntil("-19", () -> "评论已删除".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(rows, news.getAdapter().getCount());
        // closed: the shared model no longer calls back into the screen
        new Instrumentation().callActivityOnDestroy(comments);
        // The model's listener field is read by reflection; null means the destroyed screen is no
        // longer referenced.
        assertNull(ReflectionHelpers.getField(AppInstances.getCommentInitDataModel(), "listener"));
    }
}
