/*
 * Uploads the device's screen density, width and height, model, manufacturer and OS release
 * through ServerHelper.post. A lazily created singleton holds the state. mTask blocks overlapping
 * requests and mReported blocks further uploads after one succeeds. After a success, later
 * reportInfo calls in the process do nothing, while a failure leaves room for a retry.
 */
package cn.galbelor.wread.background.manager;

import android.content.Context;
import android.os.Build;

import cn.cydevex.netlib.HttpTask;
import cn.cydevex.util.AndroidPlatformUtil;
import cn.galbelor.wread.background.utils.ServerHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传设备信息(屏幕, 机型, 系统版本), 每个进程成功上传一次.
 */
public class UpLoadDeviceInfoManager {
    private static UpLoadDeviceInfoManager sInstance;

    private final Context mContext;
    private boolean mReported;
    private HttpTask mTask;

    private UpLoadDeviceInfoManager(Context context) {
        // Only the application context is kept, so the singleton does not hold on to an Activity.
        mContext = context.getApplicationContext();
    }

    public static UpLoadDeviceInfoManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UpLoadDeviceInfoManager(context);
        }
        return sInstance;
    }

    public void reportInfo() {
        // Returns early if an earlier upload succeeded or one is still in flight.
        if (mReported || mTask != null) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("density", AndroidPlatformUtil.getDeviceDensity(mContext));
            body.put("width", AndroidPlatformUtil.getDeviceScreenWidth(mContext));
            body.put("height", AndroidPlatformUtil.getDeviceScreenHeight(mContext));
            body.put("model", Build.MODEL);
            body.put("manufacturer", Build.MANUFACTURER);
            body.put("os", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mTask = ServerHelper.post(ServerHelper.kReportUserInfo, body, new HttpTask.Listener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                // Clearing mTask and recording only a success lets the next reportInfo call retry
                // after a failed upload.
                mTask = null;
                mReported = task.m_result._succ;
            }
        });
    }
}
