/*
 * Holds the recommended official accounts and keeps the first page on disk, so the list has items
 * before any request. The constructor loads the cached page through the base merge. tryQuery
 * refreshes only when the last success is older than the hold time. Each successful first-page
 * result is written back together with its time.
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

public class OfficialAccountList extends QueryList<OfficialAccountBaseInfo> {

    private static final String kCacheFileName = "official_account_recommend_list.dat";

    private static final String kKeyLastQuerySuccTime = "lqst";
    private static final String kKeyData = "data";

    //查询数据的失效时间
    private static final int kQuerySuccHoldTime = 300000;

    //最近查询时间
    private long _lastQuerySuccTime;

    public OfficialAccountList(){
        loadCache();
    }

    public void tryQuery(){
        // With the last success at 1,000,000 and now at 1,200,000, 1,300,000 is not below now, so
        // no refresh happens. Without a cache the time is 0, and a refresh always starts.
        if (_lastQuerySuccTime + kQuerySuccHoldTime < System.currentTimeMillis()){
            refresh();
        }
    }

    private void loadCache(){
        String cachePath = getCachePath();
        JSONObject jo = FileEx.loadFromFile(new File(cachePath),"GBK");
        if (jo != null){
            _lastQuerySuccTime = jo.optLong(kKeyLastQuerySuccTime);
            JSONObject data = jo.optJSONObject(kKeyData);
            if (data != null){
                // The base version is called directly, so loading the cache neither stamps the
                // current time nor rewrites the file.
                super.handleQuerySuccResult(data);
            }
        }
    }

    private void saveCache(JSONObject data){
        JSONObject jo = new JSONObject();
        try {
            jo.put(kKeyLastQuerySuccTime,_lastQuerySuccTime);
            jo.put(kKeyData,data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FileEx.saveToFile(jo,new File(getCachePath()),"GBK");
    }

    private String getCachePath(){
        // The file name is appended to dataDir with no separator added.
        return AppInstances.getPathManager().dataDir() + kCacheFileName;
    }

    @Override
    protected HttpEngine getHttpEngine() {
        return AppInstances.getHttpEngine();
    }

    @Override
    protected void fillJSONObjectHeaderInfo(JSONObject body){
        ServerHelper.fillHeaderInfo(body);
    }

    @Override
    protected String getQueryUrl() {
        return ServerHelper.urlWithSuffix("/discover/recommend");
    }

    @Override
    protected OfficialAccountBaseInfo parseItem(JSONObject dataJson) {
        OfficialAccountBaseInfo accountBaseInfo = new OfficialAccountBaseInfo();
        accountBaseInfo.parseJSONObject(dataJson);
        return accountBaseInfo;
    }

    @Override
    protected void handleQuerySuccResult(JSONObject data) {
        super.handleQuerySuccResult(data);
        _lastQuerySuccTime = System.currentTimeMillis();

        // Only a request sent with offset 0, as every refresh is, gets cached; later pages never
        // replace the stored first page.
        if (_offset == 0){
            saveCache(data);
        }
    }
}
