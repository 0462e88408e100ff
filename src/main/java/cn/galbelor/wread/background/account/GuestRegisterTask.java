/*
 * Registers an anonymous account by POSTing only the common header fields to
 * /account/register_guest. execute builds and starts the request, and onTaskFinish is called back
 * by the HTTP task when it ends. On success it installs the returned mid, pw and token as the
 * current guest account, persists it, and then reports to the listener.
 */
package cn.galbelor.wread.background.account;

import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.utils.ServerHelper;

import org.json.JSONObject;

/**
 * 匿名注册: 请求只带头信息, 服务器分配 mid, pw, token, 成为当前(游客)账号.
 */
public class GuestRegisterTask implements HttpTask.Listener {
    public interface OnRegisterFinishedListener {
        void onRegisterFinished(boolean res, String errorMessage);
    }

    /**
     * Receives the outcome; onTaskFinish calls it on every branch without a null check, so it must
     * be non-null.
     */
    private OnRegisterFinishedListener l;
    HttpTask task;

    public GuestRegisterTask(OnRegisterFinishedListener l) {
        this.l = l;
    }

    public void execute() {
        JSONObject postData = new JSONObject();
        ServerHelper.fillHeaderInfo(postData);
        task = new PostTask(ServerHelper.urlWithSuffix("/account/register_guest"), AppInstances.getHttpEngine(), postData, this);
        task.execute();
    }

    @Override
    public void onTaskFinish(HttpTask task) {
        JSONObject resData = task.m_result._data;
        // Success needs a transport success, a JSON body and a positive mid; a missing mid reads
        // as 0 through optLong and counts as failure.
        if (task.m_result._succ && resData != null && resData.optLong("mid") > 0) {
            AccountImpl account = AppInstances.getAccountImpl();
            account.setAccountData(true, resData.optLong("mid"), resData.optString("pw"), resData.optString("token"));
            account.saveToPreference();
            l.onRegisterFinished(true, null);
        } else {
            // If the transport succeeded but the body was unusable, a fixed parse-failure message
            // replaces the transport error text.
            l.onRegisterFinished(false, task.m_result._succ ? "解析数据失败" : task.m_result.errMsg());
        }
    }
}
