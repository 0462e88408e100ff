/*
 * Holds a named group of subscribed public accounts, built from JSON and serialized back in the
 * same shape (id, name, focus, pids) for the manager's cache file. Renaming and adding change
 * local state only after the server reports success, then save the manager cache. Removal works
 * the other way: the local list changes first and the server call is queued. Queued removals go
 * out as one request at a time, each carrying every account waiting at that moment. Each change to
 * the member list calls notifyListUpdate, which the group's GroupArticleList uses to force a full
 * refresh.
 */
package cn.galbelor.wread.background.subscribe.group;

import cn.cydevex.CommonListener;
import cn.cydevex.data.list.BaseList;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.util.LogEx;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;
import cn.galbelor.wread.background.subscribe.SubscribedAccountManager;
import cn.galbelor.wread.background.utils.ServerHelper;
import cn.galbelor.wread.background.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeGroup extends BaseList<PubAccountBaseInfo> {

    /**
     * Only modifyName fires this, and only after the server accepts the new name.
     */
    public interface OnGroupInfoChangedListener {
        void onGroupNameChanged();
    }

    private final ArrayList<PubAccountBaseInfo> mPubAccounts = new ArrayList<>();
    /**
     * Accounts already removed locally whose server removal isn't confirmed yet. After a failed
     * request they stay here and go out with the next removal.
     */
    private final ArrayList<PubAccountBaseInfo> mWaitingRemovePubAccounts = new ArrayList<>();
    private long id;
    private String name;
    private int focus;
    private GroupArticleList mArticleList;
    /**
     * Non-null while a removal request is in flight; removePubAccount checks it so only one
     * request runs at a time.
     */
    private HttpTask mRemovePubAccountTask;
    private HashSet<OnGroupInfoChangedListener> listeners = new HashSet<>();

    public void registerOnGroupInfoChangedListener(OnGroupInfoChangedListener l) {
        listeners.add(l);
    }

    public void unregisterOnGroupInfoChangedListener(OnGroupInfoChangedListener l) {
        listeners.remove(l);
    }

    public SubscribeGroup(JSONObject json) {
        parse(json);
    }

    /**
     * Created on first use and then reused, so there is one article list per group object and it
     * registers as a listener only once.
     */
    public GroupArticleList getArticleList() {
        if (null == mArticleList) {
            mArticleList = new GroupArticleList(this);
        }

        return mArticleList;
    }

    /**
     * Replaces the member list. Ids unknown to SubscribedAccountManager are logged and dropped, so
     * the group may hold fewer accounts than the JSON lists. Missing fields fall back to the
     * org.json opt defaults.
     */
    public SubscribeGroup parse(JSONObject json) {
        id = json.optLong("id");
        name = json.optString("name");
        focus = json.optInt("focus");

        mPubAccounts.clear();
        JSONArray pArray = json.optJSONArray("pids");
        final SubscribedAccountManager manager = AppInstances.getSubscribedAccountManager();
        for (int i = 0; null != pArray && i < pArray.length(); ++i) {
            // This local id shadows the group id field, which was already set above.
            long id = pArray.optLong(i);
            PubAccountBaseInfo info = manager.getPubAccountById(id);
            if (null != info) {
                mPubAccounts.add(info);
            } else {
                LogEx.e("can't find pub account in subscribed list, pid: " + id);
            }
        }

        // On a re-parse this tells an existing GroupArticleList to do a full refresh next time.
        notifyListUpdate();

        return this;
    }

    public JSONObject serializeTo() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("name", name);
            json.put("focus", focus);
            JSONArray adArray = new JSONArray();
            for (PubAccountBaseInfo info : mPubAccounts) {
                adArray.put(info._id);
            }
            json.put("pids", adArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }


    @Override
    public int itemCount() {
        return mPubAccounts.size();
    }

    @Override
    public PubAccountBaseInfo itemAt(int i) {
        // An out-of-range index gives null instead of throwing.
        return i >= 0 && i < mPubAccounts.size() ? mPubAccounts.get(i) : null;
    }

    public boolean hasPubAccountWithId(long id) {
        for (PubAccountBaseInfo info : mPubAccounts) {
            if (info._id == id) {
                return true;
            }
        }

        return false;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isFocus() {
        // Only a focus value of 1 counts as true.
        return 1 == focus;
    }

    /**
     * The local name changes and the cache is saved only on success, while the caller's listener
     * is told the result either way.
     */
    public void modifyName(final String newName, final CommonListener listener) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("name", newName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ServerHelper.post("/subsgroup/rename_group", json, new HttpTask.Listener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.m_result._succ) {
                    name = newName;
                    AppInstances.getSubscribeGroupManager().saveCache();

                    for (OnGroupInfoChangedListener l : listeners) {
                        l.onGroupNameChanged();
                    }
                }

                if (null != listener) {
                    listener.onFinish(task.m_result._succ, task.m_result.errMsg());
                }
            }
        });
    }

    public void addPubAccount(PubAccountBaseInfo pubAccount, final CommonListener listener) {
        ArrayList<PubAccountBaseInfo> pubAccounts = new ArrayList<>();
        pubAccounts.add(pubAccount);
        addPubAccounts(pubAccounts, listener);
    }

    public void addPubAccounts(final ArrayList<PubAccountBaseInfo> pubAccounts, final CommonListener listener) {
        JSONObject json = new JSONObject();
        try {
            json.put("gid", id);
            JSONArray jsonArray = new JSONArray();
            for (PubAccountBaseInfo pubAccount:pubAccounts) {
                jsonArray.put(pubAccount._id);
            }
            json.put("pids", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ServerHelper.post("/subsgroup/add_pubaccount", json, new HttpTask.Listener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.m_result._succ) {
                    //add pub accounts which not exist in group locally
                    ArrayList<PubAccountBaseInfo> newAccounts = new ArrayList<>();
                    for (PubAccountBaseInfo info:pubAccounts) {
                        if (!hasPubAccountWithId(info._id)) {
                            newAccounts.add(info);
                        }
                    }

                    // New accounts go to the front in the given order. For example, a group [A]
                    // that gets [B, A] becomes [B, A].
                    mPubAccounts.addAll(0, newAccounts);
                    AppInstances.getSubscribeGroupManager().saveCache();

                    notifyListUpdate();
                }

                if (null != listener) {
                    listener.onFinish(task.m_result._succ, task.m_result.errMsg());
                }
            }
        });
    }

    /**
     * The account is queued only if it was actually in the group. If a request is already running,
     * the account waits here and is sent by that request's completion handler.
     */
    public void removePubAccount(final PubAccountBaseInfo info) {
        if (removeLocalPubAccount(info._id)) {
            AppInstances.getSubscribeGroupManager().saveCache();

            mWaitingRemovePubAccounts.add(info);
            if(null == mRemovePubAccountTask){
                removePubAccountFromServer();
            }
        }
    }

    /**
     * Package-private so the manager can drop an account locally without any server call. The list
     * is changed inside the loop, but the method returns at once, so iteration never continues
     * over the modified list.
     */
    boolean removeLocalPubAccount(long id) {
        for (PubAccountBaseInfo info : mPubAccounts) {
            if (info._id == id) {
                mPubAccounts.remove(info);
                notifyListUpdate();
                return true;
            }
        }

        return false;
    }

    private void removePubAccountFromServer() {
        // The queue is copied, so accounts queued during the request are not removed from the
        // queue when it finishes. For example, [A] is sent, B is queued meanwhile, success removes
        // A, and then [B] is sent.
        final ArrayList<PubAccountBaseInfo> accounts = new ArrayList<PubAccountBaseInfo>(mWaitingRemovePubAccounts);
        JSONObject json = new JSONObject();
        try {
            json.put("gid", id);
            JSONArray jsonArray = new JSONArray();
            for (PubAccountBaseInfo pubAccount:accounts) {
                jsonArray.put(pubAccount._id);
            }
            json.put("pids", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mRemovePubAccountTask = ServerHelper.post("/subsgroup/remove_pubaccount", json, new HttpTask.Listener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                // Cleared first, so after a failure the next removePubAccount call can start a new
                // request for everything still queued.
                mRemovePubAccountTask = null;
                if (task.m_result._succ) {
                    mWaitingRemovePubAccounts.removeAll(accounts);
                    if (!mWaitingRemovePubAccounts.isEmpty()) {
                        removePubAccountFromServer();
                    }
                }
                else{
                    ToastUtil.showLENGTH_SHORT(task.m_result.errMsg());
                }

            }
        });
    }
}
