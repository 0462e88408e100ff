/*
 * Keeps the article feed of one subscribe group, starting from the group's articles in the full
 * subscribed article list and refreshing from the server with the group id and its current account
 * ids. It listens to its group, so any change to the group's accounts makes the next refresh a
 * full one. Otherwise a refresh asks only for articles newer than the newest one held. Each server
 * result either replaces the list, puts new articles in front, or appends a "query more" page, and
 * then list listeners are notified.
 */
package cn.galbelor.wread.background.subscribe.group;

import cn.cydevex.data.list.BaseList;
import cn.cydevex.util.LogEx;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;
import cn.galbelor.wread.background.data.article.ArticleBaseInfo;
import cn.galbelor.wread.background.subscribe.SubscribedArticleListBase;
import cn.galbelor.wread.background.utils.ServerHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupArticleList extends SubscribedArticleListBase implements BaseList.OnListUpdateListener{

    private SubscribeGroup mGroup;

    /**
     * Starts true so the first refresh loads from scratch. A non-paging result sets it to false,
     * and any group change sets it back to true.
     */
    private boolean mNeedFullRefresh = true;

    public GroupArticleList(SubscribeGroup group){
        mGroup = group;
        // Registering makes onListUpdate run whenever the group's accounts change through parse,
        // add or local removal.
        mGroup.registerOnListUpdateListener(this);
        //load from SubscribedArticleList
        _items.addAll(AppInstances.getSubscribedArticleList().getArticlesByGroup(group));
    }

    protected String getQueryUrl(){
        return ServerHelper.urlWithSuffix("/subscribe/group_subscribe");
    }

    @Override
    public void onListUpdate() {
        mNeedFullRefresh = true;
    }

    @Override
    protected void fillQueryBody(JSONObject body)throws JSONException {
        super.fillQueryBody(body);
        body.put("gid", mGroup.getId());
        JSONArray pArray = new JSONArray();
        // The pids come from the group's local list, so accounts removed locally are already left
        // out even while their server removal is pending.
        for(int i = 0; i < mGroup.itemCount(); i++){
            PubAccountBaseInfo info = mGroup.itemAt(i);
            pArray.put(info._id);
        }
        body.put("pids", pArray);
    }

    @Override
    public void refresh(){
        _startT = 0;
        _endT = 0;

        // For an incremental refresh, _startT becomes the newest create time held; items created
        // at 100 and 250 give 250. A full refresh leaves it at 0, which handleQuerySuccResult
        // reads as "replace everything".
        if(!mNeedFullRefresh){
            for(ArticleBaseInfo info : _items){
                _startT = Math.max(_startT, info._createTimeSec);
            }
        }

        super.refresh();
    }

    protected void handleQuerySuccResult(JSONObject result){
        int hasMore = result.optInt("has_more");
        LogEx.i("isQueryMore: " + isQueryMore() + ", hasMore: " + hasMore);
        if(!isQueryMore()){
            // The held items are dropped when this was a full refresh, or when the server says
            // more remain than it returned. Otherwise the old items stay, _hasMore keeps its
            // previous value, and only the new page is merged in.
            if(0 == _startT || 1 == hasMore) {
                _items.clear();//完整刷新时清空旧数据
                _hasMore = hasMore;
            }
            mNeedFullRefresh = false;
        } else{
            //not clear items for query more request
            _hasMore = hasMore;
        }

        JSONArray arr = result.optJSONArray("list");
        if(null != arr && arr.length() > 0) {
            LogEx.i("list.length(): " + arr.length());
            ArticleBaseInfo item = null;
            ArrayList<ArticleBaseInfo> newItems = new ArrayList<>(arr.length());
            for(int i = 0; i < arr.length(); ++i){
                JSONObject json = arr.optJSONObject(i);
                if(null != json){
                    item = parseItem(json);
                    // Articles whose id is already in _items are skipped, so overlapping
                    // incremental results don't duplicate entries.
                    if(null != item && !hasItemWithArticleId(item._id)) {
                        newItems.add(item);
                    }
                }
            }

            // Paging results are older, so they go at the end; refresh results are newer, so they
            // go at the front in server order.
            if(isQueryMore()){
                _items.addAll(newItems);
            } else{
                _items.addAll(0, newItems);
            }
        }

        // Listeners are notified even when no items came back, since clearing alone may have
        // changed the list.
        notifyListUpdate();
    }
}
