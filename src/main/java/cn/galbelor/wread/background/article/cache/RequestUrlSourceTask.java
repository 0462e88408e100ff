/*
 * Downloads the raw HTML of an article page with a GET request and hands it to one listener. The
 * request is marked as not JSON, and the body is read back from _respondStr. The listener is
 * cleared after the first result, so an instance is single-use.
 */
package cn.galbelor.wread.background.article.cache;

import cn.cydevex.netlib.GetTask;
import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.galbelor.wread.background.AppInstances;

/**
 * 由文章链接url获取网页源码
 */
public class RequestUrlSourceTask implements HttpTask.Listener {
    private String mUrl;
    private HttpTask mTask;
    private OnRequestUrlSourceFinishedListener mListener;

    /**
     * 网页源码获取结束回调
     */
    public interface OnRequestUrlSourceFinishedListener{
        /**
         * 由文章链接url获取网页源码 报错信息见errMsg
         * @param res 申请结果 true:成功
         * @param urlSource 源码
         * @param errMsg 错误信息
         */
        public void onRequestUrlSourceFinished(boolean res, String urlSource, String errMsg);
    }

    public RequestUrlSourceTask(String url, OnRequestUrlSourceFinishedListener listener){
        mUrl = url;
        mListener = listener;
    }

    public void execute(){
        HttpEngine engine = AppInstances.getHttpEngine();
        mTask = new GetTask(mUrl, engine, this);
        // Set before execute so it applies to this request.
        mTask.setRespondJson(false);
        mTask.execute();
    }

    public void cancel(){
        if(mTask != null){
            mTask.cancel();
        }
    }

    @Override
    public void onTaskFinish(HttpTask task) {
        if(task.m_result._succ){
            String urlSource = task.m_result._respondStr;
            // The error text is passed even on success; the HTML may be empty, which the caller
            // checks.
            mListener.onRequestUrlSourceFinished(true, urlSource, task.m_result.errMsg());
        }else{
            mListener.onRequestUrlSourceFinished(false, null, task.m_result.errMsg());
        }
        // Dropped so the finished task keeps no reference to the caller.
        mListener = null;
    }
}
