/*
 * Sends like and cancel-like requests for an article through one shared instance and reports each
 * outcome to a single registered listener. Both calls build a POST body with the account token and
 * article id, add header info, and run it on the app's HTTP engine. The two calls share one
 * pending-task field, so while any request is pending a further like or cancel is dropped without
 * a callback.
 */
package cn.galbelor.wread.background.article;

import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.cydevex.util.LogEx;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.utils.ServerHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleLikeTask {

    /**
     * Created lazily on the first getInstance call and never reset, so the listener and any
     * pending task outlive a single screen.
     */
    private static ArticleLikeTask sInstance;
    /**
     * Only one listener is kept: registering another replaces it, and callbacks are skipped while
     * it is null.
     */
    private OnLikeArticleTaskListener mListener;
    /**
     * Non-null exactly while a request is pending; it is cleared in the finish callback before the
     * listener runs, so the listener may start a new request.
     */
    private HttpTask mTask;

    private ArticleLikeTask() {}

    public static ArticleLikeTask getInstance() {
        if (sInstance == null) {
            sInstance = new ArticleLikeTask();
        }
        return sInstance;
    }

    public void registerOnLikeArticleTaskListener(OnLikeArticleTaskListener l) {
        mListener = l;
    }

    public void unregisterOnLikeArticleTaskListener() {
        mListener = null;
    }

    public void like(long aid) {
        if (mTask == null) {
            JSONObject postData = new JSONObject();
            // A JSON error is only logged, and the request is still sent with whatever fields were
            // already put.
            try {
                postData.put("token", AppInstances.getAccount().getToken());
                postData.put("aid", aid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ServerHelper.fillHeaderInfo(postData);
            HttpEngine engine = AppInstances.getHttpEngine();
            String url = ServerHelper.urlWithSuffix("/article/like");
            mTask = new PostTask(url, engine, postData, new HttpTask.Listener() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    mTask = null;
                    if (task.m_result._succ) {
                        LogEx.v("赞成功");
                        if (mListener != null) {
                            // Arguments are (success, isLike = true, no message); errorMsg is null
                            // here and on failure too.
                            mListener.onLikeArticleFinished(true, true, null);
                        }
                    } else {
                        if (mListener != null) {
                            mListener.onLikeArticleFinished(false, true, null);
                        }
                    }
                }
            });
            mTask.execute();
        }
    }

    public void cancelLike(long aid) {
        if (mTask == null) {
            JSONObject postData = new JSONObject();
            try {
                postData.put("token", AppInstances.getAccount().getToken());
                postData.put("aid", aid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ServerHelper.fillHeaderInfo(postData);
            HttpEngine engine = AppInstances.getHttpEngine();
            String url = ServerHelper.urlWithSuffix("/article/cancel_like");
            mTask = new PostTask(url, engine, postData, new HttpTask.Listener() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    mTask = null;
                    if (task.m_result._succ) {
                        LogEx.v("取消赞成功!");
                        if (mListener != null) {
                            mListener.onLikeArticleFinished(true, false, null);
                        }
                    } else {
                        if (mListener != null) {
                            mListener.onLikeArticleFinished(false, false, null);
                        }
                    }
                }
            });
            mTask.execute();
        }
    }

    public interface OnLikeArticleTaskListener {
        public void onLikeArticleFinished(boolean isSucc, boolean isLike, String errorMsg);
    }
}
