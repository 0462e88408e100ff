/*
 * Public-account record in a rank list. It adds the rank_inc integer to the base fields and writes
 * it back when serialized, so a parse-then-serialize round trip keeps the value.
 */
package cn.galbelor.wread.background.discovery.rank;

import cn.galbelor.wread.background.data.PubAccountBaseInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class RankPubAccountInfo extends PubAccountBaseInfo {

    @Override
    public void parseJSONObject(JSONObject object) {
        super.parseJSONObject(object);
        // A missing key reads as 0.
        rankInc = object.optInt("rank_inc");
    }

    @Override
    public JSONObject serializeTo() throws JSONException {
        JSONObject ret = super.serializeTo();
        ret.put("rank_inc", rankInc);
        return ret;
    }

    public int rankInc;
}
