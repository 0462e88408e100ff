/*
 * Sends a new display name with the current token to the name-update endpoint. On success, it
 * copies member_info from the response into the shared AccountImpl, persists it, and then reports
 * to the optional listener. execute must run before cancel, because cancel uses the task that
 * execute creates.
 */
package cn.galbelor.wread.background.account;

import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.utils.ServerHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyNickName implements HttpTask.Listener {
    private HttpTask task;
    private String _nickName;
    private OnNickNameModifiedListener listener;

    public ModifyNickName(String nickName, OnNickNameModifiedListener listener) {
        _nickName = nickName;
        this.listener = listener;
    }

    public void execute(){
        JSONObject postData = new JSONObject();
        ServerHelper.fillHeaderInfo(postData);
        try {
            String token = AppInstances.getAccount().getToken();
            postData.put("token",token);
            postData.put("name", _nickName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpEngine engine = AppInstances.getHttpEngine();
        String url = ServerHelper.urlWithSuffix("/account/update_name");
        this.task = new PostTask(url, engine, postData, this);
        this.task.execute();
    }

    public void cancel(){
        this.task.cancel();
    }

    @Override
    public void onTaskFinish(HttpTask task) {
        if (task.m_result._succ){
            JSONObject resData = task.m_result._data;
            // Profile fields come from the server reply, not from _nickName, so the phone and
            // avatar id are refreshed too; a reply without member_info leaves them unchanged.
            changeAccountData(resData);
            saveAccountData();
            // The listener is optional; on success the account is saved whether or not one is set.
            if(listener != null) {
                listener.OnNickNameModified(true, null);
            }
        }else {
            if(listener != null) {
                listener.OnNickNameModified(false, task.m_result.errMsg());
            }
        }
    }

    private void changeAccountData(JSONObject object) {
       AppInstances.getAccountImpl().parseMemberInfo(object);
    }

    private void saveAccountData(){
        AppInstances.getAccountImpl().saveToPreference();
    }

    public interface OnNickNameModifiedListener {
        void OnNickNameModified(boolean success, String errorMessage);
    }
}
