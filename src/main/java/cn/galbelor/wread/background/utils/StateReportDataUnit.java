/*
 * One reading session, serialized by StatReport with one short key per field; begin and end times
 * are in seconds.
 */
package cn.galbelor.wread.background.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一次阅读的统计数据, 时间单位为秒.
 */
public class StateReportDataUnit {
    public long _articleID;
    public long _officalAccountID;
    public long _beginReadTime;
    public long _endReadTime;
    public int _categoryID;

    /**
     * Package-private; called by StatReport.addReportUnit, which logs any JSONException.
     */
    JSONObject toJSON() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("aid", _articleID);
        o.put("pid", _officalAccountID);
        o.put("bt", _beginReadTime);
        o.put("et", _endReadTime);
        o.put("cid", _categoryID);
        return o;
    }
}
