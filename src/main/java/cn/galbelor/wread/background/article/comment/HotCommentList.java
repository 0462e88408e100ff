/*
 * A paged list of an article's hot comments built on QueryList. The first page is seeded from an
 * already fetched JSON array. Later pages come from the base class's query, which uses the URL,
 * body and item parser supplied here.
 */
package cn.galbelor.wread.background.article.comment;

import cn.cydevex.data.list.QueryList;
import cn.cydevex.netlib.HttpEngine;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.Comment;
import cn.galbelor.wread.background.utils.ServerHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotCommentList extends QueryList<Comment> {

    private boolean _initMore = false;
    long _articleID;

    public HotCommentList(long articleID){
        _articleID = articleID;
    }

    /**
     * Appends parsed comments to _items and skips null entries. A null list only records morehot,
     * which is kept in _initMore apart from the base class's own more state.
     */
    public void initListByArticleRequestResult(JSONArray list,boolean morehot){
        if (list != null){
            for (int i=0; i<list.length();i++){
                JSONObject obj = list.optJSONObject(i);
                if (obj != null){
                    Comment item = parseItem(obj);
                    if (item != null){
                        _items.add(item);
                    }
                }
            }
        }
        _initMore = morehot;
    }
    public boolean getInitMore(){
        return _initMore;
    }

    @Override
    protected HttpEngine getHttpEngine() {
        return AppInstances.getHttpEngine();
    }

    @Override
    protected String getQueryUrl() {
        return ServerHelper.urlWithSuffix(ServerHelper.kHotComment);
    }

    @Override
    protected void fillQueryBody(JSONObject object) throws JSONException {
        // The base fields go in first, then aid, so every query is scoped to this article.
        super.fillQueryBody(object);
        object.put("aid", _articleID);
    }

    @Override
    protected void fillJSONObjectHeaderInfo(JSONObject object) {
        ServerHelper.fillHeaderInfo(object);
    }

    @Override
    protected Comment parseItem(JSONObject object) {
        return new Comment(object);
    }
}
