/*
 * Fetches the first screen of comments for one article in a single POST. It keeps the hot list,
 * the new list, the more-hot flag and the total count so callers can read them after the listener
 * reports success. Only one request runs at a time.
 */
package cn.galbelor.wread.background.article.comment;

import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.utils.ServerHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentInitDataModel {

    private boolean hasMoreHot = false;
    private HttpTask mTask;
    /**
     * Null until a successful update; optJSONArray also yields null when the response lacks the
     * key.
     */
    private JSONArray JSONHotComment;
    private JSONArray JSONNewComment;

    private int commentCount;
    private GetCommentInitDataListener listener;

    public void registerGetCommentInitDataListener(GetCommentInitDataListener l) {
        listener = l;
    }

    /**
     * Removes the listener only if it is the one given, so an old owner cannot detach a newer
     * listener.
     */
    public void unregisterGetCommentInitDataListener(GetCommentInitDataListener l) {
        if (listener == l) {
            listener = null;
        }
    }

    public int getCommentCount() {
        return commentCount;
    }

    public boolean isHasMoreHot() {
        return hasMoreHot;
    }

    public JSONArray getJSONHotComment() {
        return JSONHotComment;
    }

    public JSONArray getJSONNewComment() {
        return JSONNewComment;
    }

    public void update(long articleID){

        // While a request is in flight, further calls are dropped silently, even for a different
        // articleID, and the listener is not told.
        if (mTask == null) {
            JSONObject postData = new JSONObject();
            try {
                String token = AppInstances.getAccount().getToken();
                postData.put("token", token);
                postData.put("aid", articleID);
            } catch (JSONException e) {
                // The exception is only printed; the request is still sent with whatever fields
                // were put.
                e.printStackTrace();
            }
            ServerHelper.fillHeaderInfo(postData);

            HttpEngine engine = AppInstances.getHttpEngine();
            String url = ServerHelper.urlWithSuffix("/article/reviews");
            mTask = new PostTask(url, engine, postData, new HttpTask.Listener() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    // Cleared before the listener runs so the listener can call update again.
                    mTask = null;
                    if (task.m_result._succ) {
                        JSONObject data = task.m_result._data;
                        JSONHotComment = data.optJSONArray("hotreviews");
                        JSONNewComment = data.optJSONArray("newreviews");

                        // morehot of 1 means true; a missing key reads as 0, so false; a missing
                        // reviews key gives a count of 0.
                        hasMoreHot = (data.optInt("morehot") == 1) ? true : false;
                        commentCount = data.optInt("reviews");

                        if (listener != null){
                            listener.onGetCommentInitDataFinish(true, null);
                        }
                    } else {
                        if (listener != null){
                            listener.onGetCommentInitDataFinish(false, task.m_result.errMsg());
                        }
                    }
                }
            });
            mTask.execute();
        }

    }


    public interface GetCommentInitDataListener{
        void onGetCommentInitDataFinish(boolean success, String errMsg);
    }
}
