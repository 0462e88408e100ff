/*
 * Serves several lists of official accounts through one QueryList subclass. The data type chosen
 * at construction picks the endpoint, and a non-null keyword overrides it with the account search.
 * getQueryUrl and fillQueryBody branch the same way, so the body carries cid for the category
 * type, mid for the member-follow type, or q when searching. Each JSON item is parsed into a fresh
 * OfficialAccountBaseInfo.
 */
package cn.galbelor.wread.background.discovery;

import cn.cydevex.data.list.QueryList;
import cn.cydevex.netlib.HttpEngine;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.OfficialAccountBaseInfo;
import cn.galbelor.wread.background.utils.ServerHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class OfficialAccountCommonList extends QueryList<OfficialAccountBaseInfo> {

    private KOfficialAccountDataType _kOfficialAccountDataType;
    /**
     * Sent as cid only for kCategory; it is 0 unless set by the two-argument constructor.
     */
    private int _type = 0;
    /**
     * Used only for kMemberFollow and sent as mid; setMid must run before a query, otherwise 0 is
     * sent.
     */
    private long _mid;

    public enum KOfficialAccountDataType {
        kDefault(0), //默认订阅号列表
        kToday(1),
        kWaken(2),
        kHot(3),
        kNew(4),
        kCategory(5),
        kMyFollow(6),
        kMemberFollow(7),
        kGuideForNewUser(8);

        private int value;

        KOfficialAccountDataType(int x) {
            value = x;
        }

        /**
         * An overload taking the numeric value, separate from the enum's valueOf(String); numbers
         * with no match fall back to kDefault, so 9 gives kDefault while 5 gives kCategory.
         */
        public static KOfficialAccountDataType valueOf(int x) {
            for (KOfficialAccountDataType type : values())
                if (type.value == x)
                    return type;

            return kDefault;
        }
    }

    /**
     * Null means browse by type; any non-null value switches both the URL and the body to search.
     */
    private String _keyWord = null;

    /**
     * Leaves the data type null, so unless a keyword is set no branch in getQueryUrl matches and
     * the URL stays null.
     */
    public OfficialAccountCommonList() {
    }

    public OfficialAccountCommonList(KOfficialAccountDataType kType, int type) {
        super();
        _kOfficialAccountDataType = kType;
        _type = type;
    }

    public void setKeyword(String keyWord) {
        _keyWord = keyWord;
    }

    public void setMid(long mid) {
        this._mid = mid;
    }

    @Override
    protected HttpEngine getHttpEngine() {
        return AppInstances.getHttpEngine();
    }

    @Override
    protected String getQueryUrl() {
        String url = null;

        if (_keyWord == null) {
            if (_kOfficialAccountDataType == KOfficialAccountDataType.kDefault)
                url = ServerHelper.urlWithSuffix("/album/recommendlist");
            else if (_kOfficialAccountDataType == KOfficialAccountDataType.kToday)
                url = ServerHelper.urlWithSuffix("/rank/today");
            else if (_kOfficialAccountDataType == KOfficialAccountDataType.kWaken)
                url = ServerHelper.urlWithSuffix("/rank/week");
            else if (_kOfficialAccountDataType == KOfficialAccountDataType.kHot)
                url = ServerHelper.urlWithSuffix("/rank/hot");
            else if (_kOfficialAccountDataType == KOfficialAccountDataType.kNew)
                url = ServerHelper.urlWithSuffix("/rank/newhot");
            else if (_kOfficialAccountDataType == KOfficialAccountDataType.kCategory)
                url = ServerHelper.urlWithSuffix("/discover/pubactlist");
            else if (_kOfficialAccountDataType == KOfficialAccountDataType.kMyFollow) {
                url = ServerHelper.urlWithSuffix("/my/subscribe");
            } else if (_kOfficialAccountDataType == KOfficialAccountDataType.kMemberFollow) {
                url = ServerHelper.urlWithSuffix("/user/subscribe");
            } else if (_kOfficialAccountDataType == KOfficialAccountDataType.kGuideForNewUser) {
                url = ServerHelper.urlWithSuffix("/pubaccount/guide");
            }
        } else {
            url = ServerHelper.urlWithSuffix("/search/pubaccount");
        }

        return url;
    }

    @Override
    protected void fillQueryBody(JSONObject object) throws JSONException {
        super.fillQueryBody(object);
        // Types other than kCategory and kMemberFollow add nothing beyond the base fields, and the
        // keyword branch ignores the type entirely.
        if (_keyWord == null) {
            if (_kOfficialAccountDataType == KOfficialAccountDataType.kCategory)
                object.put("cid", _type);
            else if (_kOfficialAccountDataType == KOfficialAccountDataType.kMemberFollow) {
                object.put("mid", _mid);
            }
        } else {
            object.put("q", _keyWord);
        }
    }

    @Override
    protected void fillJSONObjectHeaderInfo(JSONObject object) {
        ServerHelper.fillHeaderInfo(object);
    }

    @Override
    protected OfficialAccountBaseInfo parseItem(JSONObject object) {
        OfficialAccountBaseInfo officialAccountBaseInfo = new OfficialAccountBaseInfo();
        officialAccountBaseInfo.parseJSONObject(object);

        return officialAccountBaseInfo;
    }
}
