/*
 * Holds the newest comments of one article in a local list. The list is seeded from the article
 * response and extended page by page with queryMore against the new_reviews endpoint. Paging uses
 * a time cursor: _theLastCommentTime is sent as t and replaced by the t the server returns.
 * insertItem, deleteComment and each successful page change the list, then call notifyListUpdate.
 */
package cn.galbelor.wread.background.comment;

import cn.cydevex.data.list.BaseList;
import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.Comment;
import cn.galbelor.wread.background.utils.ServerConfig;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewCommentList extends BaseList<Comment> {
    public static interface OnQueryFinishedListener{
        public void onQueryFinished(boolean succ, boolean more, String errMsg);
    }

    private long _articleID;
    /**
     * Backing store for itemCount and itemAt; inserted comments go to index 0, and fetched pages
     * are appended at the end.
     */
    private ArrayList<Comment> _list = new ArrayList<Comment>();
    /**
     * Non-null only while a page request is pending; queryMore ignores calls during that time.
     */
    private HttpTask _commentTask;
    /**
     * 0 means no cursor yet, so the query leaves out t.
     */
    private long _theLastCommentTime = 0;
    /**
     * Starts true so the first queryMore is allowed until a seed or a response says otherwise.
     */
    private boolean _more = true;
    private OnQueryFinishedListener _listener;

    public NewCommentList(long articleID){
        _articleID = articleID;
    }

    public void initListByArticleRequestResult(JSONArray list, int commentCount){
        for(int i=0; list!=null&&i<list.length();i++){
            JSONObject obj = list.optJSONObject(i);
            if(obj!=null){
                Comment item = new Comment(obj);
                if(item!=null){
                    _list.add(item);
                }
            }
        }
        // For example, commentCount 25 with 10 seeded comments gives true, and 10 of 10 gives
        // false.
        _more = commentCount>_list.size();
        if(_list.size()>0) {
            // The cursor is the last seeded comment's _publishTime divided by 1000, so
            // 1500000000123 becomes 1500000000.
            _theLastCommentTime = _list.get(_list.size() - 1)._publishTime/1000L;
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
     * Puts the comment at the top but changes neither the cursor nor _more.
     */
    public void insertItem(Comment comment){
        _list.add(0, comment);
        notifyListUpdate();
    }

    /**
     * The position must be a valid index, or ArrayList.remove throws IndexOutOfBoundsException.
     */
    public void deleteComment(int position){
        _list.remove(position);
        notifyListUpdate();
    }

    public boolean hasMore(){
        return _more;
    }

    /**
     * The listener is called without a null check, so it must not be null; calls made while a page
     * is pending get no callback.
     */
    public void queryMore(final OnQueryFinishedListener listener){
        if(_commentTask == null){
            JSONObject postData = new JSONObject();
            try {
                postData.put("aid",_articleID);
                if(_theLastCommentTime>0){
                    postData.put("t", _theLastCommentTime);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Here the header info is added after aid and t, unlike the other requests.
            ServerConfig.fillHeaderInfo(postData);
            HttpEngine engine = AppInstances.getHttpEngine();
            String url = ServerConfig.urlWithSuffix("/article/new_reviews");
            _commentTask = new PostTask(url,engine,postData,new HttpTask.Listener() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    _commentTask = null;
                    if(task.m_result._succ){
                        JSONObject data = task.m_result._data;
                        JSONArray list = data.optJSONArray("list");
                        // Appends the page after the existing items; if list is missing nothing is
                        // added, but more and t are still read.
                        for(int i=0; list!=null&&i<list.length();i++){
                            JSONObject obj = list.optJSONObject(i);
                            if(obj!=null){
                                Comment item = new Comment(obj);
                                if(item!=null){
                                    _list.add(item);
                                }
                            }
                        }

                        _more = data.optInt("more") == 1;
                        // A missing t resets the cursor to 0, so the next query leaves out t.
                        _theLastCommentTime = data.optLong("t",0);
                        // The listener runs before observers are told of the new items.
                        listener.onQueryFinished(true,_more,null);
                        notifyListUpdate();
                    } else {
                        // On failure the list, the cursor and _more stay unchanged, and the
                        // previous _more is reported.
                        listener.onQueryFinished(false,_more,task.m_result.errMsg());
                    }
                }
            });
            _commentTask.execute();
        }

    }

}
