/*
 * Signs in with a phone number and password and makes the returned account current. The password
 * is encoded once in the constructor. That encoded form is both posted by execute and later stored
 * in the account. onTaskFinish requires a positive mid, then applies member info, user id,
 * password and token to the shared account, saves it, and notifies the listener with error code 0.
 * Server failures pass on the server's code and message.
 */
package cn.galbelor.wread.background.account;

import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.cydevex.util.StringUtil;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.utils.ServerHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginTask implements HttpTask.Listener {
    public interface OnLoginFinishedListener {
        void onLoginFinished(boolean succeeded, int errorCode, String errMsg);
    }

    String phone;
    String password;
    OnLoginFinishedListener l;
    HttpTask task;

    public UserLoginTask(String phone, String pw, OnLoginFinishedListener l) {
        this.phone = phone;
        this.password = StringUtil.encodePassword(pw);
        this.l = l;
    }

    public void execute() {
        JSONObject userInfo = new JSONObject();
        try {
            // With a null phone neither phone nor pw is sent, so the body carries only header
            // info.
            if (phone != null){
                userInfo.put("phone", phone);
                userInfo.put("pw", password);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ServerHelper.fillHeaderInfo(userInfo);

        HttpEngine engine = AppInstances.getHttpEngine();
        String url = ServerHelper.urlWithSuffix("/account/login");
        task = new PostTask(url, engine, userInfo, this);
        task.execute();
    }

    @Override
    public void onTaskFinish(HttpTask task) {
        if (task.m_result._succ) {
            JSONObject resData = task.m_result._data;
            if (parseBasicAccountInfo(resData)) {
                changeAccountData(resData);
                saveAccountData();
                l.onLoginFinished(true, 0, null);
            } else {
                l.onLoginFinished(false, 0, "解析数据失败");
            }
        } else {
            l.onLoginFinished(false,
                    task.m_result._errorCode, task.m_result.errMsg());
        }
    }

    /**
     * optLong returns 0 for a missing or non-numeric mid, so such a response is reported as a
     * parse failure.
     */
    private boolean parseBasicAccountInfo(JSONObject object) {
        return object.optLong("mid") > 0;
    }

    private void changeAccountData(JSONObject object) {
        long userId = object.optLong("mid");
        String token = object.optString("token");
        AccountImpl account = AppInstances.getAccountImpl();
        account.parseMemberInfo(object);
        account.setAccountData(false, userId, password, token);
    }

    private void saveAccountData() {
        AccountImpl account = AppInstances.getAccountImpl();
        account.saveToPreference();
    }
}
