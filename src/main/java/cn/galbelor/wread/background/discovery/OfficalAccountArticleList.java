/*
 * A query list of article summaries for one account id. The member flag picks both the endpoint
 * and the body key for the id.
 */
package cn.galbelor.wread.background.discovery;

import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.QueryList;
import cn.galbelor.wread.background.data.article.ArticleBaseInfo;
import cn.galbelor.wread.background.utils.ServerConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class OfficalAccountArticleList extends QueryList<ArticleBaseInfo>{

    private long _officalAccountID;
    private boolean _member;

    public OfficalAccountArticleList(long officalAccountID,boolean member){
        _officalAccountID = officalAccountID;
        _member = member;
    }

    @Override
    protected String getQueryUrl() {
        // With member true the list comes from "/user/favors", otherwise from
        // "/pubaccount/articles".
        return _member?ServerConfig.urlWithSuffix("/user/favors"):ServerConfig.urlWithSuffix("/pubaccount/articles");
    }

    @Override
    protected void fillQueryBody(JSONObject queryBody) throws JSONException {
        // The parent's fields go in first, then the token. The id goes under "mid" for members and
        // "pid" otherwise, so only one of the two keys is sent.
        super.fillQueryBody(queryBody);
        queryBody.put("token", AppInstances.getAccount().getToken());
        if (_member){
            queryBody.put("mid",_officalAccountID);
        }
        else{
            queryBody.put("pid",_officalAccountID);
        }
    }

    @Override
    protected ArticleBaseInfo parseItem(JSONObject dataJson) {
        return new ArticleBaseInfo(dataJson);
    }

}
