/*
 * One page of recommended public accounts read from server JSON: the server's day timestamp, a
 * flag for whether more pages exist, and the entries themselves.
 */
package cn.galbelor.wread.background.data.recommend;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendInfo {

    public long time; // 返回结果中的时间（时间戳，服务器时间，毫秒）
    public boolean more; // 是否还有更多精选

    public ArrayList<RecommendPubAccountInfo> pubAccountInfos = new ArrayList<>();

    public void parseJSONObject(JSONObject jsonObject) {
        // day_t arrives in seconds and is stored in milliseconds, e.g. 1600000000 becomes
        // 1600000000000.
        time = jsonObject.optLong("day_t") * 1000;
        more = jsonObject.optInt("more") == 1;

        JSONArray array = jsonObject.optJSONArray("list");
        // Entries are appended, not replaced. An element that is not an object is skipped after
        // its stack trace is printed, and the rest of the array still loads.
        for (int i = 0; array != null && i < array.length(); i++) {
            try {
                JSONObject object = array.getJSONObject(i);
                RecommendPubAccountInfo info = new RecommendPubAccountInfo();
                info.parseJSONObject(object);
                pubAccountInfos.add(info);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
