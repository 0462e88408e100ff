/*
 * Keeps the recommended account list cached on disk and limits how often it refreshes. The
 * constructor loads the saved result through the base class's result handler, so the list is
 * filled before any request. tryQuery then refreshes only when the last successful query is more
 * than five minutes old. Each qualifying successful result is written back with its time, so a
 * restart within that window shows the cache without querying.
 */
package cn.galbelor.wread.background.discovery;

import cn.cydevex.data.list.QueryList;
import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.util.file.FileEx;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.OfficialAccountBaseInfo;
import cn.galbelor.wread.background.utils.ServerHelper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class OfficialAccountRecommendList extends QueryList<OfficialAccountBaseInfo> {

    private static final String kKeyLastQuerySuccTime = "lqst";
    private static final String kKeyData = "data";

    private static final int kQuerySuccHoldTime = 5 * 60 * 1000; //若距离上次查询时间过小则不查询

    private static final String kCacheFileName = "official_account_recommend_list_v2.dat";

    private long _lastQuerySuccTime;

    public OfficialAccountRecommendList() {
        super();
        loadCache();
    }

    public void tryQuery() {
        // Example: with the last success at 1,000,000 ms, a refresh runs only once the clock
        // passes 1,300,000. With no cache the time is 0, so the first call always refreshes.
        if (_lastQuerySuccTime + kQuerySuccHoldTime < System.currentTimeMillis()) {
            refresh();
        }
    }

    private void loadCache() {
        String cachePath = getCachePath();
        JSONObject jsonObject = FileEx.loadFromFile(new File(cachePath), "GBK");
        if (jsonObject != null) {
            _lastQuerySuccTime = jsonObject.optLong(kKeyLastQuerySuccTime);

            JSONObject dataObject = jsonObject.optJSONObject(kKeyData);
            if (dataObject != null) {
                // Calls the base handler directly, so loading neither resets the success time nor
                // rewrites the file.
                super.handleQuerySuccResult(dataObject);
            }
        }
    }

    private void saveCache(JSONObject data) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(kKeyLastQuerySuccTime, _lastQuerySuccTime);
            jsonObject.put(kKeyData, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Loading and saving both use GBK, so the two must change together.
        FileEx.saveToFile(jsonObject, new File(getCachePath()), "GBK");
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
    protected OfficialAccountBaseInfo parseItem(JSONObject object) {
        OfficialAccountBaseInfo accountBaseInfo = new OfficialAccountBaseInfo();
        accountBaseInfo.parseJSONObject(object);

        return accountBaseInfo;
    }

    @Override
    protected void handleQuerySuccResult(JSONObject dataObject) {
        super.handleQuerySuccResult(dataObject);
        _lastQuerySuccTime = System.currentTimeMillis();

        // Only a result whose _offset is 0, read after the base handler has run, is saved, so the
        // file holds only such results.
        if (_offset == 0) {
            saveCache(dataObject);
        }
    }

    @Override
    protected void fillJSONObjectHeaderInfo(JSONObject object) {
        ServerHelper.fillHeaderInfo(object);
    }
}
