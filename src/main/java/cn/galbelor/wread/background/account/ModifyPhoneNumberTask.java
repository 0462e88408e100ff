/*
 * Changes the account's phone number using a verification code, in one POST. execute sends header
 * info, the current token, the phone and the code, all unmodified, to the update_phone endpoint.
 * onTaskFinish copies the phone returned by the server into the shared account and saves it to
 * preferences. Only then does it notify the optional listener, passing the server's error message
 * on failure.
 */
package cn.galbelor.wread.background.account;

import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.utils.ServerHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPhoneNumberTask implements HttpTask.Listener {

    public interface OnPhoneNumberModifiedListener {
        void OnPhoneNumberModified(boolean succeeded, String errMsg);
    }

    private String _phoneNumber;
    private String _verifyCode;
    private OnPhoneNumberModifiedListener listener;
    private HttpTask task;

    public ModifyPhoneNumberTask(String phoneNumber, String verifyCode, OnPhoneNumberModifiedListener listener) {
        _phoneNumber = phoneNumber;
        _verifyCode = verifyCode;
        this.listener = listener;
    }

    public void execute() {
        JSONObject postData = new JSONObject();
        ServerHelper.fillHeaderInfo(postData);

        // A failed put only prints its stack trace; the request is sent anyway, possibly without
        // that field.
        try {
            String token = AppInstances.getAccount().getToken();
            postData.put("token", token);
            postData.put("phone", _phoneNumber);
            postData.put("code", _verifyCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpEngine engine = AppInstances.getHttpEngine();
        String url = ServerHelper.urlWithSuffix("/account/update_phone");
        task = new PostTask(url, engine, postData, this);
        task.execute();
    }

    public void cancel() {
        task.cancel();
    }

    @Override
    public void onTaskFinish(HttpTask task) {
        // The stored number comes from the response, not from _phoneNumber, so the account holds
        // whatever value the server returned.
        if (task.m_result._succ) {
            JSONObject resData = task.m_result._data;
            changeAccountData(resData);
            saveAccountData();

            if (listener != null) {
                listener.OnPhoneNumberModified(true, null);
            }
        } else {
            if (listener != null) {
                listener.OnPhoneNumberModified(false, task.m_result.errMsg());
            }
        }
    }

    private void changeAccountData(JSONObject object) {
        // A response without phone stores null, through the null fallback.
        String phone = object.optString("phone", null);
        AppInstances.getAccountImpl().setPhoneNumber(phone);
    }

    private void saveAccountData() {
        AppInstances.getAccountImpl().saveToPreference();
    }
}
