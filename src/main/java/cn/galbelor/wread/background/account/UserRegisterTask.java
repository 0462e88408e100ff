/*
 * Registers a phone-number account. The constructor encodes the password once, and execute posts
 * phone, verification code, nickname, the encoded password and an optional gender, plus the header
 * fields, to /account/register. onTaskFinish checks the reply and then makes it the current
 * account. The same encoded value is both sent and stored, and each branch of onTaskFinish calls
 * the listener exactly once.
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
 * 手机号注册. 与登录一样, 响应中 mid>0 才算成功, 之后该 id, 编码后的密码和 token 成为当前账号.
 */
public class UserRegisterTask implements HttpTask.Listener {
    public interface OnRegisterFinishedListener {
        void onRegisterFinished(boolean succeeded, String errMsg);
    }

    private UserRegisterFields fields;
    private String password;
    private OnRegisterFinishedListener l;
    HttpTask task;

    public UserRegisterTask(UserRegisterFields fields, OnRegisterFinishedListener l) {
        this.fields = fields;
        // Encoding here instead of in execute means the value stored in onTaskFinish is exactly
        // the value that was sent.
        this.password = StringUtil.encodePassword(fields.getPassword());
        this.l = l;
    }

    public void execute() {
        JSONObject postData = new JSONObject();
        try {
            postData.put("phone", fields.getPhone());
            postData.put("code", fields.getVerifycationCode());
            postData.put("name", fields.getNickname());
            postData.put("pw", password);
            // -1 means no gender was chosen, and in that case the key is left out of the request.
            if (fields.gender != -1) {
                postData.put("gender", fields.gender);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ServerHelper.fillHeaderInfo(postData);
        task = new PostTask(ServerHelper.urlWithSuffix("/account/register"), AppInstances.getHttpEngine(), postData, this);
        task.execute();
    }

    @Override
    public void onTaskFinish(HttpTask task) {
        if (!task.m_result._succ) {
            l.onRegisterFinished(false, task.m_result.errMsg());
            return;
        }
        JSONObject resData = task.m_result._data;
        // A mid of zero or below, including an absent mid (which optLong reads as 0), is reported
        // as a parse failure.
        if (resData == null || resData.optLong("mid") <= 0) {
            l.onRegisterFinished(false, "解析数据失败");
            return;
        }
        AccountImpl account = AppInstances.getAccountImpl();
        // Member info from the reply is applied first, then the id, encoded password and token;
        // false here is the counterpart of true in the guest task.
        account.parseMemberInfo(resData);
        account.setAccountData(false, resData.optLong("mid"), password, resData.optString("token"));
        account.saveToPreference();
        l.onRegisterFinished(true, null);
    }
}
