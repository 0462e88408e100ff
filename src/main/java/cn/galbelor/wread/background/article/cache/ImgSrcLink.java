/*
 * Pairs an image's src text in the page HTML with the link used to fetch it, and converts the pair
 * to and from JSON under the keys "src" and "link" for the saved cache row.
 */
package cn.galbelor.wread.background.article.cache;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网页源码中的图片链接 src为图片 link指向图片的"源url"
 */
public class ImgSrcLink{
    /**
     * 网页中的图片链接
     */
    public String src;
    /**
     * src链接对应的"源url"
     */
    public String link;

    public JSONObject serializeTo() {
        JSONObject data = new JSONObject();
        try {
            data.put("src", this.src);
            data.put("link", this.link);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    public void unSerialize(JSONObject data) {
        // optString gives an empty string, not null, for a missing key.
        this.src = data.optString("src");
        this.link = data.optString("link");
    }
}
