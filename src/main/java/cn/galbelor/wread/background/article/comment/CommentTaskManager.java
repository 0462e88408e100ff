/*
 * Sends four comment actions to the server — post, reply, delete and like — each as a POST
 * carrying the account token. Each action has its own task field. While that field is non-null,
 * further calls of the same action return without sending and without calling their listener.
 * Different actions can run at the same time. Each callback clears its field before reporting, and
 * every listener may be null.
 */
package cn.galbelor.wread.background.article.comment;

import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.Comment;
import cn.galbelor.wread.background.utils.ServerHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentTaskManager {

    /**
     * Package-private; each holds the in-flight request of one action, or null when idle.
     */
    PostTask _postTask;
    PostTask _replyTask;
    PostTask _deleteTask;
    PostTask _likeTask;


    public interface OnPostFinishedListener{
        void postFinished(boolean success,String errMsg, Comment comment);
    }

    /**
     * Sends token, aid and review; on success the returned data is parsed into the new Comment
     * given to pListener.
     */
    public void postComment(long articleID,String content, final OnPostFinishedListener pListener){
        if (_postTask == null){
            JSONObject postData = new JSONObject();
            // Header fields go in first; JSONObject.put replaces existing keys, so token, aid and
            // review win on any name clash.
            ServerHelper.fillHeaderInfo(postData);

            try {
                String token = AppInstances.getAccount().getToken();
                postData.put("token",token);
                postData.put("aid", articleID);
                postData.put("review", content);
            } catch (JSONException e) {
                // Only printed; the request still goes out with whatever fields were put before
                // the failure.
                e.printStackTrace();
            }
            HttpEngine engine = AppInstances.getHttpEngine();
            String url = ServerHelper.urlWithSuffix("/article/post_review");
            _postTask = new PostTask(url,engine,postData, new HttpTask.Listener() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    // Cleared first so a listener that posts again is not dropped.
                    _postTask = null;
                    if (task.m_result._succ){
                        Comment comment = new Comment(task.m_result._data);
                        if (pListener != null){
                            pListener.postFinished(true,null,comment);
                        }
                    }else {
                        if (pListener != null){
                            pListener.postFinished(false,task.m_result.errMsg(), null);
                        }
                    }
                }
            });
            _postTask.execute();
        }
    }


    

    public interface OnReplyFinishedListener{
        void replyFinished(boolean success,String errMsg, Comment comment);
    }

    /**
     * commentID is sent as rid, the comment being answered; the server's reply data becomes the
     * Comment passed to rListener.
     */
    public void replyComment(long articleID, long commentID, String content,final OnReplyFinishedListener rListener){

        if (_replyTask == null){
            JSONObject postData = new JSONObject();
            ServerHelper.fillHeaderInfo(postData);

            try {
                String token = AppInstances.getAccount().getToken();
                postData.put("token",token);
                postData.put("aid", articleID);
                postData.put("rid",commentID);
                postData.put("review", content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HttpEngine engine = AppInstances.getHttpEngine();
            String url = ServerHelper.urlWithSuffix("/article/reply_review");

            _replyTask = new PostTask(url,engine,postData, new HttpTask.Listener() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    _replyTask = null;
                    if (task.m_result._succ){
                        Comment comment = new Comment(task.m_result._data);
                        if (rListener != null){
                            rListener.replyFinished(true,null,comment);
                        }
                    }else {
                        if (rListener != null){
                            rListener.replyFinished(false,task.m_result.errMsg(),null);
                        }
                    }
                }
            });
            _replyTask.execute();
        }

    }
       
    public interface OnDeleteFinishedListener{
        void deleteFinished(boolean success,int position,String errMsg);
    }
    
    /**
     * Only token and rid reach the server; position is just echoed back to dListener so the caller
     * knows which row to remove, on success and failure alike.
     */
    public void deleteComment(long commentID,final int position,final OnDeleteFinishedListener dListener){
        if(_deleteTask == null){
            JSONObject postData = new JSONObject();
            ServerHelper.fillHeaderInfo(postData);

            try {
                String token = AppInstances.getAccount().getToken();
                postData.put("token",token);
                postData.put("rid",commentID);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            HttpEngine engine = AppInstances.getHttpEngine();
            String url = ServerHelper.urlWithSuffix("/article/del_review");

            _deleteTask = new PostTask(url,engine,postData, new HttpTask.Listener() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    // Cleared before reporting so the listener may start another delete.
                    _deleteTask = null;
                    if (task.m_result._succ){
                        if (dListener != null){
                            dListener.deleteFinished(true,position,null);
                        }
                    }else{
                        if (dListener != null){
                            dListener.deleteFinished(false,position,task.m_result.errMsg());
                        }
                    }
                }
            });
            _deleteTask.execute();
        }
    }


    public interface OnLikeCommentListener{
        void likeFinished(boolean success,String errMsg);
    }
    /**
     * Sends only token and rid; the result carries no data, only success or the error text.
     */
    public void likeComment(long commentID, final OnLikeCommentListener lListener){
        if (_likeTask == null){
            JSONObject postData = new JSONObject();
            ServerHelper.fillHeaderInfo(postData);

            try {
                String token = AppInstances.getAccount().getToken();
                postData.put("token",token);
                postData.put("rid", commentID);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            HttpEngine engine = AppInstances.getHttpEngine();
            String url = ServerHelper.urlWithSuffix("/article/like_review");
            _likeTask = new PostTask(url,engine,postData, new HttpTask.Listener() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    // Cleared before reporting so another like can be sent from the listener.
                    _likeTask = null;
                    if (task.m_result._succ){
                        if (lListener !=null){
                            lListener.likeFinished(true,null);
                        }
                    }else {
                        if (lListener != null){
                            lListener.likeFinished(false,task.m_result.errMsg());
                        }
                    }
                }
            });
            _likeTask.execute();
        }
    }
    
}
