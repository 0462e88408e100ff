/*
 * Pages through article items for one id through the QueryList base class, which calls these hooks
 * to build each request and to turn each JSON item into an ArticleBaseInfo. The member flag picks
 * both the endpoint and the key: true posts to /user/favors with the id as mid, false posts to
 * /pubaccount/articles with it as pid.
 */
package cn.galbelor.wread.background.discovery;

import cn.cydevex.data.list.QueryList;
import cn.cydevex.netlib.HttpEngine;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.article.ArticleBaseInfo;
import cn.galbelor.wread.background.utils.ServerHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class OfficialAccountArticleList extends QueryList<ArticleBaseInfo> {

    private long _officalAccountID;
    private boolean _member;

    public OfficialAccountArticleList(long officalAccountID, boolean member) {
        _officalAccountID = officalAccountID;
        _member = member;
    }

    @Override
    protected HttpEngine getHttpEngine() {
        return AppInstances.getHttpEngine();
    }

    @Override
    protected String getQueryUrl() {
        return _member ? ServerHelper.urlWithSuffix("/user/favors") : ServerHelper.urlWithSuffix("/pubaccount/articles");
    }

    @Override
    protected void fillQueryBody(JSONObject object) throws JSONException {
        // The base paging fields go in first, then the token read from the current account at each
        // query.
        super.fillQueryBody(object);
        object.put("token", AppInstances.getAccount().getToken());

        if (_member)
            object.put("mid", _officalAccountID);
        else
            object.put("pid", _officalAccountID);
    }

    @Override
    protected void fillJSONObjectHeaderInfo(JSONObject object) {
        ServerHelper.fillHeaderInfo(object);
    }

    @Override
    protected ArticleBaseInfo parseItem(JSONObject object) {
        return new ArticleBaseInfo(object);
    }
}
