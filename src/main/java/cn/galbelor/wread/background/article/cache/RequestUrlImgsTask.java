/*
 * Asks the server, given an article id and its page URL, whether the article may be cached and, if
 * so, which images it holds. execute posts the token, aid and link plus header fields to
 * /cache/get_article_image_urls. The callback turns the response into ImgSrcLink entries and
 * reports once to the listener, then drops the listener reference. That makes an instance
 * single-use.
 */
package cn.galbelor.wread.background.article.cache;

import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.utils.ServerHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片缓存 由源url获取该页面的源码中的图片及指向该图片的链接url
 */
public class RequestUrlImgsTask {
    private long mArticleId;
    private OnRequestUrlImgsFinishedListener mListener;
    private ArrayList<ImgSrcLink> mData = new ArrayList<ImgSrcLink>();
    private String mArticleUrl;
    private HttpTask mTask;

    /**
     * 发布号文章图片url申请结束回调
     */
    public interface OnRequestUrlImgsFinishedListener{
        /**
         * 图片缓存 由源url获取该页面的源码中的图片及指向该图片的链接url
         * @param res 申请结果 true:成功
         * @param data 文章图片链接 (img, link)
         * @param canCache 文章是否可缓存 true:可以
         * @param errMsg 错误信息
         */
        public void onRequestUrlImgsFinished(boolean res, ArrayList<ImgSrcLink> data, boolean canCache, String errMsg);
    }

    public RequestUrlImgsTask(long articleId, String url, OnRequestUrlImgsFinishedListener listener){
        mListener = listener;
        mArticleId = articleId;
        mArticleUrl = url;
    }

    public void execute(){
        JSONObject postBody = new JSONObject();
        // Header fields are written first, so a later put of token, aid or link with the same key
        // would replace them.
        ServerHelper.fillHeaderInfo(postBody);
        try {
            String token = AppInstances.getAccount().getToken();
            postBody.put("token", token);
            postBody.put("aid", mArticleId);
            postBody.put("link", mArticleUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpEngine engine = AppInstances.getHttpEngine();
        String url = ServerHelper.urlWithSuffix("/cache/get_article_image_urls");
        mTask = new PostTask(url, engine, postBody, new HttpTask.Listener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                JSONObject data = task.m_result._data;
                // Success needs both the success flag and a non-null data object; otherwise the
                // server's error message is passed on.
                if(task.m_result._succ && data != null){
                    // Only cache == 1 counts as cacheable, so a missing key means not cacheable.
                    boolean canCache = data.optInt("cache") == 1;
                    if(canCache) {
                        JSONArray array = data.optJSONArray("list");
                        for(int i = 0; i < array.length(); ++i){
                            JSONObject item = array.optJSONObject(i);
                            ImgSrcLink tmp = new ImgSrcLink();
                            tmp.src = item.optString("src");
                            tmp.link = item.optString("link");
                            // Items are appended to mData, the same list instance handed to the
                            // listener.
                            mData.add(tmp);
                        }
                        mListener.onRequestUrlImgsFinished(true, mData, true, null);
                    }else{
                        // Not cacheable is still reported as a success, with a null list, so
                        // callers must accept null data.
                        mListener.onRequestUrlImgsFinished(true, null, false, null);
                    }
                }else{
                    mListener.onRequestUrlImgsFinished(false, null, false, task.m_result.errMsg());
                }
                // Cleared so the finished task holds no reference to the caller.
                mListener = null;
            }
        });
        mTask.execute();
    }

    public void cancel(){
        // Before execute there is no task, so cancel does nothing.
        if(mTask != null){
            mTask.cancel();
        }
    }
}
