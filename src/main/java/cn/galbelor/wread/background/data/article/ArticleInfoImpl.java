/*
 * Holds an article's status and refreshes it from the server on demand. update() posts the account
 * token and the article id to the article info endpoint. On success the callback replaces the
 * publisher info, comment count, like count and liked flag, then notifies the listener. Until the
 * first successful update the getters return null, 0, 0 and false.
 */
package cn.galbelor.wread.background.data.article;

import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.cydevex.util.LogEx;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;
import cn.galbelor.wread.background.utils.ServerHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleInfoImpl implements ArticleInfo {

    private ArticleBaseInfo aBaseInfo;
    private PubAccountBaseInfo pBaseInfo;
    /**
     * Can be changed locally through setLikedCount, for instance after a like; the next successful
     * update overwrites it with the server value.
     */
    private int likeCount;
    private int commentCount;
    private boolean beLiked;

    private OnGetArticleInfoListener listener;

    private HttpTask mTask;

    public ArticleInfoImpl(ArticleBaseInfo aBaseInfo) {
        this.aBaseInfo = aBaseInfo;
    }

    @Override
    public void registerOnGetArticleInfoListener(OnGetArticleInfoListener l) {
        listener = l;
    }

    @Override
    public void unregisterOnGetArticleInfoListener() {
        listener = null;
    }

    @Override
    public ArticleBaseInfo getArticleBaseInfo() {
        return aBaseInfo;
    }

    @Override
    public PubAccountBaseInfo getPubInfo() {
        return pBaseInfo;
    }

    @Override
    public int getLikedCount() {
        return likeCount;
    }

    @Override
    public void setLikedCount(int count) {
        likeCount = count;
    }

    @Override
    public int getCommentCount() {
        return commentCount;
    }

    @Override
    public boolean beLiked() {
        return beLiked;
    }

    @Override
    public void update() {
        // Guards against overlapping refreshes: a call made while a request is pending neither
        // sends nor calls back.
        if (null == mTask) {
            JSONObject postData = new JSONObject();
            try {
                postData.put("token", AppInstances.getAccount().getToken());
                postData.put("aid", aBaseInfo._id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ServerHelper.fillHeaderInfo(postData);
            HttpEngine engine = AppInstances.getHttpEngine();
            String url = ServerHelper.urlWithSuffix("/article/info");
            mTask = new PostTask(url, engine, postData, new HttpTask.Listener() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    // Cleared first so the listener may call update() again from inside the
                    // callback.
                    mTask = null;
                    if (task.m_result._succ) {
                        JSONObject data = task.m_result._data;
                        JSONObject pubObject = data.optJSONObject("pubact");
                        pBaseInfo = new PubAccountBaseInfo();
                        pBaseInfo.parseJSONObject(pubObject);
                        // optInt yields 0 for a missing or non-numeric field, so an incomplete
                        // reply reads as zero counts; liked counts as true only for the value 1,
                        // so 2 gives false.
                        commentCount = data.optInt("reviews");
                        likeCount = data.optInt("likes");
                        beLiked = data.optInt("liked") == 1;
                        LogEx.v("  likeCount:" + likeCount);
                        LogEx.v("  liked:" + beLiked);
                        if (listener != null) {
                            listener.onGetArticleFinished(true, null);
                        }

                    } else {
                        if (listener != null) {
                            // Unlike the success path, failure passes the result's error message
                            // on.
                            listener.onGetArticleFinished(false, task.m_result.errMsg());
                        }
                    }
                }
            });
            mTask.execute();
        }
    }
}
