/*
 * Sends four comment actions to the server: posting a comment on an article, replying to a
 * comment, deleting one and liking one. Each method builds a JSON POST body from the shared header
 * info, the current account token and the ids the action needs, then runs a PostTask against its
 * own endpoint. Each action has its own task field that doubles as an in-flight guard. While that
 * field is non-null, another call to the same action is dropped without sending anything and
 * without calling its listener. Results reach the caller through one small listener interface per
 * action, carrying the task's error message on failure.
 */
package cn.galbelor.wread.background.comment;

import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.Comment;
import cn.galbelor.wread.background.utils.ServerConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentTaskManager {
    /**
     * Each of these four fields holds the running task for one action and is null otherwise; the
     * matching method starts a request only when its field is null, and the task callback sets it
     * back to null.
     */
    PostTask _postTask ;
    PostTask _replyTask ;
    PostTask _deleteTask ;
    PostTask _likeTask ;

    /**
     * On success the comment is built from the response data and errMsg is null; on failure the
     * comment is null and errMsg comes from the task result.
     */
    public static interface OnPostFinishedListener{
        public void postFinished(boolean succ, String errMsg, Comment comment);
    }

    public static interface OnReplyFinishedListener{
        public void replyFinished(boolean succ, String errMsg, Comment comment);
    }

    /**
     * The position is passed back unchanged from deleteComment, so the caller knows which row the
     * result refers to.
     */
    public static interface  OnDeleteFinishedListener {
        public void deleteFinished(boolean succ, int position, String errMsg);
    }

    public static interface OnLikeCommentListener{
        public void likeFinished(boolean succ, String errMsg);
    }

    public void postComment(long articleID, String content, final OnPostFinishedListener pListener){
        // A second call while a post is still pending returns at once, and pListener is never
        // called for it.
        if(_postTask == null){
            JSONObject postData = new JSONObject();
            // Header fields are added first, then token, aid and review; if a put throws
            // JSONException it is only printed, and the request is still sent with whatever fields
            // were already set.
            ServerConfig.fillHeaderInfo(postData);
            try {
                String token = AppInstances.getAccount().getToken();
                postData.put("token", token);
                postData.put("aid", articleID);
                postData.put("review", content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HttpEngine engine = AppInstances.getHttpEngine();
            String url = ServerConfig.urlWithSuffix("/article/post_review");
            _postTask = new PostTask(url,engine,postData,new HttpTask.Listener() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    // The field is cleared before the listener runs, so the listener itself may
                    // start another post.
                    _postTask = null;
                    if(task.m_result._succ){
                        // The new comment is parsed from the response's data object.
                        Comment comment = new Comment(task.m_result._data);
                        // A null listener just drops the result; the task slot has already been
                        // freed either way.
                        if(pListener!=null){
                            pListener.postFinished(true, null, comment);
                        }
                    }else{
                        if(pListener!=null) {
                            pListener.postFinished(false, task.m_result.errMsg(), null);
                        }
                    }
                }
            });
            _postTask.execute();
        }
    }

    public void replyComment(long articleID, long commentID, String content, final OnReplyFinishedListener rListener){

        if(_replyTask == null){
            JSONObject postData = new JSONObject();
            ServerConfig.fillHeaderInfo(postData);
            try {
                String token = AppInstances.getAccount().getToken();
                postData.put("token", token);
                postData.put("aid", articleID);
                // rid carries the id of the comment being replied to, next to the article id in
                // aid.
                postData.put("rid", commentID);
                postData.put("review", content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HttpEngine engine = AppInstances.getHttpEngine();
            String url = ServerConfig.urlWithSuffix("/article/reply_review");
            _replyTask = new PostTask(url,engine,postData,new HttpTask.Listener() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    _replyTask = null;
                    if(task.m_result._succ){
                        Comment comment = new Comment(task.m_result._data);
                        if(rListener!=null){
                            rListener.replyFinished(true, null, comment);
                        }
                    }else{
                        if(rListener!=null) {
                            rListener.replyFinished(false, task.m_result.errMsg(), null);
                        }
                    }
                }
            });
            _replyTask.execute();
        }
    }


    /**
     * The position is never sent to the server; it is only echoed back to dListener in both
     * outcomes.
     */
    public void deleteComment(long commentID, final int position, final OnDeleteFinishedListener dListener){
        if(_deleteTask == null){
            JSONObject postData = new JSONObject();
            ServerConfig.fillHeaderInfo(postData);
            try {
                String token = AppInstances.getAccount().getToken();
                postData.put("token", token);
                // A delete names the comment only by rid; no article id is sent.
                postData.put("rid", commentID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HttpEngine engine = AppInstances.getHttpEngine();
            String url = ServerConfig.urlWithSuffix("/article/del_review");
            _deleteTask = new PostTask(url,engine,postData,new HttpTask.Listener() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    _deleteTask = null;
                    if(task.m_result._succ){
                        if(dListener!=null){
                            dListener.deleteFinished(true, position, null);
                        }
                    }else{
                        if(dListener!=null) {
                            dListener.deleteFinished(false, position, task.m_result.errMsg());
                        }
                    }
                }
            });
            _deleteTask.execute();
        }

    }

    /**
     * The body is the same token plus rid as for a delete, only the endpoint differs; success
     * carries no data back.
     */
    public void likeComment(long commentID, final OnLikeCommentListener lListener){
        if(_likeTask == null){
            JSONObject postData = new JSONObject();
            ServerConfig.fillHeaderInfo(postData);
            try {
                String token = AppInstances.getAccount().getToken();
                postData.put("token", token);
                postData.put("rid", commentID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HttpEngine engine = AppInstances.getHttpEngine();
            String url = ServerConfig.urlWithSuffix("/article/like_review");
            _likeTask = new PostTask(url,engine,postData,new HttpTask.Listener() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    _likeTask = null;
                    if(task.m_result._succ){
                        if(lListener!=null){
                            lListener.likeFinished(true, null);
                        }
                    }else{
                        if(lListener!=null) {
                            lListener.likeFinished(false, task.m_result.errMsg());
                        }
                    }
                }
            });
            _likeTask.execute();
        }

    }



}
