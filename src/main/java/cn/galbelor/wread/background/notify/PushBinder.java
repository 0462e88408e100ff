/*
 * Keeps the server's record of which push client ID belongs to the signed-in account. setClientID
 * persists the client ID in common preferences, and the account token is read fresh on each
 * attempt. Binding or unbinding posts both values to the server only when neither is empty. init
 * registers this object with the account, so a token change triggers a rebind and logout triggers
 * an unbind.
 */
package cn.galbelor.wread.background.notify;

import android.text.TextUtils;

import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.cydevex.util.LogEx;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.account.Account;
import cn.galbelor.wread.background.utils.ServerHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PushBinder implements Account.OnTokenChangedListener,
        Account.LogoutListener {
    /**
     * Preference key under which the last received client ID is kept across restarts.
     */
    private static final String kKeyClientID = "PushBinder.ClientID";

    public PushBinder() {
    }

    /**
     * Must be called before account events can drive binding; without it only setClientID triggers
     * a bind.
     */
    public void init() {
        AppInstances.getAccount().registerOnTokenChangedListener(this);
        AppInstances.getAccount().registerLogoutListener(this);
    }

    public void setClientID(String clientID) {
        String oldClientID = AppInstances.getCommonPreference().getString(kKeyClientID, null);
        LogEx.i("clientID: " + clientID + ", oldClientID: " + oldClientID);

        // An empty ID is ignored and the stored one kept; repeating the stored ID is a no-op, so
        // no duplicate bind request goes out.
        if (!TextUtils.isEmpty(clientID) && !clientID.equals(oldClientID)) {
            AppInstances.getCommonPreference().edit().putString(kKeyClientID, clientID).commit();
            tryBind();
        }
    }

    private void tryBind() {
        String clientID = AppInstances.getCommonPreference().getString(kKeyClientID, null);
        String token = AppInstances.getAccount().getToken();
        LogEx.i("clientID: " + clientID + ", hasToken: " + !TextUtils.isEmpty(token));
        if (!TextUtils.isEmpty(clientID) && !TextUtils.isEmpty(token)) {
            // Any pending tracked request is cancelled first so only the newest bind is in flight;
            // if no token exists yet, the ID stays stored and a later onTokenChanged retries.
            cancelTask();
            JSONObject postData = new JSONObject();
            ServerHelper.fillHeaderInfo(postData);
            try {
                postData.put("token", token);
                postData.put("clientid", clientID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HttpEngine engine = AppInstances.getHttpEngine();
            String url = ServerHelper.urlWithSuffix("/bind/bind_clientid");
            HttpTask task = new PostTask(url, engine,
                    postData, new HttpTask.Listener() {

                @Override
                public void onTaskFinish(HttpTask task) {
                    _task = null;
                }
            });
            // Kept so the next tryBind or tryUnbind can cancel it; the finish callback clears it
            // again.
            _task = task;
            task.execute();
        }
    }

    private void tryUnbind() {
        String clientID = AppInstances.getCommonPreference().getString(kKeyClientID, null);
        String token = AppInstances.getAccount().getToken();
        LogEx.i("clientID: " + clientID + ", hasToken: " + !TextUtils.isEmpty(token));
        if (!TextUtils.isEmpty(clientID) && !TextUtils.isEmpty(token)) {
            cancelTask();
            JSONObject postData = new JSONObject();
            ServerHelper.fillHeaderInfo(postData);
            try {
                postData.put("token", token);
                postData.put("clientid", clientID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HttpEngine engine = AppInstances.getHttpEngine();
            String url = ServerHelper.urlWithSuffix("/bind/unbind_clientid");
            HttpTask task = new PostTask(url, engine,
                    postData, new HttpTask.Listener() {

                @Override
                public void onTaskFinish(HttpTask task) {
                    _task = null;
                }
            });
            // This unbind task is not stored in _task, so cancelTask cannot reach it.
            task.execute();
        }
    }

    private HttpTask _task;
    private void cancelTask() {
        if (null != _task) {
            _task.cancel();
            _task = null;
        }
    }

    @Override
    public void onTokenChanged() {
        tryBind();
    }

    @Override
    public void beforeLogout() {
        // Runs before logout, so the token that tryUnbind needs for the request is still
        // available.
        tryUnbind();
    }
}
