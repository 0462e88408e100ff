/*
 * Logs in through an external identity provider and makes the server's account the current one.
 * execute posts the current user id together with the provider type, id, key and access token.
 * onTaskFinish accepts a response only when it carries a positive mid. An accepted response
 * replaces the shared account's member info and credentials, which are saved before the listener
 * hears of success.
 */
package cn.galbelor.wread.background.account;

import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.utils.ServerHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenLoginTask implements HttpTask.Listener {
    /**
     * Values for _openType, sent as opentype.
     */
    public static final int kOpenTypeQQ = 1;
    public static final int kOpenTypeWX = 2;
    public static final int kOpenTypeSina = 3;

    int _openType;
    String _openKey;
    String _openID;
    String _accessToken;
    HttpTask _task;
    UserLoginTask.OnLoginFinishedListener _listener;

    public OpenLoginTask(int openType, String openKey, String openID,
                         String accessToken,
                         UserLoginTask.OnLoginFinishedListener listener) {
        _openType = openType;
        _openKey = openKey;
        _openID = openID;
        _accessToken = accessToken;

        _listener = listener;
    }

    public OpenLoginTask execute() {
        JSONObject userInfo = new JSONObject();
        try {
            // The current account's id goes out as mid, alongside the provider data.
            userInfo.put("mid", AppInstances.getAccount().getUserId());
            userInfo.put("opentype", _openType);
            userInfo.put("openid", _openID);
            userInfo.put("openkey", _openKey);
            userInfo.put("access_token", _accessToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ServerHelper.fillHeaderInfo(userInfo);

        HttpEngine engine = AppInstances.getHttpEngine();
        String url = ServerHelper.urlWithSuffix("/s/user/account/openlogin");
        _task = new PostTask(url, engine, userInfo, this);
        _task.execute();

        return this;
    }

    /**
     * Does nothing before execute or on a repeated call, because _task is null-checked and then
     * cleared after cancelling.
     */
    public void cancel() {
        if (_task != null){
            _task.cancel();
            _task = null;
        }
    }

    @Override
    public void onTaskFinish(HttpTask task) {
        // _listener is called on every path without a null check, so it must be non-null.
        if (task.m_result._succ) {
            JSONObject resData = task.m_result._data;
            // A success whose mid is 0 or absent (optLong gives 0) is reported as a failure with
            // error code 0 and a fixed parse-error message.
            if (parseBasicAccountInfo(resData)) {
                changeAccountData(resData);
                saveAccountData();
                _listener.onLoginFinished(true, 0, null);
            } else {
                _listener.onLoginFinished(false, 0, "解析数据失败");
            }
        } else {
            _listener.onLoginFinished(false,
                    task.m_result._errorCode, task.m_result.errMsg());
        }
    }

    private boolean parseBasicAccountInfo(JSONObject object) {
        return object.optLong("mid") > 0;
    }

    private void changeAccountData(JSONObject object) {
        // The stored password is the passwd value from the response, and parseMemberInfo runs
        // before setAccountData.
        long userId = object.optLong("mid");
        String passwd = object.optString("passwd");
        String token = object.optString("token");
        AccountImpl account = AppInstances.getAccountImpl();
        account.parseMemberInfo(object);
        account.setAccountData(false, userId, passwd, token);
    }

    private void saveAccountData() {
        AccountImpl account = AppInstances.getAccountImpl();
        account.saveToPreference();
    }
}
