/*
 * Asks the server whether a public account may be recommended, posting the account id and topic
 * id, and passes the server's success flag and error message to the caller's listener.
 */
package cn.galbelor.wread.background.discovery.recommend;

import cn.cydevex.CommonListener;
import cn.cydevex.netlib.HttpTask;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;
import cn.galbelor.wread.background.utils.ServerHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PubAccountRecommendChecker {

    public static void check(long topicId, PubAccountBaseInfo pubAccount, final CommonListener listener) {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("tid", topicId);
            jsonBody.put("pid", pubAccount._id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A positive topic id selects the topic-specific check, while zero or a negative id uses
        // the general check, though tid is sent in both cases.
        String urlSuffix = (topicId > 0L
                ? "/pubaccountRecommend/recommend_topic_check"
                : "/pubaccountRecommend/checkPubaccountCanRecommend");
        ServerHelper.post(urlSuffix, jsonBody, new HttpTask.Listener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                listener.onFinish(task.m_result._succ, task.m_result.errMsg());
            }
        });
    }

}
