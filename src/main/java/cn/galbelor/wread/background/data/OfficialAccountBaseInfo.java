/*
 * Plain data holder for an official account's basic info, filled from a JSON object and written
 * back under the same keys. Output from serializeTo can therefore be fed straight to
 * parseJSONObject. getCover looks up the avatar picture by its id.
 */
package cn.galbelor.wread.background.data;

import cn.cydevex.data.Picture;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.picture.PictureImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class OfficialAccountBaseInfo {

    public long _id;
    public long _avatarId;
    public long _subsCount;
    public String _name;
    public String _brief;
    public String _account;
    /**
     * The raw int from the sub key; 0 when the key is missing.
     */
    public int sub;

    /**
     * The opt getters never throw on missing keys and give 0 or an empty string instead; the
     * jsonObject argument itself must not be null.
     */
    public void parseJSONObject(JSONObject jsonObject){
        _id = jsonObject.optLong("id");
        _avatarId = jsonObject.optLong("avatar");
        _subsCount = jsonObject.optLong("subs");
        _name = jsonObject.optString("name");
        _brief = jsonObject.optString("brief");
        _account = jsonObject.optString("account");
        sub = jsonObject.optInt("sub");
    }

    /**
     * Writes each field under the key parseJSONObject reads, so parsing and then serializing keeps
     * the values.
     */
    public JSONObject serializeTo() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("id", _id);
        object.put("name", _name);
        object.put("avatar", _avatarId);
        object.put("subs", _subsCount);
        object.put("brief", _brief);
        object.put("account", _account);
        object.put("sub", sub);
        return object;
    }

    public Picture getCover(){
        // Asks the picture manager for the public-account avatar type with _avatarId.
        return AppInstances.getPictureManager().getPicture(PictureImpl.Type.kPubAvatar, _avatarId);
    }

}
