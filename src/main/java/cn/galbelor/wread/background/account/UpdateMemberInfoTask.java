/*
 * Re-fetches the member profile for a given token and stores it in the shared account. execute
 * posts the token with header info. onTaskFinish accepts the result only if it carries a positive
 * mid; it then parses the member info, saves to preferences and reports success. A response that
 * fails this check reports a fixed parse-error message instead.
 */
package cn.galbelor.wread.background.account;

import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.utils.ServerHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateMemberInfoTask implements HttpTask.Listener {
    public interface OnUpdateMemeberInfoListener{
        void onMemberInfoUpdateFinished(boolean succeeded, String errMsg);
    }
    /**
     * Supplied by the caller, not read from the current account.
     */
    String token;
    OnUpdateMemeberInfoListener l;

    HttpTask task;
    public UpdateMemberInfoTask(String token, OnUpdateMemeberInfoListener l) {
        this.token = token;
        this.l = l;
    }

    public void execute(){
        JSONObject userInfo = new JSONObject();
        try {
            userInfo.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ServerHelper.fillHeaderInfo(userInfo);

        HttpEngine engine = AppInstances.getHttpEngine();
        String url = ServerHelper.urlWithSuffix("/account/member_info");
        task = new PostTask(url, engine, userInfo, this);
        task.execute();
    }

    @Override
    public void onTaskFinish(HttpTask task) {
        // l is called on each path without a null check, so callers must pass a listener.
        if (task.m_result._succ) {
            JSONObject resData = task.m_result._data;
            // For example, a response with mid 0 or no mid gives optLong 0, fails the check, and
            // leaves the stored account untouched.
            if (parseBasicAccountInfo(resData)) {
                changeAccountData(resData);
                saveAccountData();

                l.onMemberInfoUpdateFinished(true, null);
            } else {
                l.onMemberInfoUpdateFinished(false, "数据解析失败");
            }
        } else {
            l.onMemberInfoUpdateFinished(false, task.m_result.errMsg());
        }
    }

    private boolean parseBasicAccountInfo(JSONObject object) {
        return object.optLong("mid") > 0;
    }

    private void changeAccountData(JSONObject object) {
        AccountImpl account = AppInstances.getAccountImpl();
        account.parseMemberInfo(object);
    }

    private void saveAccountData() {
        AccountImpl account = AppInstances.getAccountImpl();
        account.saveToPreference();
    }
}
