/*
 * Pages the public accounts of one rank type through the inherited offset list. The base class
 * builds each request from these hooks and turns every returned object into a rank record carrying
 * its rank_inc value.
 */
package cn.galbelor.wread.background.discovery.rank;

import cn.cydevex.data.list.QueryOffsetList;
import cn.cydevex.netlib.HttpEngine;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.utils.ServerHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class RankPubAccountList extends QueryOffsetList<RankPubAccountInfo> {

    public RankPubAccountList(String type) {
        mType = type;
    }

    @Override
    protected HttpEngine getHttpEngine() {
        return AppInstances.getHttpEngine();
    }

    @Override
    protected String getQueryUrl() {
        return ServerHelper.urlWithSuffix("/pubaccount/ranklist");
    }

    @Override
    protected RankPubAccountInfo parseItem(JSONObject jsonObject) {
        RankPubAccountInfo info = new RankPubAccountInfo();
        info.parseJSONObject(jsonObject);
        return info;
    }

    @Override
    protected void fillJSONObjectHeaderInfo(JSONObject jsonObject) {
        ServerHelper.fillHeaderInfo(jsonObject);
    }

    @Override
    protected void fillQueryBody(JSONObject body) throws JSONException {
        super.fillQueryBody(body);
        // The rank type string from the constructor is sent with every page request. If put
        // throws, the stack trace is printed and the request is still sent, without the type.
        try {
            body.put("type", mType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private final String mType;
}
