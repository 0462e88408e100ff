/*
 * Holds server-driven config and resource objects. The constructor restores the last saved reply
 * from the common preferences, and update posts to /config/get. On success the reply is parsed,
 * saved as JSON text under the same key, and announced to the registered listeners. Until the
 * first successful update, config() and resource() return the saved values, or empty objects if
 * nothing was saved.
 */
package cn.galbelor.wread.background.utils;

import cn.cydevex.netlib.HttpTask;
import cn.cydevex.util.LogEx;
import cn.galbelor.wread.background.AppInstances;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在线参数配置: 服务器返回 {config:{...}, resource:{...}}, 保存在本地, 下次启动先用保存的值.
 */
public class OnlineConfig {
    public interface OnlineConfigUpdateListener {
        void onOnlineConfigUpdate();
    }

    private static final String kSaveKey = "online_config";

    private JSONObject _config = new JSONObject();
    private JSONObject _resource = new JSONObject();
    private HttpTask _task;
    private final HashSet<OnlineConfigUpdateListener> _listeners = new HashSet<>();

    public OnlineConfig() {
        // A missing saved string leaves both objects empty; malformed text is only logged and also
        // leaves them empty.
        String saved = AppInstances.getCommonPreference().getString(kSaveKey, null);
        if (saved != null) {
            try {
                parse(new JSONObject(saved));
            } catch (JSONException e) {
                LogEx.e(e.toString());
            }
        }
    }

    public JSONObject config() {
        return _config;
    }

    public JSONObject resource() {
        return _resource;
    }

    public void update() {
        // Only one request runs at a time; calls made while one is pending are ignored.
        if (_task != null) {
            return;
        }
        _task = ServerHelper.post(ServerHelper.kOnlineConfig, new JSONObject(), new HttpTask.Listener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                _task = null;
                if (task.m_result._succ && task.m_result._data != null) {
                    parse(task.m_result._data);
                    AppInstances.getCommonPreference().edit().putString(kSaveKey, task.m_result._data.toString()).commit();
                    // Iterating over a copy keeps the loop valid if a listener registers another
                    // listener during its callback.
                    for (OnlineConfigUpdateListener l : new ArrayList<>(_listeners)) {
                        l.onOnlineConfigUpdate();
                    }
                }
            }
        });
    }

    /**
     * Both objects are replaced wholesale, and an absent key becomes an empty object, so config()
     * and resource() never return null.
     */
    private void parse(JSONObject data) {
        JSONObject config = data.optJSONObject("config");
        JSONObject resource = data.optJSONObject("resource");
        _config = config != null ? config : new JSONObject();
        _resource = resource != null ? resource : new JSONObject();
    }

    public void registerOnlineConfigUpdateListener(OnlineConfigUpdateListener l) {
        // Being a HashSet, it ignores a listener added twice, so each listener is called once per
        // update.
        _listeners.add(l);
    }
}
