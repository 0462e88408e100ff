/*
 * Search screen for an account name, built on the ActivityEditText input form. A submit chains
 * three HTTP steps: POST the name to get a search URL, GET that URL as plain text, then POST the
 * text with the key for the server to parse into an account list. A non-empty list opens the
 * selection screen for a result. _task always holds the request in flight so onDestroy can cancel
 * it, and the progress HUD shown at the start stays up until a failure or the final step dismisses
 * it.
 */
package cn.galbelor.wread.ui.subscribe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.cydevex.netlib.GetTask;
import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.netlib.PostTask;
import cn.cydevex.util.LogEx;
import cn.galbelor.wread.background.AppInstances;
import cn.galbelor.wread.background.manager.AppAttriManager;
import cn.galbelor.wread.background.utils.ServerConfig;
import cn.galbelor.wread.background.utils.ToastUtil;
import cn.galbelor.wread.ui.my.ActivityEditText;
import cn.galbelor.wread.ui.widget.SDProgressHUD;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityInputAccountName extends ActivityEditText {
    private static final int kRequestCodeSubscribe = 1;
    private static final String kKeyDefaultName = "DefaultName";

    /**
     * The extra is added only for a non-empty name, so initViewVisibleAndOthers gets null and
     * leaves the field blank otherwise.
     */
    public static void open(Context context, String defaultName) {
        Intent i = new Intent(context, ActivityInputAccountName.class);

        if (!TextUtils.isEmpty(defaultName))
            i.putExtra(kKeyDefaultName, defaultName);

        context.startActivity(i);
    }

    @Override
    protected void initViewVisibleAndOthers() {
        etInput.setHint("公众号名");
        etInput.setText(getIntent().getStringExtra(kKeyDefaultName));
    }

    @Override
    protected void trySubmit(String input) {
        // The trimmed key is kept in a field because parseSearchResult sends it again in the third
        // request; input "  abc " is stored as "abc".
        _searchKey = input.trim();

        // An empty key only shows a prompt and starts no request or HUD.
        if (TextUtils.isEmpty(_searchKey))
            ToastUtil.showLENGTH_SHORT("请输入公众号名");
        else
            getSearchUrl(_searchKey);
    }

    @Override
    protected boolean initData() {
        _title = "高级搜索";
        _nextText = "下一步";
        return true;
    }

    @Override
    protected void changeViewsSkinModeTo(AppAttriManager.SkinModeType skinModeType) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels whichever of the three steps is pending so no callback reaches a destroyed
        // activity.
        if (_task != null)
            _task.cancel();
    }

    private HttpTask _task;
    private String _searchKey;

    private void getSearchUrl(String searchKey) {
        SDProgressHUD.showProgressHUB(this);

        LogEx.i("searchKey: " + searchKey);

        JSONObject obj = new JSONObject();

        try {
            obj.put("query", searchKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ServerConfig.fillHeaderInfo(obj);
        String url = ServerConfig.urlWithSuffix("/wread/s/account/searchurl");
        HttpEngine http = AppInstances.getHttpEngine();

        _task = new PostTask(url, http, obj, new HttpTask.Listener() {

            @Override
            public void onTaskFinish(HttpTask task) {
                // Cleared before the next step assigns _task again, so the field never points at a
                // finished request.
                _task = null;

                // On success the HUD is left showing because getSearchResult continues the chain;
                // every failure branch dismisses it.
                if (task.m_result._succ) {
                    getSearchResult(task.m_result._data.optString("url"));
                } else {
                    SDProgressHUD.dismiss(ActivityInputAccountName.this);
                    ToastUtil.showLENGTH_SHORT(task.m_result.errMsg());
                }
            }
        });

        _task.execute();
    }

    private void getSearchResult(String searchUrl) {
        LogEx.i("searchUrl: " + searchUrl);

        HttpEngine http = AppInstances.getHttpEngine();

        _task = new GetTask(searchUrl, http, new HttpTask.Listener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                _task = null;

                if (task.m_result._succ)
                    parseSearchResult(task.m_result._respondStr);
                else {
                    SDProgressHUD.dismiss(ActivityInputAccountName.this);
                    ToastUtil.showLENGTH_SHORT(task.m_result.errMsg());
                }
            }
        });

        // The GET body is not parsed as JSON; it is read from _respondStr and forwarded as the
        // "html" field.
        _task.setRespondJson(false);
        _task.execute();
    }

    private void parseSearchResult(String html) {
        JSONObject obj = new JSONObject();

        try {
            obj.put("key", _searchKey);
            obj.put("html", html);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ServerConfig.fillHeaderInfo(obj);

        String url = ServerConfig.urlWithSuffix("/wread/s/account/search");
        HttpEngine http = AppInstances.getHttpEngine();

        _task = new PostTask(url, http, obj, new HttpTask.Listener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                // This is the last step, so the HUD is dismissed before either outcome is handled.
                SDProgressHUD.dismiss(ActivityInputAccountName.this);

                _task = null;
                if (task.m_result._succ) {
                    LogEx.i("ret data: " + task.m_result._data.toString());

                    JSONArray list = task.m_result._data.optJSONArray("list");

                    // A missing or empty list keeps this screen open so the name can be edited and
                    // searched again.
                    if (list == null || list.length() <= 0)
                        ToastUtil.showLENGTH_SHORT("查询不到相应公众号");
                    else
                        ActivitySelectAccountsToSubscribe.open(ActivityInputAccountName.this, kRequestCodeSubscribe, list.toString());
                } else {
                    ToastUtil.showLENGTH_SHORT(task.m_result.errMsg());
                }
            }
        });

        _task.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The selection screen returns RESULT_OK only after subscribing, so this screen closes
        // with it; any other result leaves it open.
        if (kRequestCodeSubscribe == requestCode && Activity.RESULT_OK == resultCode)
            finish();
    }
}
