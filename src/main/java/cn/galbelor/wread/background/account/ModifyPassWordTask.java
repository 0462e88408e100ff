/*
 * Changes the signed-in account's password with one POST and copies the result into the shared
 * account object. execute builds the body from header info, the current token and the encoded
 * password. It hands that body to a PostTask with this object as listener. onTaskFinish then
 * writes the password returned by the server into the account, saves it to preferences, and
 * reports the outcome to the optional listener.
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

public class ModifyPassWordTask implements HttpTask.Listener {

    public interface OnPasswordModifiedListener {
        void OnPasswordModified(boolean succeeded, String errMsg);
    }

    private String _password;
    private OnPasswordModifiedListener listener;
    private HttpTask task;

    public ModifyPassWordTask(String password, OnPasswordModifiedListener listener) {
        _password = password;
        this.listener = listener;
    }

    public void execute() {
        JSONObject postData = new JSONObject();
        ServerHelper.fillHeaderInfo(postData);

        // If a put fails, the stack trace is printed and the request is still sent with whatever
        // fields were added so far.
        try {
            String token = AppInstances.getAccount().getToken();
            postData.put("token", token);
            postData.put("pw", StringUtil.encodePassword(_password));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpEngine engine = AppInstances.getHttpEngine();
        String url = ServerHelper.urlWithSuffix("/account/update_password");
        task = new PostTask(url, engine, postData, this);
        task.execute();
    }

    /**
     * Works on the request created by execute, so call it only after execute.
     */
    public void cancel() {
        task.cancel();
    }

    @Override
    public void onTaskFinish(HttpTask task) {
        if (task.m_result._succ) {
            JSONObject resData = task.m_result._data;
            changeAccountData(resData);
            saveAccountData();

            if (listener != null) {
                listener.OnPasswordModified(true, null);
            }
        } else {
            if (listener != null) {
                listener.OnPasswordModified(false, task.m_result.errMsg());
            }
        }
    }

    private void changeAccountData(JSONObject object) {
        // With the null fallback, a response that lacks pw stores null as the account password.
        String password = object.optString("pw", null);
        AppInstances.getAccountImpl().setPassword(password);
    }

    private void saveAccountData() {
        AppInstances.getAccountImpl().saveToPreference();
    }
}
