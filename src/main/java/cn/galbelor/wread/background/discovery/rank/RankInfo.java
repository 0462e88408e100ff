/*
 * Rank category parsed from JSON; it adds a type string, and intro returns the "brief" field.
 */
package cn.galbelor.wread.background.discovery.rank;

import org.json.JSONObject;

public class RankInfo extends RankInfoBase {

    public String type;

    public RankInfo(JSONObject object) {
        super(object);
        type = object.optString("type");
        mBrief = object.optString("brief");
    }

    private String mBrief;

    @Override
    public String intro() {
        return mBrief;
    }
}
