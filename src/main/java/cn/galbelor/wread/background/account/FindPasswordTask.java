/*
 * Resets a forgotten password: execute builds a JSON body from the phone, the verification code
 * and the encoded new password, adds the server's header fields, and posts it to the
 * reset-password endpoint through the app's HTTP engine. When the post finishes, onTaskFinish
 * tells the listener whether it succeeded and, on failure, gives the error message.
 */
package cn.galbelor.wread.background.account;

import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.cydevex.util.StringUtil;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.utils.ServerHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码: 用手机号和验证码设置新密码(编码后发送). 不改变当前账号, 之后用新密码登录.
 */
public class FindPasswordTask implements HttpTask.Listener {
    public interface OnFindTaskFinishedListener {
        void onFindTaskFinished(boolean succeeded, String errMsg);
    }

    private String phone;
    private String code;
    private String newPassword;
    private OnFindTaskFinishedListener l;
    HttpTask task;

    public FindPasswordTask(String phone, String code, String newPassword, OnFindTaskFinishedListener l) {
        this.phone = phone;
        this.code = code;
        this.newPassword = newPassword;
        this.l = l;
    }

    public void execute() {
        JSONObject postData = new JSONObject();
        try {
            postData.put("phone", phone);
            postData.put("code", code);
            // Only the encoded form of the new password is sent.
            postData.put("pw", StringUtil.encodePassword(newPassword));
        } catch (JSONException e) {
            // A failed put is only printed; the request still goes out with the fields already
            // set.
            e.printStackTrace();
        }
        ServerHelper.fillHeaderInfo(postData);
        task = new PostTask(ServerHelper.urlWithSuffix("/account/reset_password"), AppInstances.getHttpEngine(), postData, this);
        task.execute();
    }

    @Override
    public void onTaskFinish(HttpTask task) {
        if (l != null) {
            // The error message is read only on failure; success always reports null.
            l.onFindTaskFinished(task.m_result._succ, task.m_result._succ ? null : task.m_result.errMsg());
        }
    }
}
