/*
 * Keeps one shared, paged list of recommendations and caches its first page on disk. Building the
 * instance reads the cache file, restoring the last success time and feeding the stored page
 * through the base class's result handler, so items show before any network query. Each later
 * successful query stamps the current time and, when the offset is zero, rewrites the cache with
 * the raw page data.
 */
package cn.galbelor.wread.background.discovery.recommend;

import cn.cydevex.data.list.QueryOffsetList;
import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.util.file.FileEx;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.recommend.RecommendInfo;
import cn.galbelor.wread.background.utils.ServerHelper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendInfoList extends QueryOffsetList<RecommendInfo> {

    /**
     * Created lazily on the first getInstance call, and the constructor then loads the disk cache,
     * so that first call does file I/O.
     */
    private static RecommendInfoList instance;
    private long _lastQuerySuccTime;

    private final static String kCacheFileName = "recommend_pubaccount_list_v2.dat";
    private final static String kKeyLastQuerySuccTime = "lqst";
    private final static String kKeyData = "data";

    private RecommendInfoList() {
        loadCache();
    }

    private void loadCache() {
        String path = getCachePath();
        JSONObject jsonObject = FileEx.loadFromFile(new File(path), "GBK");
        if (jsonObject != null) {
            _lastQuerySuccTime = jsonObject.optLong(kKeyLastQuerySuccTime);
            JSONObject dataJson = jsonObject.optJSONObject(kKeyData);
            if (dataJson != null) {
                // Calls the superclass version directly, so the cached page is parsed without this
                // class's override, which would reset the success time and rewrite the cache being
                // read.
                super.handleQuerySuccResult(dataJson);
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
        // Saved in GBK to match loadCache, which decodes the file with the same charset.
        FileEx.saveToFile(jsonObject, new File(getCachePath()), "GBK");
    }

    private String getCachePath() {
        return AppInstances.getPathManager().dataDir() + kCacheFileName;
    }

    public static RecommendInfoList getInstance() {
        if (instance == null) {
            instance = new RecommendInfoList();
        }
        return instance;
    }

    @Override
    protected HttpEngine getHttpEngine() {
        return AppInstances.getHttpEngine();
    }

    @Override
    protected String getQueryUrl() {
        return ServerHelper.urlWithSuffix("/pubaccountRecommend/recommendList");
    }

    @Override
    protected RecommendInfo parseItem(JSONObject jsonObject) {
        RecommendInfo recommendInfo = new RecommendInfo();
        recommendInfo.parseJSONObject(jsonObject);
        return recommendInfo;
    }

    @Override
    protected void fillJSONObjectHeaderInfo(JSONObject jsonObject) {
        ServerHelper.fillHeaderInfo(jsonObject);
    }

    @Override
    protected void handleQuerySuccResult(JSONObject data) {
        super.handleQuerySuccResult(data);
        _lastQuerySuccTime = System.currentTimeMillis();
        if (_offset == 0) {
            // 保存第一页
            saveCache(data);
        }
    }
}
