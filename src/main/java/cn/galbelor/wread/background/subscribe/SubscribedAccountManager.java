/*
 * Keeps the user's subscribed public accounts in memory and mirrors them, with the server's list
 * timestamp, to a GBK JSON cache file that the constructor loads. Subscribing and unsubscribing
 * post to the server; on success they edit the local list, rewrite the cache, call
 * notifyListUpdate and then run update() to resync. update() posts the stored timestamp, replaces
 * the whole list when the reply carries one, and passes the reply's groups to the subscribe group
 * manager. SubscribedArticleList reads getUpdateTime() to choose between a full and an incremental
 * article refresh.
 */
package cn.galbelor.wread.background.subscribe;

import android.text.TextUtils;

import cn.cydevex.data.list.BaseList;
import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.cydevex.util.LogEx;
import cn.cydevex.util.file.FileEx;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;
import cn.galbelor.wread.background.data.PubAccountFrom;
import cn.galbelor.wread.background.utils.ServerHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscribedAccountManager extends BaseList<PubAccountBaseInfo> {
    /**
     * Cache-file key for _lastUpdateTime, which is saved and loaded together with the account
     * list.
     */
    private static final String keyLastUpdateTime = "subs_and_group_lt";

    public interface FollowTaskListener {
        void result(boolean succ, String msg);
    }

    private static final String kCacheFileName = "my_follow_cache.dat";

    private static final String kKeyData = "data";

    /**
     * Order is cache order after loading, server order after update(), and newly subscribed
     * accounts are appended at the end.
     */
    private ArrayList<PubAccountBaseInfo> _items;
    /**
     * Non-null only while an update request is in flight, so repeated update() calls send one
     * request; the callback clears it before anything else so a later call can start a new one.
     */
    private HttpTask _updateTask;

    // 公众号列表的服务器时间戳
    private int _lastUpdateTime;

    public SubscribedAccountManager() {
        _items = new ArrayList<>();
        // The cached list is read synchronously here, so itemCount() and lookups work before any
        // network reply.
        loadCache();
    }

    public boolean containValue(long pid) {
        return getPubAccountById(pid) != null;
    }

    public void subscribe(PubAccountFrom from, final PubAccountBaseInfo pubAccount,
                          final FollowTaskListener followTaskListener) {

        // A single account goes through the batch path as a one-element list, so both cases share
        // one request and one callback.
        ArrayList<PubAccountBaseInfo> pubAccounts = new ArrayList<>();
        pubAccounts.add(pubAccount);

        subscribeList(from, pubAccounts, followTaskListener);

    }

    public void subscribeList(PubAccountFrom from, final Collection<PubAccountBaseInfo> pubAccounts,
                              final FollowTaskListener followTaskListener) {

        LogEx.i("from: " + from.toString());

        JSONObject postData = new JSONObject();
        // A JSONException is only logged and the request is still sent with whatever fields were
        // already put.
        try {
            String token = AppInstances.getAccount().getToken();
            postData.put("token", token);

            JSONArray pids = new JSONArray();
            for (PubAccountBaseInfo pubAccount : pubAccounts)
                pids.put(pubAccount._id);
            postData.put("pids", pids);
            postData.put("from", PubAccountFrom.toString(from));
            // `from` is compared by reference with the constants, so at most one of search_key,
            // rank_type and topic_id is added.
            if (PubAccountFrom.kSearch == from) {
                LogEx.i("searchKey: " + from.searchKey);
                postData.put("search_key", from.searchKey);
            }
            if (PubAccountFrom.kRank == from) {
                LogEx.i("rankType: " + from.rankType);
                postData.put("rank_type", from.rankType);
            }

            if (PubAccountFrom.kTopic == from) {
                LogEx.i("topicId: " + from.topicId);
                postData.put("topic_id", from.topicId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ServerHelper.fillHeaderInfo(postData);
        HttpEngine httpEngine = AppInstances.getHttpEngine();
        String url = ServerHelper.urlWithSuffix("/pubaccount/subscribe");
        HttpTask focusTask = new PostTask(url, httpEngine, postData, new HttpTask.Listener() {
            @Override
            public void onTaskFinish(HttpTask taskObj) {
                // Only on success: accounts already present by id are skipped, and because each
                // added account is found by the next lookup, a duplicate id inside the batch is
                // also added once. On failure the local list is untouched, and the listener gets
                // the success flag and error message either way.
                if (taskObj.m_result._succ) {
                    for (PubAccountBaseInfo pubAccount : pubAccounts) {
                        if (getPubAccountById(pubAccount._id) == null)
                            _items.add(pubAccount);
                    }
                    saveCache();
                    notifyListUpdate();
                    // Pulls the server's list after the local change; this does nothing if an
                    // update is already running or there is no token.
                    update();
                }
                if (followTaskListener != null)
                    followTaskListener.result(taskObj.m_result._succ, taskObj.m_result.errMsg());
            }
        });
        focusTask.execute();
    }

    public void cancelSubscribe(PubAccountBaseInfo officialAccountBaseInfo,
                                final FollowTaskListener followTaskListener) {
        // The id is captured as a final value so the callback can look up the entry that is
        // actually stored in _items.
        final long pid = officialAccountBaseInfo._id;
        JSONObject postData = new JSONObject();
        try {
            String token = AppInstances.getAccount().getToken();
            postData.put("token", token);
            postData.put("pid", pid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ServerHelper.fillHeaderInfo(postData);
        HttpEngine httpEngine = AppInstances.getHttpEngine();
        String url = ServerHelper.urlWithSuffix("/pubaccount/unsubscribe");
        HttpTask focusCancelTask = new PostTask(url, httpEngine, postData, new HttpTask.Listener() {
            @Override
            public void onTaskFinish(HttpTask taskObj) {
                if (taskObj.m_result._succ) {
                    // The stored instance is looked up by id, not the argument, so remove() finds
                    // it even when the caller holds a different object with the same id.
                    PubAccountBaseInfo pubAccount = getPubAccountById(pid);
                    if (pubAccount != null) {
                        _items.remove(pubAccount);
                        saveCache();
                        notifyListUpdate();
                        // The group manager is told only when the account was really in the local
                        // list.
                        AppInstances.getSubscribeGroupManager().onSubscribedPubAccountRemoved(pid);
                    }
                    // Resync runs after any successful unsubscribe, even when the account was not
                    // held locally.
                    update();
                }
                if (followTaskListener != null)
                    followTaskListener.result(taskObj.m_result._succ, taskObj.m_result.errMsg());
            }
        });
        focusCancelTask.execute();
    }

    /**
     * Linear scan that returns the first entry with the id, or null when none matches.
     */
    public PubAccountBaseInfo getPubAccountById(long id) {
        for(PubAccountBaseInfo pubAccount : _items) {
            if (pubAccount._id == id)
                return pubAccount;
        }
        return null;
    }

    @Override
    public int itemCount() {
        return _items.size();
    }

    @Override
    public PubAccountBaseInfo itemAt(int i) {
        return _items.get(i);
    }

    public int getUpdateTime() {
        return _lastUpdateTime;
    }

    public void update() {
        // Skips the request while one is pending or when the account token is empty.
        if (_updateTask != null || TextUtils.isEmpty(AppInstances.getAccount().getToken()))
            return;

        JSONObject postData = new JSONObject();
        ServerHelper.fillHeaderInfo(postData);
        try {
            // "t" is sent only when an earlier sync or the cache stored a non-zero timestamp;
            // after clear() or on a fresh install it is left out.
            if (_lastUpdateTime != 0)
                postData.put("t", _lastUpdateTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpEngine httpEngine = AppInstances.getHttpEngine();
        String url = ServerHelper.urlWithSuffix("/my/subscribe_and_group");
        _updateTask = new PostTask(url, httpEngine, postData, new HttpTask.Listener() {
            @Override
            public void onTaskFinish(HttpTask taskObj) {
                _updateTask = null;
                if (taskObj.m_result._succ) {
                    JSONObject data = taskObj.m_result._data;
                    JSONArray itemList = data.optJSONArray("list");
                    // The list and timestamp are replaced only when the reply has "list"; without
                    // it both are kept. A missing "t" keeps the old timestamp.
                    if (itemList != null) {
                        _items.clear();
                        _lastUpdateTime = data.optInt("t", _lastUpdateTime);
                        PubAccountBaseInfo pubAccount;
                        // An entry that fails to parse is logged and skipped, and the rest of the
                        // list is still kept.
                        for (int i = 0; i < itemList.length(); ++i) {
                            try {
                                JSONObject jo = itemList.getJSONObject(i);
                                pubAccount = new PubAccountBaseInfo();
                                pubAccount.parseJSONObject(jo);
                                _items.add(pubAccount);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        saveCache();
                        notifyListUpdate();
                    }
                    // Groups are handed over on every successful reply, even one without "list";
                    // optJSONArray gives null when "groups" is absent.
                    AppInstances.getSubscribeGroupManager().parseGroups(data.optJSONArray("groups"));
                }
            }
        });
        _updateTask.execute();
    }

    /**
     * Resetting the timestamp to 0 makes the next update() leave out "t", and the now-empty list
     * is written to the cache file.
     */
    public void clear() {
        _items.clear();
        _lastUpdateTime = 0;
        saveCache();
        notifyListUpdate();
        AppInstances.getSubscribeGroupManager().clear();
    }

    private void loadCache() {
        String filePath = getCachePath();
        JSONObject jsonFormatData = FileEx.loadFromFile(new File(filePath), "GBK");
        JSONArray cacheData = null;
        PubAccountBaseInfo pubAccount;
        if (jsonFormatData != null) {
            cacheData = jsonFormatData.optJSONArray(kKeyData);
            // optInt gives 0 when the key is missing, which matches the "never synced" state.
            _lastUpdateTime = jsonFormatData.optInt(keyLastUpdateTime);
            for (int i = 0; cacheData != null && i < cacheData.length(); ++i) {
                try {
                    JSONObject jo = cacheData.getJSONObject(i);
                    pubAccount = new PubAccountBaseInfo();
                    pubAccount.parseJSONObject(jo);
                    _items.add(pubAccount);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the same two keys and the same GBK encoding that loadCache reads, so a saved file can
     * be loaded back.
     */
    private void saveCache() {
        JSONObject jsonFormatData = new JSONObject();
        try {
            JSONArray cacheData = new JSONArray();
            for (PubAccountBaseInfo pubAccount : _items) {
                JSONObject jo = pubAccount.serializeTo();
                cacheData.put(jo);
            }
            jsonFormatData.put(kKeyData, cacheData);
            jsonFormatData.put(keyLastUpdateTime, _lastUpdateTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FileEx.saveToFile(jsonFormatData, new File(getCachePath()), "GBK");
    }

    private String getCachePath() {
        // The file name is appended directly to dataDir() with no separator added.
        return AppInstances.getPathManager().dataDir() + kCacheFileName;
    }
}
