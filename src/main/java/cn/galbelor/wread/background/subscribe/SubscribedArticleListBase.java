/*
 * Base for article feeds paged by creation time: _startT and _endT go into the query body as
 * start_t and end_t only when positive, replies become ArticleBaseInfo items, and hasMore needs a
 * non-empty list plus has_more equal to 1.
 */
package cn.galbelor.wread.background.subscribe;

import cn.cydevex.data.list.QueryList;
import cn.cydevex.netlib.HttpEngine;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.article.ArticleBaseInfo;
import cn.galbelor.wread.background.utils.ServerHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SubscribedArticleListBase extends QueryList<ArticleBaseInfo> {
    protected static final int kFlagHasMore = 1;

    protected int _hasMore;
    protected int _startT;
    protected int _endT;

    public int newCount() {
        return 0;
    }

    @Override
    protected void fillQueryBody(JSONObject obj) throws JSONException {
        if (_startT > 0)
            obj.put("start_t", _startT);
        if (_endT > 0)
            obj.put("end_t", _endT);
    }

    @Override
    protected ArticleBaseInfo parseItem(JSONObject obj) {
        return new ArticleBaseInfo(obj);
    }

    @Override
    public boolean hasMore() {
        // An empty list reports no more pages whatever the server flag says, so there is no end_t
        // to page from.
        return !_items.isEmpty() && kFlagHasMore == _hasMore;
    }

    @Override
    public void queryMore() {
        // Any start bound is dropped and end_t becomes the oldest creation time; for 300, 120 and
        // 200 it is 120. With an empty list it stays 0 and is not sent.
        _startT = 0;
        _endT = 0;
        for (ArticleBaseInfo info : _items) {
            if (_endT == 0 || _endT > info._createTimeSec) {
                _endT = info._createTimeSec;
            }
        }

        super.queryMore();
    }

    @Override
    protected HttpEngine getHttpEngine() {
        return AppInstances.getHttpEngine();
    }

    protected boolean hasItemWithArticleId(long articleId) {
        for (ArticleBaseInfo info : _items) {
            if (info._id == articleId)
                return true;
        }
        return false;
    }

    @Override
    protected void fillJSONObjectHeaderInfo(JSONObject obj) {
        ServerHelper.fillHeaderInfo(obj);
    }

    @Override
    public void clear() {
        super.clear();
        _hasMore = 0;
    }

    public void markAllRead() {
        ArrayList<Long> idList = new ArrayList<>();
        for (ArticleBaseInfo info : _items) {
            idList.add(info._id);
        }
        // Every loaded article id is passed in one call, including articles that were already
        // read.
        AppInstances.getReadStateManager().addReadIds(idList);
    }
}
