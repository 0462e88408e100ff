/*
 * Queues reading statistics in a JSON array that is written to preferences on every change, and
 * uploads them in batches. tryReport sends a snapshot of all queued units. On success only the
 * first count entries, the ones that were sent, are dropped; units added while the request was
 * pending come after them. On failure everything stays queued for the next attempt.
 */
package cn.galbelor.wread.background.utils;

import android.content.SharedPreferences;

import cn.cydevex.netlib.HttpTask;
import cn.cydevex.util.LogEx;
import cn.galbelor.wread.background.AppInstances;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 阅读统计: 数据先存在本地, tryReport 时批量上传, 上传成功后删除已上传的部分.
 */
public class StatReport {
    private static final String kSaveKey = "stat_report_units";

    private JSONArray _units;
    private HttpTask _task;

    public StatReport() {
        try {
            // Starts from the saved array; malformed saved text starts an empty queue.
            _units = new JSONArray(AppInstances.getCommonPreference().getString(kSaveKey, "[]"));
        } catch (JSONException e) {
            _units = new JSONArray();
        }
    }

    public void addReportUnit(StateReportDataUnit unit) {
        try {
            _units.put(unit.toJSON());
            save();
        } catch (JSONException e) {
            LogEx.e(e.toString());
        }
    }

    public void tryReport() {
        // Returns early when a batch is already in flight or nothing is queued.
        if (_task != null || _units.length() == 0) {
            return;
        }
        // For example, if 5 units are sent and 2 more are added during the upload, count is 5 and
        // the loop below keeps indices 5 and 6.
        final int count = _units.length();
        JSONObject body = new JSONObject();
        try {
            // The copy through toString keeps the request body separate from the live queue.
            body.put("list", new JSONArray(_units.toString()));
        } catch (JSONException e) {
            return;
        }
        _task = ServerHelper.post(ServerHelper.kReadAttrUpload, body, new HttpTask.Listener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                _task = null;
                if (task.m_result._succ) {
                    // 上传期间新加的数据保留
                    JSONArray rest = new JSONArray();
                    for (int i = count; i < _units.length(); i++) {
                        rest.put(_units.opt(i));
                    }
                    _units = rest;
                    save();
                }
            }
        });
    }

    private void save() {
        SharedPreferences.Editor editor = AppInstances.getCommonPreference().edit();
        editor.putString(kSaveKey, _units.toString());
        editor.commit();
    }
}
