/*
 * Holds the hot comments of one article as a QueryList. The list is seeded from the article
 * response, and later pages are fetched by the base class. The overrides supply the engine, URL,
 * header info and the article id in the query body, and they turn each JSON object into a Comment.
 */
package cn.galbelor.wread.background.comment;

import cn.cydevex.data.list.QueryList;
import cn.cydevex.netlib.HttpEngine;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.Comment;
import cn.galbelor.wread.background.utils.ServerConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotCommentList extends QueryList<Comment>{
    long _articleID;
    private boolean _initMore = false;
    public HotCommentList(long articleID){
        _articleID = articleID;
    }
    /**
     * Appends to the items already held rather than replacing them; array entries that are not
     * JSON objects are skipped, and a null list adds nothing but still sets the flag.
     */
    public void initListByArticleRequestResult(JSONArray list, int morehot){
        if(list!=null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject obj = list.optJSONObject(i);
                if (obj != null) {
                    Comment item = parseItem(obj);
                    if (item != null) {
                        _items.add(item);
                    }
                }
            }
        }
        // Only exactly 1 means more hot comments exist; 0 or any other value gives false.
        _initMore = morehot == 1;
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
        return ServerConfig.urlWithSuffix( "/article/hot_reviews");
    }
    protected void fillQueryBody(JSONObject object) throws JSONException {
        // The base class fills its own query fields first, then the article id is added as aid.
        super.fillQueryBody(object);
        object.put("aid", _articleID);
    }
    @Override
    protected void fillJSONObjectHeaderInfo(JSONObject object) {
        ServerConfig.fillHeaderInfo(object);
    }

    @Override
    protected Comment parseItem(JSONObject object) {
        return new Comment(object);
    }
}
