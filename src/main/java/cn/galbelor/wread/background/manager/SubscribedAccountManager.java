/*
 * Holds the user's list of subscribed official accounts, seeded from a GBK-encoded JSON cache file
 * and refreshed from the server. Subscribe, batch subscribe and unsubscribe each post the account
 * token and ids. On success they change the local list, write the cache, notify list listeners and
 * call update() to fetch the server's list. update() replaces the list with the server's and keeps
 * the server's "t" value, which is sent with the next refresh and stored in the cache alongside
 * the items. Accounts are matched by their _id.
 */
package cn.galbelor.wread.background.manager;

import android.text.TextUtils;

import cn.cydevex.data.list.BaseList;
import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.cydevex.util.file.FileEx;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.OfficialAccountBaseInfo;
import cn.galbelor.wread.background.utils.ServerConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscribedAccountManager extends BaseList<OfficialAccountBaseInfo> {
    private String kOfficialAccountFollowCache = "my_follow_cache.dat";
    private String kKeyData = "data";

    /**
     * Non-null only while a refresh is in flight; update() uses it to allow one request at a time.
     */
    private HttpTask _updateTask;
    private ArrayList<OfficialAccountBaseInfo> _items;

    /**
     * Server "t" value from the last refresh, or 0 when there is none; it is sent back as "t" by
     * the next refresh.
     */
    private int _lastUpdateTime;

    public static final String keyLastUpdateTime = "last_update_time";


    public interface FollowTaskListener{
        public void result(boolean succ, String errMsg);
    }


    public SubscribedAccountManager(){
        _items = new ArrayList<OfficialAccountBaseInfo>();
        loadCache();
    }

    public boolean containValue(long id){
        return getTarget(id) != null;
    }

    public void fouces(final OfficialAccountBaseInfo officialAccountBaseInfo, final FollowTaskListener followTaskListener){
        // Each request reports its result to the listener it was started with.

        JSONObject postData = new JSONObject();
        try {
            String token = AppInstances.getAccount().getToken();
            postData.put("token", token);
            postData.put("pid", officialAccountBaseInfo._id);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        ServerConfig.fillHeaderInfo(postData);

        HttpEngine engine = AppInstances.getHttpEngine();
        String url= ServerConfig.urlWithSuffix("/pubaccount/subscribe");
        HttpTask focusTask = new PostTask(url, engine, postData, new HttpTask.Listener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.m_result._succ){
                    // The id check keeps a repeated subscribe from listing the account twice.
                    if (getTarget(officialAccountBaseInfo._id) == null){
                        _items.add(officialAccountBaseInfo);
                    }
                    if (followTaskListener != null){
                        followTaskListener.result(true, task.m_result.errMsg());
                    }
                    saveCache();
                    notifyListUpdate();
                    update();// 加入成功后立即更新一次列表
                } else if (followTaskListener != null){
                    followTaskListener.result(false, task.m_result.errMsg());
                }
            }
        });
        focusTask.execute();
    }

    /**
     * Same flow as fouces, but it sends all ids in one "pids" array. On success, each account not
     * already listed is appended in the set's iteration order.
     */
    public void foucesList(final HashSet<OfficialAccountBaseInfo> accountBaseInfos, final FollowTaskListener followTaskListener){
        JSONObject postData = new JSONObject();
        try {
            String token = AppInstances.getAccount().getToken();
            postData.put("token", token);
            JSONArray array = new JSONArray();
            for (OfficialAccountBaseInfo info : accountBaseInfos){
                array.put(info._id);
            }
            postData.put("pids", array);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        ServerConfig.fillHeaderInfo(postData);

        HttpEngine engine = AppInstances.getHttpEngine();
        String url= ServerConfig.urlWithSuffix("/pubaccount/subscribe");
        HttpTask focusTask = new PostTask(url, engine, postData, new HttpTask.Listener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.m_result._succ){
                    for (OfficialAccountBaseInfo info : accountBaseInfos) {
                        if (getTarget(info._id) == null) {
                            _items.add(info);
                        }
                    }
                    if (followTaskListener != null){
                        followTaskListener.result(true, task.m_result.errMsg());
                    }
                    saveCache();
                    notifyListUpdate();
                    update();// 加入成功后立即更新一次列表
                } else if (followTaskListener != null){
                    followTaskListener.result(false, task.m_result.errMsg());
                }
            }
        });
        focusTask.execute();
    }

    public void cancelFocus(final OfficialAccountBaseInfo officialAccountBaseInfo, final FollowTaskListener followTaskListener){
        JSONObject postData = new JSONObject();
        try {
            String token = AppInstances.getAccount().getToken();
            postData.put("token", token);
            postData.put("pid", officialAccountBaseInfo._id);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        ServerConfig.fillHeaderInfo(postData);

        HttpEngine engine = AppInstances.getHttpEngine();
        String url= ServerConfig.urlWithSuffix("/pubaccount/unsubscribe");
        HttpTask focusCancelTask = new PostTask(url, engine, postData, new HttpTask.Listener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.m_result._succ){
                    // The listener is told before the account is removed, so during the callback
                    // the list still contains it.
                    if (followTaskListener != null){
                        followTaskListener.result(true, task.m_result.errMsg());
                    }
                    removeTarget(officialAccountBaseInfo);
                    saveCache();
                    notifyListUpdate();
                    update();
                } else if (followTaskListener != null){
                    followTaskListener.result(false, task.m_result.errMsg());
                }
            }
        });
        focusCancelTask.execute();
    }


    // 如果不存在，返回null
    private OfficialAccountBaseInfo getTarget(long id){
        for (OfficialAccountBaseInfo info : _items){
            if (info._id == id) return info;
        }
        return null;
    }

    /**
     * When the id is not listed, getTarget gives null and the removal leaves the list unchanged.
     */
    private void removeTarget(OfficialAccountBaseInfo officialAccountBaseInfo){
        OfficialAccountBaseInfo item = getTarget(officialAccountBaseInfo._id);
        _items.remove(item);
    }

    @Override
    public int itemCount() {
        return _items.size();
    }

    @Override
    public OfficialAccountBaseInfo itemAt(int index) {
        return _items.get(index);
    }

    public int getUpdateTime(){
        return _lastUpdateTime;
    }

    public void update(){
        // Returns without doing anything while a refresh is running or when no token is set. The
        // update() called after a subscribe is therefore dropped if an earlier refresh is still
        // pending.
        if (_updateTask == null && !TextUtils.isEmpty(AppInstances.getAccount().getToken())){
            JSONObject postData = new JSONObject();
            ServerConfig.fillHeaderInfo(postData);

            try {
                // The first refresh, or one after clear(), omits "t".
                if (_lastUpdateTime != 0){
                    postData.put("t", _lastUpdateTime);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            HttpEngine engine = AppInstances.getHttpEngine();
            String url = ServerConfig.urlWithSuffix("/my/subscribe");
            _updateTask= new PostTask(url, engine, postData, new HttpTask.Listener() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    // Cleared first, so a later update() can start even when this request failed.
                    _updateTask = null;
                    if (task.m_result._succ){
                        JSONObject data = task.m_result._data;
                        JSONArray array = data.optJSONArray("list");
                        // Without a "list" array, the current items and time are kept. With one,
                        // the list is replaced wholesale, and "t" falls back to the previous value
                        // when absent.
                        if (array != null){
                            _items.clear();
                            _lastUpdateTime = data.optInt("t", _lastUpdateTime);
                            for (int i = 0; i < array.length(); i++){
                                try {
                                    JSONObject object = array.getJSONObject(i);
                                    OfficialAccountBaseInfo officialAccountBaseInfo = new OfficialAccountBaseInfo();
                                    officialAccountBaseInfo.parseJSONObject(object);
                                    _items.add(officialAccountBaseInfo);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            saveCache();
                            notifyListUpdate();
                        }
                    }
                }
            });
            _updateTask.execute();
        }
    }

    public void clear(){
        _items.clear();
        // Resetting the time makes the next refresh omit "t".
        _lastUpdateTime = 0;
        saveCache();
        notifyListUpdate();
    }

    /**
     * Prepends the accounts whose ids are not yet listed, keeping their order. For example, with
     * [A, B] listed and [C, A] passed, the list becomes [C, A, B]. Nothing is saved or announced
     * when all are already present.
     */
    public void addItemsToFront(Collection<OfficialAccountBaseInfo> items){
        ArrayList<OfficialAccountBaseInfo> newItems = new ArrayList<OfficialAccountBaseInfo>();
        for (OfficialAccountBaseInfo item : items){
            if (getTarget(item._id) == null){
                newItems.add(item);
            }
        }
        if (!newItems.isEmpty()){
            _items.addAll(0, newItems);
            saveCache();
            notifyListUpdate();
        }
    }

    private void loadCache(){
        String cachePath = getCachePath();
        // Runs in the constructor, so the cached list is available before any refresh. When
        // loadFromFile returns null, the list starts empty and the time stays 0.
        JSONObject object = FileEx.loadFromFile(new File(cachePath), "GBK");
        if (object != null){
            JSONArray jsonArray = object.optJSONArray(kKeyData);
            // optInt gives 0 when the time is absent, so the first refresh then omits "t".
            _lastUpdateTime = object.optInt(keyLastUpdateTime);
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    OfficialAccountBaseInfo officialAccountBaseInfo = new OfficialAccountBaseInfo();
                    officialAccountBaseInfo.parseJSONObject(obj);
                    _items.add(officialAccountBaseInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the whole list plus the time in GBK, the encoding loadCache reads back.
     */
    private void saveCache(){
        JSONObject object = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (OfficialAccountBaseInfo officialAccountBaseInfo : _items){
                JSONObject data = officialAccountBaseInfo.serializeTo();
                array.put(data);
            }
            object.put(kKeyData, array);
            object.put(keyLastUpdateTime, _lastUpdateTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FileEx.saveToFile(object, new File(getCachePath()), "GBK");
    }

    private String getCachePath(){
        return AppInstances.getPathManager().dataDir() + kOfficialAccountFollowCache;
    }
}
