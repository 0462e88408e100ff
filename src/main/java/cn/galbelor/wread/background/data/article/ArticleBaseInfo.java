/*
 * Article summary read from server JSON in the constructor and written back by serializeTo with
 * the same keys. The publish time is converted between server seconds and client milliseconds.
 * Image URLs are wrapped in ArticleImage objects, which resolve the pictures.
 */
package cn.galbelor.wread.background.data.article;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleBaseInfo {
    public long _id;
    public String _title;
    public long _pubAccountID;
    public String _pubAccountName;
    public long _publishTime;// 文章发布时间
    public int _collectionTimeSec;// 收藏时间
    public int _createTimeSec;// 创建时间
    public int _categoryID;// 分类

    public int _recommend; /* 是否系统推流 0/1 */

    /**
     * The list is final and is cleared before each parse, so callers that keep a reference to it
     * see the refilled contents.
     */
    public final ArrayList<ArticleImage> _imgList = new ArrayList<ArticleImage>();

    public String sLink;

    public ArticleBaseInfo(JSONObject dataObject) {
        parseBaseInfo(dataObject);
    }

    protected void parseBaseInfo(JSONObject dataObject) {
        _id = dataObject.optLong("id");
        _title = dataObject.optString("title");
        _pubAccountID = dataObject.optLong("pid");
        _pubAccountName = dataObject.optString("pname");
        // The seconds are read as an int. Because _publishTime is a long, the multiply below is
        // done in long arithmetic: for example, 1500000000 becomes 1500000000000 without overflow.
        _publishTime = dataObject.optInt("pt");
        _publishTime *= 1000;// 服务器是秒，客户端是毫秒
        _createTimeSec = dataObject.optInt("ct");
        _collectionTimeSec = dataObject.optInt("ft");
        _categoryID = dataObject.optInt("cid", 0);

        _recommend = dataObject.optInt("recommend");

        sLink = dataObject.optString("slink");

        JSONArray jsonArray = dataObject.optJSONArray("pics");
        // Clearing the list first keeps a second call to parseBaseInfo from appending the images
        // again.
        _imgList.clear();
        // A missing "pics" array leaves the list empty, and the null check is repeated on each
        // pass of the loop.
        for (int pos = 0; jsonArray != null && pos < jsonArray.length(); ++pos) {
            String imgUrl = jsonArray.optString(pos);
            if (imgUrl != null) {
                ArticleImage image = new ArticleImage(imgUrl);
                _imgList.add(image);
            }
        }
    }

    /**
     * Writes back the keys that parseBaseInfo reads. Time fields use the same units as when
     * parsed, and image URLs keep the list order.
     */
    public JSONObject serializeTo() throws JSONException{
        JSONObject jsonObject = new JSONObject();
        JSONArray picArray = new JSONArray();
        jsonObject.put("id", _id);
        jsonObject.put("title", _title);
        jsonObject.put("pid", _pubAccountID);
        jsonObject.put("pname", _pubAccountName);
        // Converts milliseconds back to server seconds, e.g. 1500000000123 becomes 1500000000, so
        // any sub-second part is dropped.
        jsonObject.put("pt", _publishTime / 1000);
        jsonObject.put("ct", _createTimeSec);
        jsonObject.put("ft", _collectionTimeSec);
        jsonObject.put("cid", _categoryID);
        jsonObject.put("recommend", _recommend);

        jsonObject.put("slink", sLink);

        for(final ArticleImage articleImage : _imgList) {
            picArray.put(articleImage.url());
        }

        jsonObject.put("pics", picArray);
        return jsonObject;
    }
}
