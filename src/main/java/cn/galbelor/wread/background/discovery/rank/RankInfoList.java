/*
 * Holds the list of rank categories. On construction it is filled from a GBK-encoded cache file in
 * the data directory, and update later refreshes it from the server. A successful response
 * replaces the items, notifies listeners and is written back to the cache, so the next
 * construction starts from the latest list. Items are read by index through itemCount and itemAt.
 */
package cn.galbelor.wread.background.discovery.rank;

import cn.cydevex.data.list.BaseList;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.util.file.FileEx;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.utils.ServerHelper;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RankInfoList extends BaseList<RankInfo> {

    /**
     * 本地缓存
     */
    private static final String kCacheFileName = "RankInfoList.dat";

    /**
     * Runs from the constructor. When the load returns null, the list stays empty until update
     * succeeds.
     */
    private void loadCache() {
        String fullPath = getCachePath();
        JSONObject jsonObject = FileEx.loadFromFile(new File(fullPath), "GBK");
        if (jsonObject != null) {
            parseResult(jsonObject);
        }
    }

    private void saveCache(JSONObject object) {
        FileEx.saveToFile(object, new File(getCachePath()), "GBK");
    }

    private String getCachePath() {
        return AppInstances.getPathManager().dataDir() + kCacheFileName;
    }

    public RankInfoList() {
        loadCache();
    }

    public void update() {
        // Only one request runs at a time: while mUpdateTask is set, further calls do nothing. The
        // listener clears it when the task finishes, whether it succeeded or failed.
        if (mUpdateTask == null) {
            JSONObject body = new JSONObject();
            mUpdateTask = ServerHelper.post("/pubaccount/ranktype_no_hot", body, new HttpTask.Listener() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    mUpdateTask = null;
                    // On failure, both the current items and the cache file are left untouched.
                    if (task.m_result._succ) {
                        parseResult(task.m_result._data);
                        saveCache(task.m_result._data);
                    }
                }
            });
        }
    }

    private HttpTask mUpdateTask;

    private void parseResult(JSONObject result) {
        JSONArray array = result.optJSONArray("list");
        if (array != null) {
            // Items are cleared only when the response holds a "list" array. A response without
            // one keeps the old items and sends no notification.
            mItems.clear();
            for (int i = 0; i < array.length(); ++i) {
                JSONObject object = array.optJSONObject(i);
                if (object != null) {
                    RankInfo item = new RankInfo(object);
                    mItems.add(item);
                }
            }
            notifyListUpdate();
        }
    }

    @Override
    public int itemCount() {
        return mItems.size();
    }

    @Override
    public RankInfo itemAt(int i) {
        // An out-of-range index returns null instead of throwing.
        return (i >= 0 && i < mItems.size()) ? mItems.get(i) : null;
    }

    private final ArrayList<RankInfo> mItems = new ArrayList<>();
}
