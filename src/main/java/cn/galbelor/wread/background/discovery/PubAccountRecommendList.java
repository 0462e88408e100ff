/*
 * Fetches a list of recommended public accounts through the QueryList base and keeps the first
 * page in a GBK-encoded JSON cache file. The constructor loads that file and feeds its stored page
 * to the base class's success handler, together with the time of the last successful query.
 * tryQuery refreshes only when that time is more than five minutes old. Each successful query
 * records the current time, and a first-page result is saved with it, so the five-minute limit
 * still holds after the object is created again.
 */
package cn.galbelor.wread.background.discovery;

import cn.cydevex.data.list.QueryList;
import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.util.file.FileEx;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;
import cn.galbelor.wread.background.utils.ServerHelper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PubAccountRecommendList extends QueryList<PubAccountBaseInfo> {

    private static final String kCacheFileName = "official_account_recommend_list_v2.dat";
    private static final String kKeyData = "data";
    private static final String kKeyLastQuerySuccTime = "lqst";
    /**
     * Five minutes in milliseconds (300,000).
     */
    private static final int kQuerySuccHoldTime = 5 * 60 * 1000;

    private long _lastQuerySuccTime;

    public PubAccountRecommendList() {
        loadCache();
    }

    public void tryQuery() {
        // Example: last success at 1,000,000 ms means a refresh starts only once the clock passes
        // 1,300,000; with no cache the time is 0, so the first call always refreshes.
        if (_lastQuerySuccTime + kQuerySuccHoldTime < System.currentTimeMillis()) {
            refresh();
        }
    }

    private void loadCache() {
        String cachePath = getCachePath();
        JSONObject object = FileEx.loadFromFile(new File(cachePath), "GBK");
        if (object != null) {
            _lastQuerySuccTime = object.optLong(kKeyLastQuerySuccTime);
            JSONObject data = object.optJSONObject(kKeyData);
            if (data != null) {
                // Calls the base handler directly, skipping this class's override, so loading the
                // cache neither resets the success time nor rewrites the file.
                super.handleQuerySuccResult(data);
            }
        }
    }

    private void saveCache(JSONObject data) {
        JSONObject object = new JSONObject();
        try {
            object.put(kKeyLastQuerySuccTime, _lastQuerySuccTime);
            object.put(kKeyData, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        FileEx.saveToFile(object, new File(getCachePath()), "GBK");
    }

    private String getCachePath() {
        return AppInstances.getPathManager().dataDir() + kCacheFileName;
    }

    @Override
    protected HttpEngine getHttpEngine() {
        return AppInstances.getHttpEngine();
    }

    @Override
    protected String getQueryUrl() {
        return ServerHelper.urlWithSuffix("/discover/recommend");
    }

    @Override
    protected PubAccountBaseInfo parseItem(JSONObject object) {
        PubAccountBaseInfo officialAccountBaseInfo = new PubAccountBaseInfo();
        officialAccountBaseInfo.parseJSONObject(object);

        return officialAccountBaseInfo;
    }

    @Override
    protected void handleQuerySuccResult(JSONObject result) {
        super.handleQuerySuccResult(result);
        _lastQuerySuccTime = System.currentTimeMillis();

        // Only a first page (offset 0) is cached; results for later pages update the time but are
        // not saved.
        if (_offset == 0) {
            saveCache(result);
        }
    }

    @Override
    protected void fillJSONObjectHeaderInfo(JSONObject object) {
        ServerHelper.fillHeaderInfo(object);
    }
}
