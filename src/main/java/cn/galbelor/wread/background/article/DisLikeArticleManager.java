/*
 * Handles a dislike by removing the article from the shared recommend list at once, then POSTing
 * its id with the header fields and account token. The post has no listener, so its outcome is
 * ignored and the local removal stays even if it fails.
 */
package cn.galbelor.wread.background.article;

import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.utils.ServerHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisLikeArticleManager {
    private RecommendArticleList _recommedList;

    public DisLikeArticleManager(){
        _recommedList = AppInstances.getRecommendArticleList();
    }

    public void disLikeArticleBy(long articleId){
        deleteArticleInCache(articleId);
        submitToServer(articleId);
    }

    //将当前推荐列表中的文章删除
    private void deleteArticleInCache(long articleId){
        _recommedList.removeItemBy(articleId);
    }

    //提交到服务器
    private void submitToServer(long articleId){
        JSONObject postData = new JSONObject();
        ServerHelper.fillHeaderInfo(postData);
        // A JSONException is only printed, and the post still goes out with the fields put so far.
        try {
            String token = AppInstances.getAccount().getToken();
            postData.put("token",token);
            JSONArray array = new JSONArray();
            // The id is sent as a one-element array.
            array.put(articleId);
            postData.put("array",array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpEngine httpEngine = AppInstances.getHttpEngine();
        String url = ServerHelper.urlWithSuffix("/index/diskie");

        HttpTask dislikeTask = new PostTask(url,httpEngine,postData,null);
        dislikeTask.execute();
    }
}
