/*
 * Holds the newest comments of one article in its own ArrayList, which itemCount and itemAt read,
 * and pages them with a time cursor. It is seeded from an initial response; queryMore then posts
 * aid and the cursor t, and the reply supplies the next page, the more flag and the next cursor.
 * insertItem and deleteComment change the list locally and notify observers.
 */
package cn.galbelor.wread.background.article.comment;

import cn.cydevex.data.list.BaseList;
import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.Comment;
import cn.galbelor.wread.background.utils.ServerHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewCommentList extends BaseList<Comment> {

    public interface OnQueryFinishedListener{
        void onQueryFinished(boolean success, boolean more, String errMsg);
    }
    private OnQueryFinishedListener _listener;

    private ArrayList<Comment> _list = new ArrayList<Comment>();
    /**
     * Cursor in seconds; 0 means none, so the query omits t. Seeding uses the last comment's
     * _publishTime / 1000, e.g. 1,500,000,000,000 ms gives 1,500,000,000; after a query it becomes
     * the server's t, or 0 if absent.
     */
    private long _theLastCommentTime = 0;
    private long _articleID;
    /* 以下成员变量与查询相关 */
    private HttpTask _commentTask;
    private boolean _more = true;

    public NewCommentList(long articleID){
        _articleID = articleID;
    }

    public void initListByArticleRequestResult(JSONArray list,int commentCount){

        for (int i=0; list != null && i < list.length();i++){
            JSONObject obj = list.optJSONObject(i);
            if (obj != null){
                Comment item = new Comment(obj);
                if (item != null){
                    _list.add(item);
                }
            }
        }
        // Example: a count of 25 with 10 loaded gives true; 10 of 10 gives false.
        _more = (commentCount>_list.size());
        if(_list.size()>0){
            _theLastCommentTime = _list.get(_list.size()-1)._publishTime / 1000;
        }
    }
    @Override
    public int itemCount() {
        return _list.size();
    }

    @Override
    public Comment itemAt(int index) {
        return _list.get(index);
    }

    /**
     * New comments go to index 0, the top of the list.
     */
    public void insertItem(Comment comment){
        _list.add(0,comment);
        notifyListUpdate();
    }

    // 删除的时候传入position,不在List内部查找
    public void deleteComment(int position){
        // position must be a valid index; ArrayList.remove throws IndexOutOfBoundsException
        // otherwise.
        _list.remove(position);
        notifyListUpdate();
    }

    public boolean hasMore() {
        return _more;
    }
    /**
     * listener is called without a null check, so it must be non-null. A call made while a query
     * is pending is dropped, and its listener is never called.
     */
    public void queryMore(final OnQueryFinishedListener listener) {
        if (_commentTask == null){
            JSONObject postData = new JSONObject();
            try {
                postData.put("aid",_articleID);
                // The first page of a list seeded with no comments is requested without a cursor.
                if (_theLastCommentTime > 0){
                    postData.put("t",_theLastCommentTime);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ServerHelper.fillHeaderInfo(postData);

            HttpEngine engine = AppInstances.getHttpEngine();
            String url = ServerHelper.urlWithSuffix("/article/new_reviews");
            _commentTask = new PostTask(url,engine,postData, new HttpTask.Listener() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    // Cleared first so another queryMore can start. On failure the list is
                    // unchanged and the listener is told.
                    _commentTask = null;
                    if(task.m_result._succ){
                        JSONObject data = task.m_result._data;
                        JSONArray list = data.optJSONArray("list");
                        for (int i=0; list != null && i<list.length();i++){
                            JSONObject obj = list.optJSONObject(i);
                            if (obj != null){
                                Comment item = new Comment(obj);
                                if (item != null){
                                    _list.add(item);
                                }
                            }
                        }
                        // more of 1 means true; a missing key reads as 0, which stops further
                        // paging.
                        _more = (data.optInt("more") == 1) ? true : false;
                        _theLastCommentTime = data.optLong("t",0);
                        // The listener hears the result before observers get notifyListUpdate.
                        listener.onQueryFinished(true,_more,null);
                        notifyListUpdate();
                    } else {
                        listener.onQueryFinished(false,_more,task.m_result.errMsg());
                    }
                }
            });

            _commentTask.execute();
        }
    }
}
