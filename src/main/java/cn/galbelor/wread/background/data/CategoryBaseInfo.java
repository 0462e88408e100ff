/*
 * Holds one discovery category read from a server JSON object, and looks up its cover picture in
 * the shared picture manager by category id.
 */
package cn.galbelor.wread.background.data;

import cn.cydevex.data.Picture;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.picture.PictureImpl;

import org.json.JSONObject;

public class CategoryBaseInfo {
    public int categoryID;
    public String categoryName;

    /**
     * A null object leaves both fields unchanged, and a missing key keeps the current value, so
     * only keys the server sent are overwritten. Returns this so a call can follow construction
     * directly, as CategoryList.parseItem does.
     */
    public CategoryBaseInfo parseServerInfo(JSONObject jsonObject){
        if (jsonObject != null){
            categoryID = jsonObject.optInt("id", categoryID);
            categoryName = jsonObject.optString("cate", categoryName);
        }
        return this;
    }

    public Picture getCover(){
        return AppInstances.getPictureManager().getPicture(
                PictureImpl.Type.kCategoryCover, categoryID);
    }
}
