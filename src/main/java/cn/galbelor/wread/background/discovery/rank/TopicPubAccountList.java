/*
 * Pages recommended public accounts for one topic from the recommend endpoint. The topic id given
 * to the constructor is sent as "tid" with every request, and the inherited offset list drives the
 * paging through these hooks.
 */
package cn.galbelor.wread.background.discovery.rank;

import cn.cydevex.data.list.QueryOffsetList;
import cn.cydevex.netlib.HttpEngine;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.recommend.RecommendPubAccountInfo;
import cn.galbelor.wread.background.utils.ServerHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicPubAccountList extends QueryOffsetList<RecommendPubAccountInfo> {

    public TopicPubAccountList(long tid) {
        mTopicId = tid;
    }

    @Override
    protected HttpEngine getHttpEngine() {
        return AppInstances.getHttpEngine();
    }

    @Override
    protected String getQueryUrl() {
        return ServerHelper.urlWithSuffix("/pubaccountRecommend/recommend_topic_list");
    }

    @Override
    protected RecommendPubAccountInfo parseItem(JSONObject jsonObject) {
        // Relies on parseJSONObject returning the populated instance, so the parsed record is
        // returned in one expression.
        return new RecommendPubAccountInfo()
                .parseJSONObject(jsonObject);
    }

    @Override
    protected void fillJSONObjectHeaderInfo(JSONObject jsonObject) {
        ServerHelper.fillHeaderInfo(jsonObject);
    }

    @Override
    protected void fillQueryBody(JSONObject body) throws JSONException {
        super.fillQueryBody(body);
        // Unlike the rank list, a put failure here is not caught and propagates out of
        // fillQueryBody.
        body.put("tid", mTopicId);
    }

    private final long mTopicId;
}
