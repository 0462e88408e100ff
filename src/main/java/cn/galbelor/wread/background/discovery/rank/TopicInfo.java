/*
 * Topic entry parsed from JSON with its id and brief. Its intro is the formatted update time
 * followed by the suffix 更新.
 */
package cn.galbelor.wread.background.discovery.rank;

import cn.galbelor.wread.ui.utils.FormatUtils;

import org.json.JSONObject;

public class TopicInfo extends RankInfoBase {

    public long tid;
    public String brief;

    public TopicInfo(JSONObject object) {
        super(object);
        tid = object.optLong("tid");
        brief = object.optString("brief");
        // Scaled by 1000, so a "ut" of 1500000000 is stored as 1500000000000, which is the value
        // passed to the formatter.
        mUpdateTime = object.optLong("ut") * 1000;
    }

    @Override
    public String intro() {
        return FormatUtils.getDateTopicUpdate(mUpdateTime) + "更新";
    }

    private long mUpdateTime;
}
