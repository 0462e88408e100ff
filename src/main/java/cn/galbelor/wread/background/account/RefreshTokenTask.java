/*
 * Obtains a fresh token for a known user id and password. execute gives the nonce and auth
 * endpoints plus header info to a LoginTask, which performs the exchange and calls onTaskFinish.
 * On success, the new token and member info are stored in the shared account and saved. On an
 * authentication failure, the account is logged out before the listener is told.
 */
package cn.galbelor.wread.background.account;

import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.LoginTask;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.utils.ServerHelper;

import org.json.JSONObject;

public class RefreshTokenTask implements HttpTask.Listener {
    public interface OnRefreshTokenListener {
        void onGetAuthFinished(boolean succeeded, String errMsg);
    }

    private OnRefreshTokenListener listener;
    private long userId;
    private String password;
    private String nonce;
    HttpTask task;

    /**
     * defaultPassword is passed to LoginTask as given; this class does not encode it.
     */
    public RefreshTokenTask(long userId, String defaultPassword, OnRefreshTokenListener l){
        this.userId = userId;
        this.password = defaultPassword;
        this.listener = l;
    }

    public void execute() {
        JSONObject userInfo = new JSONObject();
        ServerHelper.fillHeaderInfo(userInfo);
        String urlNonce = ServerHelper.urlWithSuffix("/account/nonce");
        String urlAuth = ServerHelper.urlWithSuffix("/account/auth");
        HttpEngine engine = AppInstances.getHttpEngine();
        task = new LoginTask(urlNonce, urlAuth, engine, userId, password, userInfo, this);
        task.execute();
    }

    @Override
    public void onTaskFinish(HttpTask task) {
        // No mid check is made here, so any successful result updates the token.
        if (task.m_result._succ) {
            JSONObject resData = task.m_result._data;
            changeAccountData(resData);
            saveAccountData();

            if (listener != null) {
                listener.onGetAuthFinished(true, null);
            }
        } else {
            // Other failures leave the account signed in; only isAuthFail triggers logout.
            if (task.m_result.isAuthFail()) {
                AppInstances.getAccountImpl().logout();
            }

            if (listener != null) {
                listener.onGetAuthFinished(false, task.m_result.errMsg());
            }
        }
    }

    private void changeAccountData(JSONObject object) {
        String token = object.optString("token");
        AccountImpl account = AppInstances.getAccountImpl();
        account.setToken(token);
        account.parseMemberInfo(object);
    }

    private void saveAccountData() {
        AccountImpl account = AppInstances.getAccountImpl();
        account.saveToPreference();
    }
}
