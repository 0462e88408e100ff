/*
 * Public account summary read from server JSON by parseJSONObject and written back by serializeTo
 * with the same keys, so a saved copy parses back to the same values. The avatar comes either from
 * a URL or from an id, and getCover uses whichever one was set.
 */
package cn.galbelor.wread.background.data;

import cn.cydevex.data.Picture;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.picture.PictureImpl;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PubAccountBaseInfo implements Serializable {
    public long _id;
    public long _avatarId;
    public long _subsCount;
    public String _name;
    public String _brief;// 简介
    public String _account;// 推送号
    public String strUrlAvatar = null;
    public int sub = 0; /* 订阅状态：0：没订阅，1：已订阅 */

    /**
     * Authentication id from the server; a value other than 0 means authenticated. It is kept so
     * that serializeTo can write it back.
     */
    private int mAuthId;

    public void parseJSONObject(JSONObject jsonObject) {
        _id = jsonObject.optLong("id");
        // The null fallback leaves strUrlAvatar null when the key is absent, and that null is what
        // selects the id-based avatar here and in getCover. When a URL is present, _avatarId is
        // not read and keeps its current value. jsonObject must not be null.
        strUrlAvatar = jsonObject.optString("avatarurl", null);
        if (strUrlAvatar == null) {
            _avatarId = jsonObject.optLong("avatar");
        }
        _subsCount = jsonObject.optLong("subs");
        _name = jsonObject.optString("name");
        _brief = jsonObject.optString("brief");
        _account = jsonObject.optString("account");

        sub = jsonObject.optInt("sub");
        mAuthId = jsonObject.optInt("authid");
    }

    /**
     * avatarurl is written only when it is set, while avatar is always written, so parsing the
     * output picks the same avatar source again.
     */
    public JSONObject serializeTo() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", _id);
        jsonObject.put("name", _name);
        if (strUrlAvatar != null) {
            jsonObject.put("avatarurl", strUrlAvatar);
        }
        jsonObject.put("avatar", _avatarId);
        jsonObject.put("subs", _subsCount);
        jsonObject.put("brief", _brief);
        jsonObject.put("account", _account);
        jsonObject.put("sub", sub);
        jsonObject.put("authid", mAuthId);

        return jsonObject;
    }

    /**
     * A URL avatar takes priority over the id.
     */
    public Picture getCover(){
        if (strUrlAvatar != null) {
            return AppInstances.getPictureManager().getPicture(strUrlAvatar);
        } else {
            return AppInstances.getPictureManager().getPicture(
                    PictureImpl.Type.kPubAvatar, _avatarId);
        }
    }

    public boolean isAuthenticated() {
        return mAuthId != 0;
    }
}
