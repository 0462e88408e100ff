/*
 * Pages public-account records from the server into the inherited query list. The endpoint and
 * request body come from the data type set at construction, or from the search endpoint once
 * setSearchWords stores a non-null keyword. The base class calls getQueryUrl,
 * fillJSONObjectHeaderInfo and fillQueryBody to build each request, then handleQuerySuccResult,
 * which merges parsed items by id and notifies listeners. In search mode, paging follows the
 * server's more flag and offset instead of the inherited rules. clear drops that search state, so
 * the next query uses the data type again.
 */
package cn.galbelor.wread.background.discovery;

import cn.cydevex.data.list.QueryList;
import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.util.LogEx;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;
import cn.galbelor.wread.background.utils.ServerHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PubAccountCommonList extends QueryList<PubAccountBaseInfo> {

    /**
     * Maps each list kind to an integer code. valueOf(int) scans every constant and returns null
     * for an unknown code, so valueOf(7) gives kMemberFollow and valueOf(4) gives null.
     */
    public enum KOfficialAccountDataType {
        kCategory(5),
        kMyFollow(6),
        kMemberFollow(7),
        kGuideForNewUser(8),
        kImportByPic(9),
        ;

        private int value;

        KOfficialAccountDataType(int value) {
            this.value = value;
        }

        public static KOfficialAccountDataType valueOf(int value) {
            for(KOfficialAccountDataType type : KOfficialAccountDataType.values()) {
                if(type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    private KOfficialAccountDataType _kDataType;
    /**
     * Category id sent as "cid" for kCategory queries; it stays -1 unless the two-argument
     * constructor sets it.
     */
    private int _categoryType = -1;
    private String _keyWord = null;
    /**
     * Search-mode paging state, copied from each response: more equal to 1, and the offset the
     * server returned.
     */
    private boolean mMore = false;
    private int mServerOffset = 0;
    private long _mid;

    private String mSearchHtml;
    private String mFrom;

    /**
     * A non-null keyword switches the URL, the body, hasMore and getQueryMoreOffset to their
     * search branches. html is optional and is sent only when non-null.
     */
    public void setSearchWords(String keyWord, String html, String from) {
        this._keyWord = keyWord;
        this.mSearchHtml = html;
        this.mFrom = from;
    }

    public PubAccountCommonList() {

    }

    public PubAccountCommonList(KOfficialAccountDataType kType, int type) {
        _kDataType = kType;
        _categoryType = type;
    }

    public void setMid(long mid) {
        _mid = mid;
    }

    @Override
    protected HttpEngine getHttpEngine() {
        return AppInstances.getHttpEngine();
    }

    @Override
    protected String getQueryUrl() {
        // A keyword takes priority over the data type. Only kCategory, kMemberFollow and
        // kGuideForNewUser map to an endpoint here; any other type leaves url as null.
        String url = null;
        if(_keyWord == null) {
            if (_kDataType == KOfficialAccountDataType.kCategory) {
                url = ServerHelper.urlWithSuffix("/discover/pubactlist");
            } else if (_kDataType == KOfficialAccountDataType.kMemberFollow) {
                url = ServerHelper.urlWithSuffix("/user/subscribe");
            } else if (_kDataType == KOfficialAccountDataType.kGuideForNewUser) {
                url = ServerHelper.urlWithSuffix("/pubaccount/guide");
            }
        } else {
            url = ServerHelper.urlWithSuffix("/search/merge_search");
        }
        return url;
    }

    @Override
    protected void fillJSONObjectHeaderInfo(JSONObject jsonObject) {
        ServerHelper.fillHeaderInfo(jsonObject);
    }

    @Override
    protected void fillQueryBody(JSONObject body) throws JSONException {
        // Base fields are filled first, and the mode-specific keys are added on top of them.
        super.fillQueryBody(body);
        if(_keyWord == null) {
            if (_kDataType == KOfficialAccountDataType.kCategory) {
                body.put("cid", _categoryType);
            } else if (_kDataType == KOfficialAccountDataType.kMemberFollow) {
                // Sends whatever setMid stored, or 0 if it was never called.
                body.put("mid", _mid);
            }
        } else {
            body.put("query", _keyWord);
            body.put("from", mFrom);
            if(mSearchHtml != null) {
                body.put("html", mSearchHtml);
            }
        }
    }

    @Override
    protected PubAccountBaseInfo parseItem(JSONObject jsonObject) {
        PubAccountBaseInfo officialAccountBaseInfo = new PubAccountBaseInfo();
        officialAccountBaseInfo.parseJSONObject(jsonObject);
        return officialAccountBaseInfo;
    }

    @Override
    protected void handleQuerySuccResult(JSONObject jsonResult) {
        // When _offset is 0 the response replaces the held items; otherwise its items are
        // appended.
        if(_offset == 0) {
            this._items.clear();
        }
        // optInt gives 0 for a missing key. A response without "more" therefore reads as having no
        // more results, and one without "offset" resets mServerOffset to 0.
        this._total = jsonResult.optInt("total");
        this.mMore = (jsonResult.optInt("more") == 1);
        this.mServerOffset = jsonResult.optInt("offset");
        LogEx.i("mMore:  " + mMore + "  _offset:" + mServerOffset);
        JSONArray array = jsonResult.optJSONArray("list");
        if(array != null) {
            for(int i = 0; i < array.length(); ++i) {
                JSONObject tmpObj = array.optJSONObject(i);
                if(tmpObj != null) {
                    PubAccountBaseInfo item = parseItem(tmpObj);
                    if(item != null) {
                        boolean hadAdd = false;
                        // Skips any item whose _id matches one already held, including an earlier
                        // item from the same page, so overlapping pages do not duplicate entries.
                        // Each incoming item is compared against every held item.
                        for(PubAccountBaseInfo tempItem : _items) {
                            if(tempItem._id == item._id) {
                                hadAdd = true;
                                break;
                            }
                        }
                        if(!hadAdd) {
                            this._items.add(item);
                        }
                    }
                }
            }
        }
        // Listeners are notified even when "list" is missing. In that case they see the items
        // unchanged, or emptied if the offset was 0.
        notifyListUpdate();
    }

    @Override
    public boolean hasMore() {
        //搜索的结果使用服务器的more字段判定是否还有更多
        if(_keyWord != null) {
            return mMore;
        } else {
            return super.hasMore();
        }
    }

    @Override
    protected int getQueryMoreOffset() {
        //搜索的结果使用服务器返回的offset
        if(_keyWord != null) {
            return mServerOffset;
        } else {
            return super.getQueryMoreOffset();
        }
    }

    @Override
    public void clear() {
        // Leaves search mode: with _keyWord null, the next query uses the data-type endpoint.
        // mFrom is kept as it was.
        mMore = false;
        mServerOffset = 0;
        mSearchHtml = null;
        _keyWord = null;
        super.clear();
    }

    /**
     * Appends directly, without the id check or the listener notification that
     * handleQuerySuccResult performs.
     */
    public void add(PubAccountBaseInfo item) {
        this._items.add(item);
    }
}
