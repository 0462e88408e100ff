/*
 * Common base for rank and topic entries built from one JSON object. It reads the name, share text
 * and avatar URL, and leaves intro to subclasses.
 */
package cn.galbelor.wread.background.discovery.rank;

import android.text.TextUtils;

import cn.cydevex.data.Picture;
import cn.galbelor.wread.background.AppInstances;

import java.io.Serializable;

import org.json.JSONObject;

public abstract class RankInfoBase implements Serializable {

    public String name;
    public String shareText;

    public RankInfoBase(JSONObject object) {
        name = object.optString("name");
        shareText = object.optString("share_text");
        // optString gives an empty string for a missing key, so an absent or empty share_text
        // falls back to the name.
        if (TextUtils.isEmpty(shareText)) {
            shareText = name;
        }
        avatarUrl = object.optString("avatarurl");
    }

    public abstract String intro();

    /**
     * Resolves the stored URL through the shared picture manager on every call.
     */
    public Picture avatar() {
        return AppInstances.getPictureManager().getPicture(avatarUrl);
    }

    private String avatarUrl;
}
