/*
 * Fetches the pages of public accounts recommended on one day, and the inherited offset-list
 * paging parses each returned object into a RecommendPubAccountInfo.
 */
package cn.galbelor.wread.background.discovery.recommend;

import cn.cydevex.data.list.QueryOffsetList;
import cn.cydevex.netlib.HttpEngine;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.recommend.RecommendPubAccountInfo;
import cn.galbelor.wread.background.utils.ServerHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendDayPubAccountList extends QueryOffsetList<RecommendPubAccountInfo> {

    private int mDayTime = 0;

    public RecommendDayPubAccountList(long dayTimeMills) {
        // The value is sent in seconds, so milliseconds are divided by 1000 and narrowed to int;
        // for example 86,400,000 ms becomes 86,400.
        mDayTime = (int) (dayTimeMills / 1000L);
    }

    @Override
    protected HttpEngine getHttpEngine() {
        return AppInstances.getHttpEngine();
    }

    @Override
    protected String getQueryUrl() {
        return ServerHelper.urlWithSuffix("/pubaccountRecommend/dayRecommends");
    }

    @Override
    protected RecommendPubAccountInfo parseItem(JSONObject jsonObject) {
        RecommendPubAccountInfo pubAccountInfo = new RecommendPubAccountInfo();
        pubAccountInfo.parseJSONObject(jsonObject);
        return pubAccountInfo;
    }

    @Override
    protected void fillJSONObjectHeaderInfo(JSONObject jsonObject) {
        ServerHelper.fillHeaderInfo(jsonObject);
    }

    @Override
    protected void fillQueryBody(JSONObject queryBody) throws JSONException {
        super.fillQueryBody(queryBody);
        // A zero value, coming from a zero argument or anything under 1000 ms, leaves day_t out of
        // the body, and the inner catch swallows a put failure so the query still proceeds.
        if (mDayTime != 0) {
            try {
                queryBody.put("day_t", mDayTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
