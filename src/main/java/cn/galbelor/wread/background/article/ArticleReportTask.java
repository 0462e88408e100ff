/*
 * Reports to the server that an article was shared to the target given in `to`, through one lazily
 * created shared instance. The body carries the account token, the article id and the target, plus
 * the header fields that ServerHelper.fillHeaderInfo adds. A failure is only logged, and the
 * caller gets no result. Only one report is sent at a time: calls made while mTask is set are
 * dropped.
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

/**
 * 文章转发统计任务
 */
public class ArticleReportTask {
    /**
     * Created on the first getInstance call and never reset in this class.
     */
    private static ArticleReportTask repostTask;
    private HttpTask mTask;

    private ArticleReportTask(){

    }

    public static ArticleReportTask getInstance(){
        if(repostTask == null){
            repostTask = new ArticleReportTask();
        }
        return repostTask;
    }

    public void report(long aid, String to){
        // A report requested while the previous one is in flight is discarded.
        if(mTask == null){
            JSONObject postBody = new JSONObject();
            try {
                postBody.put("token", AppInstances.getAccount().getToken());
                postBody.put("aid", aid);
                postBody.put("to", to);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Header fields are added into the same body after the token, aid and to keys.
            ServerHelper.fillHeaderInfo(postBody);

            HttpEngine engine = AppInstances.getHttpEngine();
            String url = ServerHelper.urlWithSuffix("/article/report_share");
            mTask = new PostTask(url, engine, postBody, new HttpTask.Listener() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    // Cleared so the next report can be sent, whatever the outcome.
                    mTask = null;
                    if(!task.m_result._succ){
                        LogEx.e(task.m_result.errMsg());
                    }
                }
            });

            mTask.execute();
        }
    }
}
