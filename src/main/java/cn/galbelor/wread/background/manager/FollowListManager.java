/*
 * Keeps the user's followed official accounts in memory and in a GBK cache file loaded by the
 * constructor. fouces and cancelFocus POST a subscribe or unsubscribe for one account. Only on
 * success do they change the list, rewrite the cache and call notifyListUpdate. update fetches the
 * whole list and replaces it. _lastUpdateTime comes from the server's "t", is sent back on later
 * updates and is stored in the cache with the items.
 */
package cn.galbelor.wread.background.manager;

import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.cydevex.util.file.FileEx;
import cn.galbelor.wread.background.AppInstances;
import cn.cydevex.data.list.BaseList;
import cn.galbelor.wread.background.data.OfficialAccountBaseInfo;
import cn.galbelor.wread.background.utils.ServerHelper;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowListManager extends BaseList<OfficialAccountBaseInfo> {

    /**
     * 获取和提交关注列表
     */

    /**
     * 关注任务监听者
     */
    public interface FollowTaskListener {
        /**
         * succ mirrors the request result, and msg is the task's errMsg() on success and failure
         * alike.
         */
        void result(boolean succ, String msg);
    }


    /**
     * Kept in the order added or returned by the server; lookups by id scan it front to back.
     */
    private ArrayList<OfficialAccountBaseInfo> _items;
    /**
     * Non-null while an update request is pending, and update does nothing then.
     */
    private HttpTask _updateTask;
    /**
     * 0 means no known time, and update then omits "t".
     */
    private long _lastUpdateTime;
    private String kOfficialAccountFollowCache = "my_follow_cache.dat";
    private String kKeyData = "data";
    /**
     * Public key under which the cache stores the update time.
     */
    public final static String keyLastUpdateTime = "last_update_time";

    public FollowListManager() {
        _items = new ArrayList<OfficialAccountBaseInfo>();
        loadCache();
    }

    public boolean containValue(long id) {
        // Compares by _id, not by object identity.
        return getTarget(id) != null;
    }

    /**
     * listener must be non-null, since it is called on both outcomes.
     */
    public void fouces(final OfficialAccountBaseInfo officialAccountBaseInfo, final FollowTaskListener listener) {
        HttpEngine httpEngine = AppInstances.getHttpEngine();
        final JSONObject postData = new JSONObject();

        try {
            String token = AppInstances.getAccount().getToken();
            postData.put("token", token);
            postData.put("pid", officialAccountBaseInfo._id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ServerHelper.fillHeaderInfo(postData);
        String url = ServerHelper.urlWithSuffix("/pubaccount/subscribe");
        HttpTask focusTask = new PostTask(url, httpEngine, postData,
                new HttpTask.Listener() {
                    @Override
                    public void onTaskFinish(HttpTask task) {

                        if (task.m_result._succ) {//关注成功
                            // Appends the passed object itself, with no check for an entry of the
                            // same id.
                            _items.add(officialAccountBaseInfo);
                            // The listener runs before the cache is written and notifyListUpdate
                            // is called.
                            listener.result(true, task.m_result.errMsg());
                            saveCache();
                            notifyListUpdate();
                        } else {
                            listener.result(false, task.m_result.errMsg());
                        }
                    }
                }
        );

        focusTask.execute();
    }

    public void cancelFocus(final OfficialAccountBaseInfo officialAccountBaseInfo, final FollowTaskListener listener) {
        HttpEngine httpEngine = AppInstances.getHttpEngine();
        final JSONObject postData = new JSONObject();
        try {
            String token = AppInstances.getAccount().getToken();
            postData.put("token", token);
            postData.put("pid", officialAccountBaseInfo._id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ServerHelper.fillHeaderInfo(postData);

        String url = ServerHelper.urlWithSuffix("/pubaccount/unsubscribe");
        HttpTask focusCancelTask = new PostTask(url, httpEngine, postData,
                new HttpTask.Listener() {
                    @Override
                    public void onTaskFinish(HttpTask task) {
                        if (task.m_result._succ) {
                            // The listener runs while the account is still in the list; it is
                            // removed right after.
                            listener.result(true, task.m_result.errMsg());
                            removeTarget(officialAccountBaseInfo);
                            saveCache();
                            notifyListUpdate();
                        } else {
                            listener.result(false, task.m_result.errMsg());
                        }
                    }
                }
        );
        focusCancelTask.execute();
    }

    private OfficialAccountBaseInfo getTarget(long id) {
        OfficialAccountBaseInfo target = null;
        for (OfficialAccountBaseInfo accountBaseInfo : _items) {
            // Only the first match is returned; the result is null when no item has the id.
            if (accountBaseInfo._id == id) {
                target = accountBaseInfo;
                break;
            }
        }
        return target;
    }

    private void removeTarget(OfficialAccountBaseInfo targetIn) {
        OfficialAccountBaseInfo target = getTarget(targetIn._id);
        // The lookup is by id, so a different object with the same id is still removed. With no
        // match, nothing is removed.
        _items.remove(target);
    }

    @Override
    public int itemCount() {
        return _items.size();
    }

    @Override
    public OfficialAccountBaseInfo itemAt(int index) {
        // Unlike QueryList.itemAt, an out-of-range index throws from ArrayList.get instead of
        // giving null.
        return _items.get(index);
    }

    public void update() {
        if (_updateTask == null) {
            final JSONObject postData = new JSONObject();
            ServerHelper.fillHeaderInfo(postData);

            try {
                String token = AppInstances.getAccount().getToken();
                postData.put("token", token);
                // The first update, or one after clear, sends no "t".
                if (_lastUpdateTime != 0){
                    postData.put("t",_lastUpdateTime);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            HttpEngine httpEngine = AppInstances.getHttpEngine();
            String url = ServerHelper.urlWithSuffix("/my/subscribe");
            _updateTask = new PostTask(url, httpEngine, postData,
                    new HttpTask.Listener() {
                        @Override
                        public void onTaskFinish(HttpTask task) {
                            // Cleared first, so a later update can start whatever the outcome,
                            // failure included.
                            _updateTask = null;
                            if (task.m_result._succ) {
                                JSONObject msg = task.m_result._data;
                                JSONArray jsonArray = msg.optJSONArray("list");
                                // A failed request, or a reply without "list", leaves the items,
                                // the time and the cache unchanged.
                                if (jsonArray != null) {
                                    _items.clear();
                                    // A reply without "t" sets the time back to 0.
                                    _lastUpdateTime = msg.optLong("t");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        try {
                                            JSONObject jo = jsonArray.getJSONObject(i);
                                            OfficialAccountBaseInfo officialAccountBaseInfo = new OfficialAccountBaseInfo();
                                            officialAccountBaseInfo.parseJSONObject(jo);
                                            _items.add(officialAccountBaseInfo);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // The cache and notifyListUpdate see the replaced list only
                                    // after the whole array is read.
                                    saveCache();
                                    notifyListUpdate();
                                }
                            }
                        }
                    }
            );

            _updateTask.execute();
        }
    }

    public void clear(){
        _items.clear();
        // Resetting the time makes the next update send no "t". The empty list is also written to
        // the cache, so it stays empty on the next load.
        _lastUpdateTime = 0;
        saveCache();
        notifyListUpdate();
    }

    private void loadCache(){
        String cachePath = getCachePath();
        JSONObject jo = FileEx.loadFromFile(new File(cachePath),"GBK");
        if (jo != null){
            JSONArray jsonArray = jo.optJSONArray(kKeyData);
            // A missing time reads as 0.
            _lastUpdateTime = jo.optLong(keyLastUpdateTime);
            // Entries that are not objects are printed and skipped, as in update.
            for (int i=0;i<jsonArray.length();i++){
                try {
                    JSONObject oc = jsonArray.getJSONObject(i);
                    OfficialAccountBaseInfo officialAccountBaseInfo = new OfficialAccountBaseInfo();
                    officialAccountBaseInfo.parseJSONObject(oc);
                    _items.add(officialAccountBaseInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void saveCache(){
        JSONObject jo = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            for (OfficialAccountBaseInfo officialAccountBaseInfo:_items){
                // Items are written with serializeTo and read back by loadCache with
                // parseJSONObject, so the two formats must match.
                JSONObject ojo = officialAccountBaseInfo.serializeTo();
                jsonArray.put(ojo);
            }
            jo.put(kKeyData,jsonArray);
            jo.put(keyLastUpdateTime,_lastUpdateTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A JSONException is only printed, and the file is still written with whatever fields were
        // put.
        FileEx.saveToFile(jo,new File(getCachePath()),"GBK");
    }

    private String getCachePath(){
        return AppInstances.getPathManager().dataDir() + kOfficialAccountFollowCache;
    }
}
