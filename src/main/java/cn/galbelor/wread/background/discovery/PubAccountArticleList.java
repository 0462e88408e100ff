/*
 * Article list for one id, which is either a public account's articles or a member's favorites
 * depending on _member. The flag picks both the URL and whether the id is sent as pid or mid. Each
 * successful result also updates the server's ischeck flag, which serverIsCheck reports.
 */
package cn.galbelor.wread.background.discovery;

import cn.cydevex.data.list.QueryList;
import cn.cydevex.netlib.HttpEngine;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.article.ArticleBaseInfo;
import cn.galbelor.wread.background.utils.ServerHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PubAccountArticleList extends QueryList<ArticleBaseInfo> {
    private long _officalAccountID;
    private boolean _member;// true: _officalAccountID 为用户Id，false: 为公众号Id


    public PubAccountArticleList(long officalAccountID, boolean member) {
        _officalAccountID = officalAccountID;
        _member = member;
    }

    /**
     * False until the first successful query; after that it follows the latest result.
     */
    private boolean mServerIsCheck;
    public boolean serverIsCheck() {
        return mServerIsCheck;
    }

    @Override
    protected HttpEngine getHttpEngine() {
        return AppInstances.getHttpEngine();
    }


    @Override
    protected String getQueryUrl() {
        // The same id field serves both endpoints, and _member decides which one it refers to.
        if( _member ) {
            return ServerHelper.urlWithSuffix("/user/favors");
        } else {
            return ServerHelper.urlWithSuffix("/pubaccount/articles");
        }
    }

    @Override
    protected void fillQueryBody(JSONObject params) throws JSONException {
        super.fillQueryBody(params);
        params.put("token", AppInstances.getAccount().getToken());


        if( _member ) {
            params.put("mid", _officalAccountID);
        } else {
            params.put("pid", _officalAccountID);
        }
    }

    @Override
    protected void fillJSONObjectHeaderInfo(JSONObject body){
        ServerHelper.fillHeaderInfo(body);
    }
    @Override
    protected ArticleBaseInfo parseItem(JSONObject jsonObject) {
        return new ArticleBaseInfo(jsonObject);
    }


    @Override
    protected void handleQuerySuccResult(JSONObject result) {
        super.handleQuerySuccResult(result);

        // Only the exact value 1 gives true; 0, a missing key or any other value gives false.
        mServerIsCheck = 1 == result.optInt("ischeck");
    }

}
