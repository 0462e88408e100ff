/*
 * Sends up and cancel-up requests for a recommendation and mirrors each success into the shared
 * RecommendUpManager, whose listeners then refresh. One instance exists, and it allows one request
 * at a time. mTask holds the pending request, a call made while it is set is skipped without
 * invoking its listener, and the finish callback clears it before anything else. The topic id only
 * decides whether the request is marked as a topic recommendation.
 */
package cn.galbelor.wread.background.discovery.recommend;

import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.utils.ServerHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendUpTask {

    private HttpTask mTask;
    private RecommendUpManager mRecommendUpManager;

    private static RecommendUpTask sInstance;
    private RecommendUpTask(){
        // Captures the app-wide manager once, so both request types update the same state that
        // screens read.
        mRecommendUpManager = AppInstances.getRecommendUpManager();
    }

    public static RecommendUpTask getInstance() {
        if (null == sInstance) {
            sInstance = new RecommendUpTask();
        }
        return sInstance;
    }


    public void up(long topicId, final long id, final OnUpTaskListener l) {
        if (null == mTask) {
            String url = ServerHelper.urlWithSuffix("/pubaccountRecommend/upRecommend");
            HttpEngine engine = AppInstances.getHttpEngine();
            JSONObject jsonObject = new JSONObject();
            // Header fields go in first, then token and rid; a JSONException stops the remaining
            // puts, but the request is still sent.
            ServerHelper.fillHeaderInfo(jsonObject);
            try {
                jsonObject.put("token", AppInstances.getAccount().getToken());
                jsonObject.put("rid", id);
                if (topicId > 0) {
                    jsonObject.put("recomm_type", "topic");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mTask = new PostTask(url, engine, jsonObject, new HttpTask.Listener() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    // Cleared first, so a listener can start the next request from inside its
                    // callback.
                    mTask = null;
                    if (task.m_result._succ) {
                        boolean beUpped = mRecommendUpManager.getUpStateBy(id);
                        // Counting only when not already up keeps repeated successes from
                        // inflating the count; for example, state false with count 4 becomes true
                        // with 5, while true with 4 stays as is.
                        if (!beUpped) {
                            int upCount = mRecommendUpManager.getUpCountBy(id);
                            mRecommendUpManager.add(id, true, ++upCount);
                        }

                        if (null != l) l.onTaskFinished(true, null);
                    } else {
                        if (null != l) l.onTaskFinished(false, task.m_result.errMsg());
                    }
                }
            });
            mTask.execute();
        }
    }

    public void cancelUp(long topicId, final long id, final OnUpTaskListener l) {
        if (null == mTask) {
            String url = ServerHelper.urlWithSuffix("/pubaccountRecommend/cancelUpRecommend");
            HttpEngine engine = AppInstances.getHttpEngine();
            JSONObject jsonObject = new JSONObject();
            ServerHelper.fillHeaderInfo(jsonObject);
            try {
                jsonObject.put("token", AppInstances.getAccount().getToken());
                jsonObject.put("rid", id);
                if (topicId > 0) {
                    jsonObject.put("recomm_type", "topic");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mTask = new PostTask(url, engine, jsonObject, new HttpTask.Listener() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    mTask = null;
                    if (task.m_result._succ) {
                        // The count is lowered by one and floored at zero, so 3 becomes 2 and 0
                        // stays 0, and on success the state always becomes not up, even if it was
                        // not up before.
                        int upCount = mRecommendUpManager.getUpCountBy(id);
                        --upCount;
                        if (upCount < 0) {
                            mRecommendUpManager.add(id, false, 0);
                        } else {
                            mRecommendUpManager.add(id, false, upCount);
                        }

                        if (null != l) l.onTaskFinished(true, null);

                    } else {
                        // On failure the manager is left unchanged and the listener receives the
                        // server's error message.
                        if (null != l) l.onTaskFinished(false, task.m_result.errMsg());
                    }
                }
            });
            mTask.execute();
        }
    }

    public interface OnUpTaskListener {
        void onTaskFinished(boolean succ, String errMsg);
    }
}
