/*
 * Category list fetched from the server through QueryList, with the last successful result cached
 * on disk together with the time it succeeded. The constructor loads the cache, tryQuery refreshes
 * only when that time is older than five minutes, and each successful first-page result is saved
 * with a new timestamp.
 */
package cn.galbelor.wread.background.discovery;

import cn.cydevex.data.list.QueryList;
import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.util.file.FileEx;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.CategoryBaseInfo;
import cn.galbelor.wread.background.utils.ServerHelper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryList extends QueryList<CategoryBaseInfo> {
    public CategoryList(){
        // Loading here restores both the items and _lastQuerySuccTime, so a tryQuery soon after
        // startup can skip the network.
        loadCache();
    }

    /**
     * 300000 ms is five minutes.
     */
    private static final int kQuerySuccHoldTime = 300000;// 查询成功持续时间
    private static final String kKeyLastQuerySuccTime = "lqst";
    private static final String kKeyData = "data";

    private long _lastQuerySuccTime;// 上一次查询成功的时间

    /**
     * The file is a wrapper holding the timestamp and the raw result. The result goes to
     * super.handleQuerySuccResult rather than the override below, so loading neither resets the
     * timestamp nor rewrites the file.
     */
    private void loadCache() {
        String filPath = getCachePath();
        JSONObject dataObj = FileEx
                .loadFromFile(new File(filPath), "GBK");
        if (dataObj != null) {
            _lastQuerySuccTime = dataObj.optLong(kKeyLastQuerySuccTime);
            JSONObject dataInfoObj = dataObj.optJSONObject(kKeyData);
            if (dataInfoObj != null) {
                super.handleQuerySuccResult(dataInfoObj);
            }
        }
    }
    /**
     * If a put fails, the trace is printed and the file is still written with whatever was added.
     */
    private void saveCache(JSONObject data) {
        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put(kKeyLastQuerySuccTime, _lastQuerySuccTime);
            dataObj.put(kKeyData, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FileEx.saveToFile(dataObj, new File(getCachePath()), "GBK");
    }

    public void tryQuery() {
        long now = System.currentTimeMillis();
        // With no cache the timestamp is 0, so the first call refreshes. If the last success was
        // at 1000000, a refresh happens only once now exceeds 1300000.
        if (_lastQuerySuccTime + kQuerySuccHoldTime < now) {
            refresh();
        }
    }

    private static final String kCacheFileName = "category_list.dat";
    /**
     * The path is the data directory string joined directly to the file name.
     */
    private String getCachePath() {
        return AppInstances.getPathManager().dataDir() + kCacheFileName;
    }

    @Override
    protected HttpEngine getHttpEngine() {
        return AppInstances.getHttpEngine();
    }

    @Override
    protected String getQueryUrl() {
        return ServerHelper.urlWithSuffix("/discover/catelist");
    }

    @Override
    protected CategoryBaseInfo parseItem(JSONObject jsonObject) {
        return new CategoryBaseInfo().parseServerInfo(jsonObject);
    }

    @Override
    protected void handleQuerySuccResult(JSONObject result) {
        super.handleQuerySuccResult(result);
        _lastQuerySuccTime = System.currentTimeMillis();
        if( _offset == 0) {
            saveCache(result);
        }
    }

    @Override
    protected void fillJSONObjectHeaderInfo(JSONObject body){
        ServerHelper.fillHeaderInfo(body);
    }

}
