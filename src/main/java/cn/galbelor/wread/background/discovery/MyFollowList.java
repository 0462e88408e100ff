/*
 * List of the user's subscribed public accounts, built on PubAccountCommonList. It is cached on
 * disk as a wrapper holding the last success time and the raw first-page result; the cache is
 * loaded at construction and rewritten after each successful first-page query.
 */
package cn.galbelor.wread.background.discovery;

import cn.cydevex.util.file.FileEx;
import cn.galbelor.wread.background.AppInstances;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我订阅的
 */
public class MyFollowList extends PubAccountCommonList {
    private static final String kKeyLastQuerySuccTime = "lqst";
    private static final String kKeyData = "data";

    private long _lastQuerySuccTime;// 上一次查询成功的时间

    /**
     * The type and tag are passed unchanged to the base class, and the cache loads after the base
     * is set up.
     */
    public MyFollowList(KOfficialAccountDataType kAlbumType, int tag) {
        super(kAlbumType, tag);
        loadCache();
    }

    /**
     * The cached result goes to super.handleQuerySuccResult, not the override, so loading restores
     * the saved timestamp instead of setting a new one, and does not rewrite the file.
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

    private static final String kCacheFileName = "my_follow_list.dat";
    private String getCachePath() {
        return AppInstances.getPathManager().dataDir() + kCacheFileName;
    }

    @Override
    protected void handleQuerySuccResult(JSONObject result) {
        super.handleQuerySuccResult(result);

        _lastQuerySuccTime = System.currentTimeMillis();
        if( _offset == 0) {
            saveCache(result);
        }
    }


}
