/*
 * Holds an article's server-side counts (likes, reviews), whether the current user liked it, and
 * its publishing account info. update() fetches these values, and changeLikeStateTo() changes the
 * like state. update posts the article id to /article/info, fills the fields from the response,
 * then notifies the info listener. changeLikeStateTo applies the new state locally at once, posts
 * to the like or cancel endpoint, and restores the previous state if the request fails. Each
 * request kind is guarded by its own task field, so a second call while one is in flight is
 * dropped.
 */
package cn.galbelor.wread.background.article;

import cn.cydevex.netlib.HttpTask;
import cn.cydevex.util.LogEx;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;
import cn.galbelor.wread.background.data.article.ArticleBaseInfo;
import cn.galbelor.wread.background.utils.ServerHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleInfo {

    /**
     * Non-null only while an info request is in flight; the callback clears it so update can run
     * again.
     */
    private HttpTask mGetInfoTask;
    private OnGetArticleInfoListener mGetInfoListener;
    private int likeCount;
    private int commentCount;
    private boolean beLiked;
    /**
     * Null until the first successful update.
     */
    private PubAccountBaseInfo pBaseInfo;
    /**
     * Same in-flight guard as mGetInfoTask, for like and cancel-like requests.
     */
    private HttpTask mLikeTask;
    private ArticleBaseInfo aBaseInfo;
    private OnLikeStateChangeListener mOnLikeStateChangeListener;

    public interface OnGetArticleInfoListener {
        void onGetArticleFinished(boolean res, String errMsg);
    }

    public void setOnGetArticleInfoListener(OnGetArticleInfoListener lis){
        mGetInfoListener = lis;
    }

    public interface OnLikeStateChangeListener {
        void onLikeStateChange();
    }

    public void setOnLikeStateChangeListener(OnLikeStateChangeListener lis){
        this.mOnLikeStateChangeListener = lis;
    }

    public ArticleInfo(ArticleBaseInfo base){
        aBaseInfo = base;
    }

    public ArticleBaseInfo getArticleBaseInfo(){
        return aBaseInfo;
    }

    public PubAccountBaseInfo getPubInfo(){
        return pBaseInfo;
    }

    public int getLikedCount(){
        return likeCount;
    }

    public int getCommentCount(){
        return commentCount;
    }

    public boolean beLiked(){
        return beLiked;
    }


    public void update(){
        // A call made while a request is pending is ignored without calling the listener.
        if(mGetInfoTask == null){
            JSONObject postBody = new JSONObject();
            try {
                postBody.put("aid", this.aBaseInfo._id);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mGetInfoTask = ServerHelper.post("/article/info", postBody, new HttpTask.Listener() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    // Cleared before the result is handled, so a listener that reacts by calling
                    // update starts a new request.
                    mGetInfoTask = null;
                    if(task.m_result._succ){
                        JSONObject jsData = task.m_result._data;
                        // optJSONObject gives null when "pubact" is absent; pBaseInfo is replaced
                        // on every successful update.
                        JSONObject jsPubInfo = jsData.optJSONObject("pubact");
                        pBaseInfo = new PubAccountBaseInfo();
                        pBaseInfo.parseJSONObject(jsPubInfo);
                        commentCount = jsData.optInt("reviews");
                        likeCount = jsData.optInt("likes");
                        // Only the integer 1 counts as liked, so a missing "liked" key (optInt
                        // gives 0) means not liked.
                        beLiked = jsData.optInt("liked") == 1;

                        LogEx.v("  likeCount:" + likeCount);
                        LogEx.v("  liked:" + beLiked);

                        if(mGetInfoListener != null){
                            mGetInfoListener.onGetArticleFinished(true, null);
                        }
                    }else{
                        if(mGetInfoListener != null){
                            mGetInfoListener.onGetArticleFinished(false, task.m_result.errMsg());
                        }
                    }
                }
            });
        }
    }

    public void changeLikeStateTo(final boolean isLike){
        // A toggle issued while the previous one is pending is dropped, not queued.
        if(mLikeTask == null){
            // Captured before the optimistic change so a failure can restore it. Example:
            // liked=false and count 5, calling with true shows 6 at once; on failure
            // setLikeState(false) brings it back to 5.
            final boolean wasLiked = beLiked;
            //乐观地认为点赞成功
            setLikeState(isLike);

            JSONObject postBody = new JSONObject();
            try {
                postBody.put("aid", this.aBaseInfo._id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The endpoint follows the target state; on success the counts are not re-read from
            // the server.
            mLikeTask = ServerHelper.post(isLike ? "/article/like" : "/article/cancel_like", postBody, new HttpTask.Listener() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    mLikeTask = null;
                    if(!task.m_result._succ){
                        //还原
                        setLikeState(wasLiked);
                    }
                }
            });
        }
    }

    private void setLikeState(boolean isLike){
        // Does nothing when the state is unchanged, so the count is never moved twice and the
        // listener is not called.
        if(beLiked != isLike){
            beLiked = isLike;
            if(isLike){
                likeCount ++;
            }else if(likeCount > 0){
                likeCount --;
            }

            if(mOnLikeStateChangeListener != null){
                mOnLikeStateChangeListener.onLikeStateChange();
            }

        }
    }

}
