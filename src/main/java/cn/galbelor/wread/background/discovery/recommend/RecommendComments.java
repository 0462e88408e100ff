/*
 * Pages through the reviews of one recommendation and lets the user post, reply to and delete
 * reviews on it. The inherited offset list drives paging through the query URL, header and body
 * hooks below, and parses each returned object into a Comment. Posting and deleting edit the same
 * inherited item list the queries fill and then notify its observers, so screens update without a
 * new query.
 */
package cn.galbelor.wread.background.discovery.recommend;

import cn.cydevex.CommonListener;
import cn.cydevex.data.list.QueryOffsetList;
import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.Comment;
import cn.galbelor.wread.background.utils.ServerHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendComments extends QueryOffsetList<Comment> {
    private long mRecommendId;
    private String mRecommType;

    /**
     * Only a positive topic id sets the type to topic; otherwise it stays null, and org.json drops
     * a key put with a null value, so requests then carry no recomm_type.
     */
    public RecommendComments(long topicId, long recommendId) {
        if (topicId > 0L) mRecommType = "topic";
        mRecommendId = recommendId;
    }

    @Override
    protected HttpEngine getHttpEngine() {
        return AppInstances.getHttpEngine();
    }

    @Override
    protected String getQueryUrl() {
        return ServerHelper.urlWithSuffix("/pubaccountRecommend/reviews");
    }

    @Override
    protected Comment parseItem(JSONObject jsonObject) {
        return new Comment(jsonObject);
    }

    @Override
    protected void fillJSONObjectHeaderInfo(JSONObject jsonObject) {
        ServerHelper.fillHeaderInfo(jsonObject);
    }

    @Override
    protected void fillQueryBody(JSONObject queryBody) throws JSONException {
        // The superclass adds its own paging fields first, and bid and recomm_type then narrow the
        // query to this recommendation.
        super.fillQueryBody(queryBody);
        queryBody.put("bid", mRecommendId);
        queryBody.put("recomm_type", mRecommType);
    }

    public void postComment(String text, final Comment replyToComment, final CommonListener listener) {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("bid", mRecommendId);
            jsonBody.put("recomm_type", mRecommType);
            jsonBody.put("review", text);
            if (replyToComment != null) {
                jsonBody.put("rid", replyToComment._id);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A non-null replyToComment switches to the reply endpoint and adds its id as rid;
        // otherwise a top-level review is posted.
        String urlSuffix = (replyToComment == null
                ? "/pubaccountRecommend/post_review"
                : "/pubaccountRecommend/reply_review");
        ServerHelper.post(urlSuffix, jsonBody, new HttpTask.Listener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.m_result._succ) {
                    Comment comment = new Comment(task.m_result._data);
                    // The review returned by the server is inserted at index 0, so the newest post
                    // shows first without reloading.
                    _items.add(0, comment);
                    notifyListUpdate();
                }
                if (listener != null) {
                    listener.onFinish(task.m_result._succ, task.m_result.errMsg());
                }
            }
        });
    }

    public void deleteComment(final Comment comment, final CommonListener listener) {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("rid", comment._id);
            jsonBody.put("recomm_type", mRecommType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ServerHelper.post("/pubaccountRecommend/del_review", jsonBody, new HttpTask.Listener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                boolean deleted = false;
                // Error code -19 is handled like success: the comment is removed locally and the
                // listener receives true, and a comment absent from the list still reports deleted
                // but skips the notification.
                if (task.m_result._succ || -19 == task.m_result._errorCode) {
                    deleted = true;
                    boolean removed = _items.remove(comment);
                    if (removed) {
                        notifyListUpdate();
                    }
                }
                if (listener != null) {
                    listener.onFinish(deleted, task.m_result.errMsg());
                }
            }
        });
    }
}
