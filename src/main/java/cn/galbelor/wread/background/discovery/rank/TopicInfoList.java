/*
 * Pages topic entries through the inherited offset list and keeps a GBK cache of the most recent
 * response, loaded when the list is constructed. Each successful response goes through the base
 * handler first and is then saved, so the cache holds the last page received rather than the whole
 * list.
 */
package cn.galbelor.wread.background.discovery.rank;

import cn.cydevex.data.list.QueryOffsetList;
import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.util.file.FileEx;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.utils.ServerHelper;

import java.io.File;

import org.json.JSONObject;

public class TopicInfoList extends QueryOffsetList<TopicInfo> {

    private static final String kCacheFileName = "TopicInfoList.dat";

    private void loadCache() {
        String fullPath = getCachePath();
        JSONObject jsonObject = FileEx.loadFromFile(new File(fullPath), "GBK");
        if (jsonObject != null) {
            // Calls the base handler directly, so loading the cache does not immediately write the
            // same data back to the file.
            super.handleQuerySuccResult(jsonObject);
        }
    }

    private void saveCache(JSONObject object) {
        FileEx.saveToFile(object, new File(getCachePath()), "GBK");
    }

    private String getCachePath() {
        return AppInstances.getPathManager().dataDir() + kCacheFileName;
    }

    public TopicInfoList() {
        loadCache();
    }

    @Override
    protected HttpEngine getHttpEngine() {
        return AppInstances.getHttpEngine();
    }

    @Override
    protected String getQueryUrl() {
        return ServerHelper.urlWithSuffix("/pubaccountRecommend/topic_list");
    }

    @Override
    protected TopicInfo parseItem(JSONObject jsonObject) {
        return new TopicInfo(jsonObject);
    }

    /**
     * Left empty, so topic list requests carry no header info, unlike the other lists here.
     */
    @Override
    protected void fillJSONObjectHeaderInfo(JSONObject jsonObject) {

    }

    @Override
    protected void handleQuerySuccResult(JSONObject jsonResult) {
        super.handleQuerySuccResult(jsonResult);
        // The save happens only after the base handler returns; if that handler throws, the cache
        // keeps its previous content.
        saveCache(jsonResult);
    }
}
