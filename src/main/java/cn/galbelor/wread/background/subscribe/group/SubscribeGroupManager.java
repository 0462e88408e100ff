/*
 * Keeps the single list of the user's subscribe groups, loaded from a GBK-encoded JSON cache file
 * when the instance is first created and written back after every change. Creating and deleting
 * groups go to the server and change the local list only on success. parseGroups replaces the
 * whole list from server data but reuses existing SubscribeGroup objects for known ids, so their
 * article lists and listeners survive. It also tracks a selected group, where null, or id
 * kGroupIdNone, means no group is selected. Selection listeners fire when the selected object
 * changes, including when a list change removes the selected group.
 */
package cn.galbelor.wread.background.subscribe.group;

import cn.cydevex.CommonListener;
import cn.cydevex.data.list.BaseList;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.util.file.FileEx;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.PubAccountBaseInfo;
import cn.galbelor.wread.background.subscribe.SubscribedAccountManager;
import cn.galbelor.wread.background.utils.ServerHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeGroupManager extends BaseList<SubscribeGroup> {

    /**
     * Display name returned by getSelectedGroupName when no group is selected.
     */
    public static final String kGroupNameNone = "全部";
    /**
     * Id meaning "no group". getGroupByGid returns null for it, so selecting it clears the
     * selection.
     */
    public static final long kGroupIdNone = 0;
    private static SubscribeGroupManager sInstance;
    private static final String kKeyGroups = "groups";
    public  static final int kMaxGroupNameLen = 10;
    private static final String kCacheFileName = "SubscribeGroupManager";
    private ArrayList<SubscribeGroup> mGroupList = new ArrayList<>();
    private SubscribeGroup mSelectedGroup;
    private HashSet<OnSelectedGroupChangeListener> mOnSelectedGroupChangeListeners = new HashSet<>();

    private SubscribeGroupManager(){
        loadCache();
    }

    /**
     * Created lazily without synchronization; the first call reads the cache file.
     */
    public static SubscribeGroupManager getsInstance(){
        if(null == sInstance){
            sInstance = new SubscribeGroupManager();
        }
        return sInstance;
    }

    public interface OnSelectedGroupChangeListener {
        void onSelectedGroupChange();
    }

    public void registerOnSelectedGroupChangeListener(OnSelectedGroupChangeListener listener) {
        mOnSelectedGroupChangeListeners.add(listener);
    }

    public void unregisterOnSelectedGroupChangeListener(OnSelectedGroupChangeListener listener) {
        mOnSelectedGroupChangeListeners.remove(listener);
    }

    /**
     * The selection compares objects, not ids. Selecting the current group's id again does
     * nothing, and an unknown id selects null and notifies listeners if something was selected
     * before.
     */
    public void selectGroup(long groupId) {
        final SubscribeGroup group = getGroupByGid(groupId);

        if (mSelectedGroup != group) {
            mSelectedGroup = group;

            for (OnSelectedGroupChangeListener l:mOnSelectedGroupChangeListeners) {
                l.onSelectedGroupChange();
            }
        }
    }

    public SubscribeGroup getSelectedGroup() {
        return mSelectedGroup;
    }

    public long getSelectedGroupId() {
        return mSelectedGroup != null ? mSelectedGroup.getId() : kGroupIdNone;
    }

    public String getSelectedGroupName() {
        return mSelectedGroup != null ? mSelectedGroup.getName() : kGroupNameNone;
    }

    /**
     * Looks up the selected id again in the current list. If that group is gone, the selection
     * becomes null and listeners fire. If parseGroups reused the same object, nothing fires.
     */
    private void updateSelectGroup() {
        if (mSelectedGroup != null) {
            selectGroup(mSelectedGroup.getId());
        }
    }

    private void loadCache() {
        String cachePath = getCachePath();
        // If the file can't be loaded (null result), the group list stays empty.
        JSONObject json = FileEx.loadFromFile(new File(cachePath), "GBK");
        if (json != null) {
            parseGroups(json.optJSONArray(kKeyGroups));
        }
    }

    private String getCachePath(){
        return AppInstances.getPathManager().dataDir() + kCacheFileName;
    }

    /**
     * Also clears any selection, because updateSelectGroup no longer finds the selected id.
     */
    public void clear() {
        mGroupList.clear();
        saveCache();
        notifyListUpdate();
        updateSelectGroup();
    }

    @Override
    public int itemCount() {
        return mGroupList.size();
    }

    @Override
    public SubscribeGroup itemAt(int i) {
        return i >= 0 && i < mGroupList.size() ? mGroupList.get(i) : null;
    }

    /**
     * Returns the subscribed accounts that belong to no group, in the account manager's order, by
     * checking every group for each account.
     */
    public ArrayList<PubAccountBaseInfo> getNoGroupPubAccounts() {
        ArrayList<PubAccountBaseInfo> accounts = new ArrayList<>();
        SubscribedAccountManager accountManager = AppInstances.getSubscribedAccountManager();
        for (int i = 0; i < accountManager.itemCount(); ++i) {
            PubAccountBaseInfo account = accountManager.itemAt(i);
            for (SubscribeGroup group:mGroupList) {
                if (group.hasPubAccountWithId(account._id)) {
                    account = null;
                    break;
                }
            }

            if (null != account) {
                accounts.add(account);
            }
        }

        return accounts;
    }

    /**
     * Only asks the account manager to update; nothing here changes the groups directly.
     */
    public void update() {
        AppInstances.getSubscribedAccountManager().update();
    }

    public void createGroup(final String name, final CommonListener listener) {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ServerHelper.post("/subsgroup/create_group", json, new HttpTask.Listener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.m_result._succ) {
                    // A success response without a "group" object is turned into a failure with a
                    // parse error message, so the listener sees false.
                    JSONObject json = task.m_result._data.optJSONObject("group");
                    if (null == json) {
                        task.m_result._succ = false;
                        task.m_result.setErrMsg("解析数据错误");
                    } else {
                        // New groups are added at the end of the list.
                        mGroupList.add(new SubscribeGroup(json));
                        saveCache();
                        notifyListUpdate();
                    }
                }

                if (null != listener) {
                    listener.onFinish(task.m_result._succ, task.m_result.errMsg());
                }

            }
        });
    }

    public void deleteGroup(final long gid, final CommonListener listener) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", gid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ServerHelper.post("/subsgroup/delete_group", json, new HttpTask.Listener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.m_result._succ) {
                    // Removes only the first group with this id. The cache is saved and listeners
                    // are notified even if no group matched.
                    for (int i = 0; i < mGroupList.size(); ++i) {
                        if (mGroupList.get(i).getId() == gid) {
                            mGroupList.remove(i);
                            break;
                        }
                    }

                    saveCache();

                    notifyListUpdate();
                    updateSelectGroup();
                }

                if (null != listener) {
                    listener.onFinish(task.m_result._succ, task.m_result.errMsg());
                }
            }
        });
    }

    /**
     * Makes the account belong to exactly the groups in gids. Adds are asynchronous, so at the
     * first needed add this returns and the callback runs the whole pass again. Removals are
     * local-first, so a repeated pass skips them. For example, with G1 holding A and gids {G2,
     * G3}: pass 1 removes A from G1 and adds it to G2, pass 2 adds it to G3, and pass 3 finds
     * nothing left and reports true. The first failed add reports false and stops the chain.
     */
    public void setPubAccountGroups(final PubAccountBaseInfo pubAccount, final Collection<Long> gids, final CommonListener listener) {
        for (SubscribeGroup group:mGroupList) {
            if (!gids.contains(group.getId())) {
                if (group.hasPubAccountWithId(pubAccount._id)) {
                    group.removePubAccount(pubAccount);
                }
            } else if (!group.hasPubAccountWithId(pubAccount._id)) {
                group.addPubAccount(pubAccount, new CommonListener() {
                    @Override
                    public void onFinish(boolean res, String tips) {
                        if (res) {
                            setPubAccountGroups(pubAccount, gids, listener);
                        } else if (null != listener ) {
                            listener.onFinish(false, tips);
                        }
                    }
                });

                return;
            }
        }

        if (null != listener ) {
            listener.onFinish(true, null);
        }
    }

    /**
     * Exact, case-sensitive match; name must not be null because equals is called on it.
     */
    public boolean hasGroupWithName(String name) {
        for (SubscribeGroup group:mGroupList) {
            if (name.equals(group.getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * A null array is ignored and non-object entries are skipped. Groups missing from the array
     * are dropped. Reused groups are re-parsed, so their article lists do a full refresh next
     * time.
     */
    public void parseGroups(JSONArray arrGroup) {
        if (null == arrGroup) return;

        ArrayList<SubscribeGroup> groupList = new ArrayList<>();

        for (int i = 0; i < arrGroup.length(); ++i) {
            JSONObject json = arrGroup.optJSONObject(i);
            if (null == json) continue;

            long gid = json.optLong("id");
            SubscribeGroup group = getGroupByGid(gid);
            if (null != group) {
                group.parse(json);
            } else {
                group = new SubscribeGroup(json);
            }

            groupList.add(group);
        }

        // The list is replaced as a whole, so its order matches the server array.
        mGroupList = groupList;

        saveCache();

        notifyListUpdate();

        updateSelectGroup();
    }

    /**
     * Public because SubscribeGroup calls it after its own changes; the whole list is rewritten
     * each time.
     */
    public void saveCache() {
        JSONObject json = new JSONObject();
        try {
            JSONArray arr = new JSONArray();
            for (SubscribeGroup unit : mGroupList) {
                JSONObject unitJson = unit.serializeTo();
                arr.put(unitJson);
            }
            json.put(kKeyGroups, arr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        FileEx.saveToFile(json, new File(getCachePath()), "GBK");
    }


    /**
     * Linear search that returns the first group with a matching id.
     */
    public SubscribeGroup getGroupByGid(long gid){
        if(kGroupIdNone == gid){
            return null;
        }
        for(int n = 0; n < mGroupList.size(); n++){
            if(mGroupList.get(n).getId() == gid){
                return mGroupList.get(n);
            }
        }
        return null;
    }

    /**
     * Removes the account locally from every group without any server call, and writes the cache
     * only if at least one group changed.
     */
    public void onSubscribedPubAccountRemoved(long pid) {
        boolean remove = false;
        for (SubscribeGroup group:mGroupList) {
            if (group.removeLocalPubAccount(pid)) {
                remove = true;
            }
        }

        if (remove) {
            saveCache();
        }
    }
}
