/*
 * Asks the server whether a newer Android build exists and records the answer in the common
 * preferences. execute posts the header info, and onTaskFinish then either stores the offered
 * version and its flags or clears the flags. It next notifies every state listener and finally the
 * single check listener, which also receives failures with the error message. canUpdate and
 * updateAgain are public fields loaded from preferences at construction. Unregistering the last
 * listener of both kinds cancels the running request.
 */
package cn.galbelor.wread.background.manager;

import android.content.SharedPreferences;

import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.galbelor.wread.background.AppController;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.data.ReportDataUnit;
import cn.galbelor.wread.background.utils.ServerHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class CheckUpdateManager implements HttpTask.Listener {
    //检测更新结果
    public interface OnCheckUpdateListener {
        void onCheckUpdateFinish(boolean succeed, boolean canUpdate, ReportDataUnit data, String errorMsg);
    }

    public interface OnUpdateStateChangeListener{
        void onUpdateStateChanged();
    }

    /**
     * True when the offered version name differs from the one stored by the previous positive
     * check.
     */
    public boolean updateAgain = false;
    public boolean canUpdate = false;
    /**
     * Overwritten by each execute call, so cancel acts only on the latest request.
     */
    private HttpTask task;
    private OnCheckUpdateListener checkUpdateListener;
    private ArrayList<OnUpdateStateChangeListener> updateStateChangeListeners = new ArrayList<>();

    public static final String KEY_CAN_UPDATE = "can_update";

    public static final String KEY_CAN_UPDATE_AGAIN = "can_update_again";

    public static final String KEY_LAST_UPDATE_VERSIONAME = "update_version_name";
    private SharedPreferences sPref;

    public CheckUpdateManager() {
        sPref = AppController.instance().getCommonPreference();
        loadDatas();
    }

    public void registerOnCheckUpdateListener(OnCheckUpdateListener listener) {
        checkUpdateListener = listener;
    }

    /**
     * Cancels only when no state listener remains either, so a pending check still reaches any
     * state listeners.
     */
    public void unRegisterOnCheckUpdateListener() {
        checkUpdateListener = null;
        if (updateStateChangeListeners.size() == 0) {
            cancel();
        }
    }

    public void registerOnUpdateStateChangeListener(OnUpdateStateChangeListener listener) {
        updateStateChangeListeners.add(listener);
    }

    public void unRegisterOnUpdateStateListener(OnUpdateStateChangeListener listener) {
        updateStateChangeListeners.remove(listener);
        if (checkUpdateListener == null && updateStateChangeListeners.size() == 0) {
            cancel();
        }
    }

    private void loadDatas() {
        canUpdate = sPref.getBoolean(KEY_CAN_UPDATE, false);
        updateAgain = sPref.getBoolean(KEY_CAN_UPDATE_AGAIN, false);
    }

    public void execute() {
        JSONObject postData = new JSONObject();
        ServerHelper.fillHeaderInfo(postData);
        HttpEngine httpEngine = AppInstances.getHttpEngine();
        String url = ServerHelper.urlWithSuffix("/setting/check_android_update");
        task = new PostTask(url, httpEngine, postData, this);
        task.execute();
    }

    public void cancel() {
        if (task != null) {
            task.cancel();
        }
    }

    @Override
    public void onTaskFinish(HttpTask task) {
        if (task.m_result._succ) {
            JSONObject resData = task.m_result._data;
            // A missing "update" field, or any value other than 1, is treated as no update
            // available.
            int update = resData.optInt("update", 0);
            if (update == 1) {
                ReportDataUnit data = new ReportDataUnit();
                data.versionName = resData.optString("ver");
                data.details = resData.optString("detail");
                data.url = resData.optString("link");

                // Runs before notifyUpdateState so that state listeners read the new flags.
                setUpdateAttribute(data.versionName, 1);
                notifyUpdateState();

                if (checkUpdateListener != null) {
                    checkUpdateListener.onCheckUpdateFinish(true, true, data, null);
                }
            } else {
                // Both flags are cleared but the stored version name is kept, so a later offer of
                // that same version gives updateAgain false.
                canUpdate = false;
                updateAgain = false;
                sPref.edit().putBoolean(KEY_CAN_UPDATE, canUpdate).commit();
                sPref.edit().putBoolean(KEY_CAN_UPDATE_AGAIN, updateAgain).commit();
                notifyUpdateState();

                if (checkUpdateListener != null) {
                    checkUpdateListener.onCheckUpdateFinish(true, false, null, null);
                }
            }
        } else {
            // On failure the stored flags are left unchanged and state listeners are not called.
            if (checkUpdateListener != null) {
                checkUpdateListener.onCheckUpdateFinish(false, false, null, task.m_result.errMsg());
            }
        }
    }

    public void notifyUpdateState(){
        for (OnUpdateStateChangeListener listener : updateStateChangeListeners) {
            listener.onUpdateStateChanged();
        }
    }

    private void setUpdateAttribute(String updateVersionName, int update) {
        canUpdate = update == 1;

        String lastUpdateVersionName = sPref.getString(KEY_LAST_UPDATE_VERSIONAME, null);
        // Example: with "2.1" stored and "2.2" offered this gives true, and "2.2" is then stored;
        // a later check offering "2.2" gives false. With no stored name the comparison against
        // null gives true.
        updateAgain = !updateVersionName.equals(lastUpdateVersionName);

        sPref.edit().putBoolean(KEY_CAN_UPDATE, canUpdate).commit();
        sPref.edit().putBoolean(KEY_CAN_UPDATE_AGAIN, updateAgain).commit();
        sPref.edit().putString(KEY_LAST_UPDATE_VERSIONAME, updateVersionName).commit();
    }
}
