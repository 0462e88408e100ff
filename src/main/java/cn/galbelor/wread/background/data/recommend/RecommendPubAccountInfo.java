/*
 * A single recommendation: the recommended account, who recommended it, the reason text and the
 * like state. Parsing also registers the like state with the app's recommend-up manager.
 * serializeTo writes the same keys back, with times converted back to seconds and booleans back to
 * 1 or 0.
 */
package cn.galbelor.wread.background.data.recommend;

import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendPubAccountInfo implements Serializable {
    public long id; // 推荐 id，用于点赞，如：0
    public long mCreateTime; // 到服务器上架的时间（毫秒）
    // 公众号基本信息
    public PubAccountBaseInfo  pubInfo;

    public long mId; // 后台推荐人 id，如：8
    public String mName; // 后台推荐人 nickname
    public long mRecommenderAvatarId; // 推荐人头像 avatar id

    public String rText; // 推荐理由
    public int ups; // 点赞数，如：2
    public boolean beUpped; // 当前用户是否已点赞，如：1

    public RecommendPubAccountInfo parseJSONObject(JSONObject jsonObject) {
        id = jsonObject.optLong("id");
        // ct is in server seconds and is stored in milliseconds, e.g. 1600000000 becomes
        // 1600000000000.
        mCreateTime = jsonObject.optLong("ct") * 1000;

        pubInfo = new PubAccountBaseInfo();
        // A fresh PubAccountBaseInfo is built on every parse from the nested "pubact" object.
        pubInfo.parseJSONObject(jsonObject.optJSONObject("pubact"));

        mId = jsonObject.optLong("mid");
        mName = jsonObject.optString("mname");
        mRecommenderAvatarId = jsonObject.optLong("mavatar");

        rText = jsonObject.optString("text");
        ups = jsonObject.optInt("ups");
        // Only the exact value 1 counts as liked; 0, a missing key or any other number gives
        // false.
        beUpped = jsonObject.optInt("upped") == 1;

        // Runs on every parse, including a parse of previously saved JSON, so the manager gets
        // this entry's id, liked flag and count each time.
        AppInstances.getRecommendUpManager().add(id, beUpped, ups);

        return this;
    }

    public JSONObject serializeTo() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("id", id);
        jsonObject.put("ct", mCreateTime / 1000);
        // pubInfo is set only by parseJSONObject, so that call must come before serializeTo.
        JSONObject pubObject = pubInfo.serializeTo();
        jsonObject.put("pubact", pubObject);
        jsonObject.put("mid", mId);
        jsonObject.put("mname", mName);
        jsonObject.put("mavatar", mRecommenderAvatarId);
        jsonObject.put("text", rText);
        jsonObject.put("ups", ups);
        // Writes the boolean as 1 or 0, so that parsing it again gives the same value.
        jsonObject.put("upped", beUpped ? 1 : 0);

        return jsonObject;
    }
}
