/*
 * Snapshot of a member account, filled from a server JSON object when it is built; the avatar id
 * is used to look up the member's cover picture.
 */
package cn.galbelor.wread.background.data;

import cn.cydevex.data.Picture;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.picture.PictureImpl;

import org.json.JSONObject;

public class MemberBaseInfo {
    public long _id;// 账号ID
    public String _phone;// 手机号
    public String _name;// 昵称
    public int _gender;// 性别
    public long _avatar;// 头像Id
    public int _subs;// 订阅数
    public int _favors;// 收藏数

    /**
     * dataObject must not be null, because parseBaseInfo calls methods on it directly.
     */
    public MemberBaseInfo(JSONObject dataObject) {
        parseBaseInfo(dataObject);
    }

    /**
     * A missing key becomes 0 for numbers and an empty string for text (the org.json opt
     * defaults), so a partial object still gives a usable instance.
     */
    protected void parseBaseInfo(JSONObject dataObject) {
        _id = dataObject.optLong("id");
        _phone = dataObject.optString("phone");
        _name = dataObject.optString("name");
        _gender = dataObject.optInt("gender");
        _avatar = dataObject.optLong("avatar");
        _subs = dataObject.optInt("subs");
        _favors = dataObject.optInt("favors");
    }

    /**
     * The picture is looked up by the avatar type and the _avatar id, so an id of 0 is passed
     * through unchanged.
     */
    public Picture getCover(){
        return AppInstances.getPictureManager().getPicture(
                PictureImpl.Type.kAvatar, _avatar);
    }
}
